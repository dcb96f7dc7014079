/*
 * This test runs JavaCIMAdapter.main in test3 mode against the shipped configuration. It checks
 * that the MIF file gets exactly three tables, holding sample class names, connection strings and
 * device texts.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class MainTest {

   @Test
   public void test3WritesTheMifFileOfAllThreeShippedGroups() throws Exception {
      // the shipped configuration, with the files and the port moved by a settings folder before it
      String shipped = new File(JavaCIMAdapter.class.getResource("/com.wn.rdbd.dmi.JavaCIMAdapter.properties").toURI()).getParent();
      File dir = Settings.write("cim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\ncim.proview.invfile=@/p.xml\n"
            + "tcpserver.port=" + Settings.freePort() + "\n");
      // File.pathSeparator joins the settings folder and the shipped folder into one property
      // value.
      System.setProperty("WNJavaPOS.JavaCIMAdapter.dir", dir.getPath() + File.pathSeparator + shipped);

      JavaCIMAdapter.main(new String[] { "test3" });
      String mif = Settings.read(new File(dir, "inv.mif"));
      assertTrue(mif.contains("\"com.wn.retail.jpos17.WNPOSPrinterTP07\""));
      assertTrue(mif.contains("\"RS232:COM1,9600,8,1O,R,setRTS\""));
      assertTrue(mif.contains("\"USB:0x04b3:0x4902\", \"2003-01-01\", \"SER:0123456789\"}"));
      assertTrue(mif.contains("\"Automatic Teller Machine CMD4\""));
      // Splitting on END TABLE gives one more piece than there are tables, hence the minus one.
      assertEquals(3, mif.split("END TABLE").length - 1);
   }
}
