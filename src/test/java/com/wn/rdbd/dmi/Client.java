package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A client of the TCP server that reads its replies as packages ended by an empty line. */
class Client {
   Socket socket;
   BufferedReader in;
   Writer out;

   /** connects and reads the welcome */
   Client(int port) throws IOException {
      socket = new Socket("127.0.0.1", port);
      socket.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
      read();
   }

   String send(String command) throws IOException {
      out.write(command + "\n");
      out.flush();
      return read();
   }

   /** the lines up to the next empty line; null at the end of the stream */
   String read() throws IOException {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = in.readLine()) != null && line.length() > 0) sb.append(line).append('\n');
      return line == null && sb.length() == 0 ? null : sb.toString();
   }
}
