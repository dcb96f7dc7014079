/*
 * One adapter instance serves all these tests against a TCP server with the three options on. The
 * tests check the getfile command for files and folders in lf, crlf and uue modes, and that a
 * monitoring entry reaches a connected client at once. They also check that the server keeps
 * answering after the last instance is disposed and serves a new one.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP server with tcpserver.getfile=true, tcpserver.monitoringAsync=false and tcpserver.runPermanent=true. */
public class TcpServerOptionsTest {
   static File dir;
   static int port;
   /**
    * aPermanentServerOutlivesTheLastInstance disposes this instance and replaces it with T3.
    */
   static JavaCIMAdapter cim;

   @BeforeClass
   public static void adapter() throws Exception {
      port = Settings.freePort();
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
            + "tcpserver.getfile=true\ntcpserver.monitoringAsync=false\ntcpserver.runPermanent=true\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\n", "test.mifin", "CONF_DESCRIPTION, 20, Description\n");
      cim = new JavaCIMAdapter("Test_Group", "T1");
   }

   @Test
   public void getfileSendsFilesAndDirectories() throws Exception {
      // The subfolder makes the listing below show a <DIR> entry.
      File sub = new File(dir, "sub");
      sub.mkdir();
      File f = new File(sub, "a.txt");
      Settings.write(f, "line1\nline2\n");
      try (Client c = new Client(port)) {
         c.send("setmode ascii lf");
         // The header line ends in CR LF, and each file line is prefixed with #| and ended as the
         // mode says: lf gives \n, crlf gives \r\n.
         assertEquals("# filename \"" + f + "\"\r\n#|line1\n#|line2\n", c.send("getfile " + f));
         c.send("setmode ascii crlf");
         assertEquals("# filename \"" + f + "\"\r\n#|line1\r\n#|line2\r\n", c.send("getfile " + f));
         // The file is rewritten without a final line end, yet the last line still gets one in
         // either mode.
         Settings.write(f, "one\ntwo");
         assertEquals("# filename \"" + f + "\"\r\n#|one\r\n#|two\r\n", c.send("getfile " + f));
         c.send("setmode ascii lf");
         assertEquals("# filename \"" + f + "\"\r\n#|one\n#|two\n", c.send("getfile " + f));
         // Setting a mode replies with a confirmation, which the earlier sends ignored.
         assertEquals("# mode ascii IS NOW lf\r\n", c.send("setmode ascii lf"));
         String list = c.send("getfile " + dir);
         assertTrue(list, list.startsWith("# filename \"" + dir + "\"\r\n"));
         assertTrue(list, list.matches("(?s).*\r\n#\\|sub +<DIR> .*"));
         // A listing line holds name, size and access. test.mifin is 34 bytes: its one line,
         // "CONF_DESCRIPTION, 20, Description", is 33 characters plus LF.
         assertTrue(list, list.matches("(?s).*\r\n#\\|test\\.mifin +34 Bytes +RW .*"));
         assertTrue(c.send("help").contains("#   getfile /<filename>"));
      }
   }

   @Test
   public void uueModeSendsTheFileEncoded() throws Exception {
      byte[] data = new byte[100];
      // The values cast to byte include negative ones, so the encoding must carry all eight bits.
      for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 - 50);
      File f = new File(dir, "data.bin");
      Files.write(f.toPath(), data);
      Client c = new Client(port);
      assertEquals("# mode ascii IS NOW uue\r\n", c.send("setmode ascii uue"));
      // In uue mode the header comes as one package and the encoded lines as the next, read below.
      assertEquals("# filename \"" + f.getPath() + "\"\r\n", c.send("getfile " + f.getPath()));
      String[] lines = c.read().split("\r\n");
      c.close();
      assertEquals("#begin 644 " + f.getPath(), lines[0]);
      assertEquals("#end 644 " + f.getPath(), lines[lines.length - 1]);
      ByteArrayOutputStream decoded = new ByteArrayOutputStream();
      for (int l = 1; l < lines.length - 1; l++) {
         // Each encoded line starts with # and a length character, whose value minus 32, masked to
         // 6 bits, is the byte count n; 'M' gives 45.
         int n = (lines[l].charAt(1) - 32) & 0x3f;
         // Two spare bytes let the last group of four characters decode three bytes even when n is
         // not a multiple of 3; only n bytes are kept.
         byte[] b = new byte[n + 2];
         for (int i = 2, k = 0; k < n; i += 4, k += 3) {
            int v = 0;
            // Four 6-bit characters make 24 bits, split into three bytes from the high end.
            for (int j = 0; j < 4; j++) v = (v << 6) | ((lines[l].charAt(i + j) - 32) & 0x3f);
            b[k] = (byte) (v >> 16); b[k + 1] = (byte) (v >> 8); b[k + 2] = (byte) v;
         }
         decoded.write(b, 0, n);
      }
      assertArrayEquals(data, decoded.toByteArray());
   }

   @Test
   public void monitoringEntriesAreSentAtOnceWithoutTheSendThread() throws Exception {
      try (Client c = new Client(port)) {
         // With monitoringAsync=false the entry is sent from the calling thread, so the client can
         // read it right away.
         cim.addMonitoringEntry(JavaCIMAdapter.ERROR, 42, 0, "sync", "");
         String event = c.read();
         assertTrue(event, event.contains("notify.monitoringCode=42\r\n"));
         assertTrue(event, event.contains("notify.text=sync\r\n"));
      }
   }

   @Test
   public void aPermanentServerOutlivesTheLastInstance() throws Exception {
      JavaCIMAdapter other = new JavaCIMAdapter("Test_Group", "T2");
      other.dispose();
      cim.dispose();
      // No instance is left, yet runPermanent keeps the server accepting connections.
      assertEquals(0, JavaCIMAdapter.instanceFactory.size());
      try (Client c = new Client(port)) {
         // With no instance left, get all answers an empty package.
         assertEquals("", c.send("get all"));
      }
      // The new instance uses the running server, and get all then lists only T3.
      cim = new JavaCIMAdapter("Test_Group", "T3");
      cim.setInventoryEntry("CONF_DESCRIPTION", "back");
      try (Client c = new Client(port)) {
         assertEquals("inventory.Test_Group.T3.CONF_DESCRIPTION=back\r\n", c.send("get all"));
      }
   }
}
