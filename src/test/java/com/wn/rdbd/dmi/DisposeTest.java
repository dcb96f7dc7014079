/*
 * This test checks that disposing one of two instances keeps the TCP server running. Disposing the
 * last one writes its latest inventory value to the MIF file and closes the server port.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class DisposeTest {

   @Test
   public void theLastDisposeWritesTheInventoryAndStopsTheServer() throws Exception {
      int port = Settings.freePort();
      File dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ntcpserver.port=" + port + "\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\n", "test.mifin", "CONF_DESCRIPTION, 20, Description\n");
      JavaCIMAdapter first = new JavaCIMAdapter("Test_Group", "T1");
      JavaCIMAdapter last = new JavaCIMAdapter("Test_Group", "T2");
      first.dispose();
      // The server still accepts a connection while T2 is alive.
      new Client(port).close();
      last.setInventoryEntry("CONF_DESCRIPTION", "final");
      last.dispose();
      assertTrue(Settings.read(new File(dir, "inv.mif")).contains("{\"\", \"final\"}"));
      // Only a refused connection passes. An accepted connection fails the test, and any other
      // IOException propagates.
      try {
         new Socket("127.0.0.1", port).close();
         fail("the server still runs");
      } catch (ConnectException e) {
      }
   }
}
