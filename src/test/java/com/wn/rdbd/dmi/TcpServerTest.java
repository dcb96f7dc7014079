/*
 * Drives the adapter's TCP command server over real sockets. A one-time setup writes a
 * configuration with two groups that share one input definition and a free port. It then registers
 * three instances whose CONF_DESCRIPTION values the tests read back. Every test connects to that
 * one shared server, so instances created in setup or in earlier tests stay registered. For that
 * reason some checks use contains or prefix matches rather than exact answers.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP server with its default options. */
public class TcpServerTest {
   /**
    * Chosen once by Settings.freePort and used by every test to connect.
    */
   static int port;
   static JavaCIMAdapter t1;

   @BeforeClass
   public static void adapters() throws Exception {
      port = Settings.freePort();
      // Both groups read test.mifin, so every instance gets a CONF_DESCRIPTION entry (max length
      // 20) and a DEVICE_SERIAL_NUMBER entry (max length 10), which the gete and getd answers echo
      // back.
      Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\ngroup2.name=Other_Group\ngroup2.inputname=test.mifin\n",
            "test.mifin", "CONF_DESCRIPTION, 20, Description\nDEVICE_SERIAL_NUMBER, 10, Serial\n");
      t1 = new JavaCIMAdapter("Test_Group", "T1");
      t1.setInventoryEntry("CONF_DESCRIPTION", "d1");
      // T2 and O1 are not kept because only their stored entries matter, and those are read back
      // by group and by "get all".
      new JavaCIMAdapter("Test_Group", "T2").setInventoryEntry("CONF_DESCRIPTION", "d2");
      new JavaCIMAdapter("Other_Group", "O1").setInventoryEntry("CONF_DESCRIPTION", "o1");
   }

   @Test
   public void commandsAreAnswered() throws Exception {
      try (Client c = new Client(port)) {
         assertTrue(c.welcome, c.welcome.startsWith("#Welcome to "));
         assertTrue(c.welcome, c.welcome.contains(" Adapter\r\ninventory.javaposcimadapter.revision="));
         String d1 = "inventory.Test_Group.T1.CONF_DESCRIPTION";
         // Only entries that were set are returned, each as inventory.group.instance.key=value
         // ending in CRLF, so the never-set DEVICE_SERIAL_NUMBER is absent.
         assertEquals(d1 + "=d1\r\n", c.send("get Test_Group.T1"));
         // A group query lists T1 then T2 in that order and leaves out Other_Group's O1.
         assertEquals(d1 + "=d1\r\ninventory.Test_Group.T2.CONF_DESCRIPTION=d2\r\n", c.send("get Test_Group"));
         String all = c.send("get all");
         assertTrue(all, all.contains("inventory.Other_Group.O1.CONF_DESCRIPTION=o1\r\n") && all.contains(d1));
         // gete follows each value with its .maxlength and .description lines taken from
         // test.mifin.
         assertEquals(d1 + "=d1\r\n" + d1 + ".maxlength=20\r\n" + d1 + ".description=Description\r\n", c.send("gete Test_Group.T1"));
         String scheme = c.send("getd Test_Group.T1");
         // getd lists the definition scheme without values, starting with a uposState entry and
         // ending with the last line of test.mifin.
         assertTrue(scheme, scheme.startsWith("inventory.Test_Group.T1.uposState.maxlength=20\r\n"));
         assertTrue(scheme, scheme.endsWith("inventory.Test_Group.T1.DEVICE_SERIAL_NUMBER.description=Serial\r\n"));
         assertFalse(scheme, scheme.contains("DEVICE_SERIAL_NUMBER="));
         assertEquals("# mode ascii IS NOW crlf\r\n", c.send("setmode ascii crlf"));
         // An invalid mode value is rejected and leaves crlf in place, which the bare setmode on
         // the next line reports.
         assertEquals("# mode ascii: illegal value 'foo': ignored.\r\n", c.send("setmode ascii foo"));
         assertEquals("# ascii IS crlf\r\n", c.send("setmode"));
         // Under the default options getfile is refused, and the help text below does not mention
         // it.
         assertTrue(c.send("getfile /etc/hostname").startsWith("? getfile command  not allowed!"));
         assertTrue(c.send("bogus").startsWith("? unknown commands"));
         String help = c.send("help");
         assertTrue(help, help.startsWith("#JavaPOS CIM Adapter: revision") && !help.contains("getfile"));
         assertEquals(help, c.send("?"));
         // quit gets no answer at all, which send reports as null.
         assertNull(c.send("quit"));
      }
   }

   @Test
   public void monitoringEntriesArePushedToEveryClient() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Other_Group", "N1");
      try (Client c1 = new Client(port); Client c2 = new Client(port)) {
         // WARNING shows up as severity 3, and both connected clients must receive the same
         // nine-line event.
         cim.addMonitoringEntry(JavaCIMAdapter.WARNING, 42, 7, "pushed", "more");
         for (Client c : new Client[] { c1, c2 }) {
            String event = c.read();
            assertTrue(event, event.matches("notify\\.date=[0-9. :]+\r\nnotify\\.severity=3\r\nnotify\\.computerName=.*\r\n"
                  + "notify\\.componentname=Other_Group\r\nnotify\\.instanceName=N1\r\nnotify\\.monitoringCode=42\r\n"
                  + "notify\\.monitoringCodeExtended=7\r\nnotify\\.text=pushed\r\nnotify\\.additionalText=more\r\n"));
         }
         // an action code is pushed as the new device state
         cim.addMonitoringEntry(1, 0, 1, "opened", "");
         // Action code 1 with extended code 1 arrives as uposState UPOS:OPENED, and reading c1
         // alone is enough to check it.
         String event = c1.read();
         assertTrue(event, event.contains("notify.monitoringCode=uposState\r\nnotify.monitoringCodeExtended=UPOS:OPENED\r\n"));
      }
   }

   @Test
   public void aResetConnectionIsClosedAndLeftOutOfTheBroadcasts() throws Exception {
      Client c = new Client(port);
      // A zero linger timeout makes close send a reset instead of a normal shutdown.
      c.socket.setSoLinger(true, 0);
      c.close();
      TCPServer server = ConfigParameter.tcpServer;
      // Polls up to 50 times at 100 ms, about 5 s, until all five connection slots are null again,
      // including those of clients from earlier tests.
      for (int i = 0; i < 50 && !Arrays.equals(new Thread[5], server.connections); i++) Thread.sleep(100);
      assertArrayEquals(new Thread[5], server.connections);
      assertArrayEquals(new DataOutputStream[5], server.connectionsOut);
   }

   @Test
   public void onlyLocalhostMayConnect() throws Exception {
      try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
         // The timeout turns a hung server into a failed read instead of a blocked test.
         s.setSoTimeout(10000);
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         assertEquals("JavaCIMAdapter: connection closed - remote access not allowed.", in.readLine());
         assertNull(in.readLine());
      }
   }

   @Test
   public void backCallsHearQueriesAndAnswerCalls() throws Exception {
      // Vector's synchronized methods let the listener add entries while the test thread reads
      // them.
      final Vector heard = new Vector();
      JavaCIMAdapter cim = new JavaCIMAdapter("Other_Group", "CB");
      cim.addCIMInventoryBackCallListener(new CIMInventoryBackCall11() {
         public void CIMInventorQueryOccurred(String groupName, String instanceName) {
            heard.add(groupName + "." + instanceName);
         }
         public String CIMInventoryCALLCommandReceived(String devCat, String openName, String methodName, String[] argList, int argListLen) throws Exception {
            if (methodName.equals("fail")) throw new IllegalStateException("failed");
            // For "echo a b", argList is {a, b} and argListLen is 2, so this returns "echo\na\nb",
            // which the server answers as echo followed by two call.return lines.
            return methodName + "\n" + argList[0] + "\n" + argList[argListLen - 1];
         }
      });
      try (Client c = new Client(port)) {
         c.send("get Test_Group");
         // A query for the whole Test_Group does not notify CB's listener; only a get naming
         // Other_Group.CB does.
         assertTrue(heard.isEmpty());
         c.send("get Other_Group.CB");
         assertEquals("[Other_Group.CB]", heard.toString());
         assertEquals("echo\ncall.return=a\ncall.return=b\r\n", c.send("call Other_Group.CB echo a b"));
         // An exception thrown by the listener becomes a single ERROR line naming the exception
         // class and its message.
         assertEquals("ERROR Exception:java.lang.IllegalStateException Other_Group.CB call:java.lang.IllegalStateException: failed\r\n",
               c.send("call Other_Group.CB fail"));
         // T1 has no listener, so a call to it answers with an empty string.
         assertEquals("", c.send("call Test_Group.T1 echo"));
      }
   }
}
