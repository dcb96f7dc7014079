/*
 * These tests check cim.forwardPort, where an adapter connects as a client to another adapter's
 * TCP server. It relays that server's events to its own clients and puts the other server's
 * answers to get commands ahead of its own. The first test runs the other adapter in a second JVM.
 * The second drives ForwardTCPIPPort directly against a plain socket, with a server swapped into
 * ConfigParameter.tcpServer.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class ForwardingTest {

   @Test
   public void theOtherAdaptersAnswersAndEventsAreMergedIn() throws Exception {
      int otherPort = Settings.freePort();
      String groups = "group1.name=JavaPOS_POSPrinter\ngroup1.inputname=test.mifin\ngroup2.name=JavaPOS_Scanner\ngroup2.inputname=test.mifin\n";
      String mifin = "CONF_OPENNAME, 20, Open name\n";
      File other = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "tcpserver.port=" + otherPort + "\n" + groups, "test.mifin", mifin);
      // The child JVM is given the first folder on its command line. The instances WN_TP07_USB and
      // WN_ELxx_COM, expected in the answer below, come from its test4 run.
      Process p = Settings.java("-DWNJavaPOS.JavaCIMAdapter.dir=" + other, "com.wn.rdbd.dmi.JavaCIMAdapter", "test4");
      try {
         // its first monitoring entry is logged once its server runs; the next comes 2 s later
         for (int i = 0; i < 100 && !new File(other, "mon.log").exists(); i++) Thread.sleep(100);
         // Settings.write now points the system property at this second folder, so the in-process
         // adapter reads it while the child keeps the first.
         int port = Settings.freePort();
         Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
               + "cim.forwardPort=" + otherPort + "\n" + groups, "test.mifin", mifin);
         new JavaCIMAdapter("JavaPOS_Scanner", "HERE");
         try (Client c = new Client(port)) {
            // The first package is expected to be an event from the child, relayed through the
            // forward port, with the line break in its text escaped as %0A.
            String event = c.read();
            assertTrue(event, event.startsWith("notify.date="));
            assertTrue(event, event.contains("notify.text=printer is offline%0A unknown reason\r\n"));
            c.out.write("get all\n");
            c.out.flush();
            String answer;
            while ((answer = c.read()).startsWith("notify."));
            assertTrue(answer, answer.contains("inventory.JavaPOS_POSPrinter.WN_TP07_USB.CONF_OPENNAME=WN_TP07_USB\r\n"));
            assertTrue(answer, answer.contains("inventory.JavaPOS_Scanner.WN_ELxx_COM.CONF_OPENNAME=WN_ELxx_COM\r\n"));
            // The forwarded lines come first, and this adapter's own instance ends the answer.
            assertTrue(answer, answer.endsWith("inventory.JavaPOS_Scanner.HERE.CONF_OPENNAME=HERE\r\n"));
         }
      } finally {
         p.destroy();
      }
   }

   @Test
   public void anEventPartlyReceivedBeforeACommandIsRelayedWholeAndTheForwarderStopsWhenAsked() throws Exception {
      // The server is replaced for this test only and restored in finally, so that later tests
      // find the original.
      TCPServer saved = ConfigParameter.tcpServer;
      int port = Settings.freePort();
      ConfigParameter.tcpServer = new TCPServer(null, port);
      ConfigParameter.tcpServer.startServer();
      try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("localhost")); Client c = new Client(port)) {
         ForwardTCPIPPort fp = new ForwardTCPIPPort(other.getLocalPort());
         fp.startListenerThread();
         final Socket s = other.accept();
         final OutputStream out = s.getOutputStream();
         out.write("notify.a=1\r\n".getBytes());
         // This waits until the forwarder holds the first event line, so the command below is sent
         // while that event is only partly received.
         for (int i = 0; i < 50 && fp.currentPackage.size() == 0; i++) Thread.sleep(100);
         // The peer answers only after reading the command. It first completes the pending event
         // with notify.b and then sends the answer package.
         new Thread() {
            public void run() {
               try {
                  new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                  out.write("notify.b=2\r\n\r\nanswer=1\r\n\r\n".getBytes());
               } catch (Exception e) {}
            }
         }.start();
         // sendGetCommand returns only the answer lines, ending with an empty entry for the
         // closing blank line. The event around the command goes to the server's clients as one
         // package instead.
         assertEquals("[answer=1, ]", Arrays.toString(fp.sendGetCommand("get all", 5000)));
         assertEquals("notify.a=1\r\nnotify.b=2\r\n", c.read());

         // Once the listener is asked to stop and its socket is closed, its thread is expected to
         // end within 5 s.
         fp.stopListenerThread();
         s.close();
         fp.theThread.join(5000);
         assertFalse(fp.theThread.isAlive());
      } finally {
         ConfigParameter.tcpServer.stopServer();
         ConfigParameter.tcpServer = saved;
      }
   }
}
