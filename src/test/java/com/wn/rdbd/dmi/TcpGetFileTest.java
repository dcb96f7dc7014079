package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP server with tcpserver.getfile=true and tcpserver.monitoringAsync=false. */
public class TcpGetFileTest {
   static File dir;
   static int port;

   @BeforeClass
   public static void adapter() throws Exception {
      port = Settings.freePort();
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
            + "tcpserver.getfile=true\ntcpserver.monitoringAsync=false\ngroup1.name=Test_Group\ngroup1.inputname=test.mifin\n",
            "test.mifin", "CONF_DESCRIPTION, 20, Description\n");
      new JavaCIMAdapter("Test_Group", "T1");
   }

   @Test
   public void uueModeSendsTheFileEncoded() throws Exception {
      byte[] data = new byte[100];
      for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 - 50);
      File f = new File(dir, "data.bin");
      java.nio.file.Files.write(f.toPath(), data);
      Client c = new Client(port);
      assertEquals("# mode ascii IS NOW uue\n", c.send("setmode ascii uue"));
      assertEquals("# filename \"" + f.getPath() + "\"\n", c.send("getfile " + f.getPath()));
      String[] lines = c.read().split("\n");
      assertEquals("#begin 644 " + f.getPath(), lines[0]);
      assertEquals("#end 644 " + f.getPath(), lines[lines.length - 1]);
      ByteArrayOutputStream decoded = new ByteArrayOutputStream();
      for (int l = 1; l < lines.length - 1; l++) {
         int n = (lines[l].charAt(1) - 32) & 0x3f;
         byte[] b = new byte[n + 2];
         for (int i = 2, k = 0; k < n; i += 4, k += 3) {
            int v = 0;
            for (int j = 0; j < 4; j++) v = (v << 6) | ((lines[l].charAt(i + j) - 32) & 0x3f);
            b[k] = (byte) (v >> 16); b[k + 1] = (byte) (v >> 8); b[k + 2] = (byte) v;
         }
         decoded.write(b, 0, n);
      }
      assertArrayEquals(data, decoded.toByteArray());
   }
}
