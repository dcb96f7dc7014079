/*
 * Runs the console client TestMain as a separate JVM against the server and checks what it prints.
 * Setup writes a configuration with one group holding one instance whose description must appear
 * in the answers. The type helper waits for the welcome, writes all input at once, closes stdin
 * and requires exit code 0 within 20 s. The tests then slice the output at its "ANSWER #n IS"
 * headers. The last test replaces the server with a bare ServerSocket that resets the connection
 * after one line.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestMainTest {
   static int port;

   @BeforeClass
   public static void adapter() throws Exception {
      port = Settings.freePort();
      Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\n", "test.mifin", "CONF_DESCRIPTION, 20, Description\n");
      new JavaCIMAdapter("Test_Group", "T1").setInventoryEntry("CONF_DESCRIPTION", "typed");
   }

   /** runs TestMain, types the lines once the welcome is printed and ends its input; returns what it printed */
   static String type(int port, String lines) throws Exception {
      Process p = Settings.java("com.wn.rdbd.dmi.TestMain", "localhost", "" + port);
      final InputStream in = p.getInputStream();
      final ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Copies every byte the child prints, so a full pipe cannot block it and the wait loop below
      // sees progress.
      Thread reader = new Thread() {
         public void run() {
            try {
               for (int c; (c = in.read()) >= 0;) synchronized (printed) { printed.write(c); }
            } catch (Exception e) {}
         }
      };
      reader.start();
      // Waits up to 100 × 100 ms, about 10 s, for the echoed welcome; if it never appears, typing
      // goes ahead anyway and the failure shows up in the exit checks.
      for (int i = 0; i < 100 && !printed.toString().contains("FROM SERVER: #Welcome"); i++) Thread.sleep(100);
      OutputStream typing = p.getOutputStream();
      typing.write(lines.getBytes());
      // Closing stdin gives the client end of input after the last typed line.
      typing.close();
      boolean ended = p.waitFor(20, TimeUnit.SECONDS);
      if (!ended) p.destroyForcibly();
      // Joining lets the reader copy any remaining output before the assertions read it.
      reader.join(5000);
      assertTrue(printed.toString(), ended);
      assertEquals(printed.toString(), 0, p.exitValue());
      return printed.toString();
   }

   @Test
   public void typedCommandsAreAnsweredOneByOne() throws Exception {
      // Three lines produce headers #0 to #2, and #2 must exist for the second substring; cutting
      // between headers keeps bogus's answer free of inventory lines and of the welcome.
      String out = type(port, "get all\nbogus\nend\n");
      String answer0 = out.substring(out.indexOf("ANSWER #0 IS"), out.indexOf("ANSWER #1 IS"));
      String answer1 = out.substring(out.indexOf("ANSWER #1 IS"), out.indexOf("ANSWER #2 IS"));
      assertTrue(answer0, answer0.contains("inventory.Test_Group.T1.CONF_DESCRIPTION=typed"));
      assertTrue(answer1, answer1.contains("? unknown commands"));
      assertFalse(answer1, answer1.contains("inventory."));
      assertFalse(answer1, answer1.contains("#Welcome"));
   }

   @Test
   public void quitEndsTheClient() throws Exception {
      String out = type(port, "quit\n");
      assertFalse(out, out.contains("Exception"));
   }

   @Test
   public void theEndOfTheInputEndsTheClient() throws Exception {
      // Without quit, end of input after one command must stop the client after answer #0.
      String out = type(port, "get all\n");
      assertTrue(out, out.contains("ANSWER #0 IS"));
      assertFalse(out, out.contains("ANSWER #1 IS"));
   }

   @Test
   public void aResetConnectionEndsTheClient() throws Exception {
      try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
         new Thread() {
            public void run() {
               try (Socket s = server.accept()) {
                  // The fake server sends a welcome and a blank line, reads one command, then
                  // resets with linger 0 on close; the client must report the read error and still
                  // exit 0.
                  s.getOutputStream().write("#Welcome\r\n\r\n".getBytes());
                  new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                  s.setSoLinger(true, 0);
               } catch (IOException e) {}
            }
         }.start();
         String out = type(server.getLocalPort(), "get all\n");
         assertTrue(out, out.contains("Error reading from socket"));
      }
   }
}
