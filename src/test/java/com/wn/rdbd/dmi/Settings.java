package com.wn.rdbd.dmi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes a test's settings into a new folder under target/ and points WNJavaPOS.JavaCIMAdapter.dir at it. */
class Settings {
   /** files: name, content, name, content, ...; "@" in a content stands for the folder. */
   static File write(String properties, String... files) throws IOException {
      // A new folder for each call keeps tests from sharing files. The path is absolute, so the
      // "@" replacements are absolute too.
      File dir = Files.createTempDirectory(new File("target").toPath(), "cim").toAbsolutePath().toFile();
      write(new File(dir, "com.wn.rdbd.dmi.JavaCIMAdapter.properties"), properties.replace("@", dir.getPath()));
      // Names and contents come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < files.length; i += 2) write(new File(dir, files[i]), files[i + 1].replace("@", dir.getPath()));
      // Set only after the files exist, because the adapter reads its settings from this folder.
      System.setProperty("WNJavaPOS.JavaCIMAdapter.dir", dir.getPath());
      return dir;
   }

   static void write(File f, String content) throws IOException {
      // FileWriter uses the platform default charset while read() uses ISO-8859-1; ASCII contents
      // read back the same.
      try (FileWriter w = new FileWriter(f)) { w.write(content); }
   }

   static String read(File f) throws IOException {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
   }

   /** the file once it contains the text (it may be rewritten meanwhile), or after 5 s */
   static String await(File f, String text) throws Exception {
      String content = "";
      // 50 tries of 100 ms make 5 s. The last content is returned even without the text, so
      // callers still have to assert.
      for (int i = 0; i < 50 && !content.contains(text); i++) {
         Thread.sleep(100);
         if (f.exists()) content = read(f);
      }
      return content;
   }

   /** starts a JVM with this test's class path */
   static Process java(String... args) throws IOException {
      List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path")));
      cmd.addAll(Arrays.asList(args));
      return new ProcessBuilder(cmd).redirectErrorStream(true).start();
   }

   static int freePort() throws IOException {
      try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
   }
}
