package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A client of the TCP server that reads its replies as packages ended by an empty line. */
class Client implements Closeable {
   Socket socket;
   BufferedReader in;
   Writer out;
   String welcome;

   /** connects and reads the welcome */
   Client(int port) throws IOException {
      socket = new Socket("127.0.0.1", port);
      // A 10 s read timeout makes a missing reply fail the test instead of hanging it.
      socket.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
      // The server sends a welcome package first; consuming it here keeps each send() paired with
      // its own reply.
      welcome = read();
   }

   String send(String command) throws IOException {
      out.write(command + "\n");
      out.flush();
      return read();
   }

   /** the lines, with their line ends, up to the next empty line; null at the end of the stream */
   String read() throws IOException {
      StringBuilder sb = new StringBuilder(), line = new StringBuilder();
      // Reads a char at a time rather than by readLine, so each line keeps its "\r\n" or "\n" end
      // for the comparisons of the tests.
      for (int c; (c = in.read()) >= 0;) {
         line.append((char) c);
         if (c == '\n') {
            // A blank line such as "\r\n" ends the package and is not part of it.
            if (line.toString().trim().length() == 0) return sb.toString();
            sb.append(line);
            line.setLength(0);
         }
      }
      // Text left without a closing blank line at the end of the stream is still returned.
      return sb.length() == 0 ? null : sb.toString();
   }

   public void close() throws IOException {
      socket.close();
   }
}
