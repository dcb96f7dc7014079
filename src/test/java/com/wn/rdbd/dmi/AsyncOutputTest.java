/*
 * These tests check the delayed output mode, cim.asyncOutput=300. Inventory and monitoring entries
 * reach the MIF file and the monitoring log on a timed interval, without explicit flushing, and
 * dispose writes whatever is still pending. A second test checks that two groups sharing one field
 * list number their rows separately.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncOutputTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=300\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "group1.name=JavaPOS_POSPrinter\ngroup1.inputname=rec.mifin\ngroup2.name=Rec_Group\ngroup2.inputname=rec.mifin\n",
            "rec.mifin", "RECORD_NUMBER, 5, Record\nCONF_DESCRIPTION, 20, Description\n");
   }

   @Test
   public void theWriterThreadWritesOnItsIntervalAndAtDispose() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Rec_Group", "A1");
      cim.setInventoryEntry("CONF_DESCRIPTION", "first");
      cim.updateInventoryEntries();
      cim.addMonitoringEntry(JavaCIMAdapter.HINT, 1, 0, "queued", "");
      // One second covers at least three 300 ms intervals, so both files should already hold the
      // first values.
      Thread.sleep(1000);
      assertTrue(Settings.read(new File(dir, "inv.mif")).contains("\"first\""));
      assertTrue(Settings.read(new File(dir, "mon.log")).contains("|queued|"));
      cim.setInventoryEntry("CONF_DESCRIPTION", "last");
      cim.addMonitoringEntry(JavaCIMAdapter.HINT, 2, 0, "pending", "");
      // There is no sleep before this call, so the values set just before must reach both files
      // during dispose itself.
      cim.dispose();
      assertTrue(Settings.read(new File(dir, "inv.mif")).contains("\"last\""));
      assertTrue(Settings.read(new File(dir, "mon.log")).contains("|pending|"));
   }

   @Test
   public void everyTableNumbersItsRowsInItsOwnRecordNumberColumn() throws Exception {
      JavaCIMAdapter[] a = { new JavaCIMAdapter("JavaPOS_POSPrinter", "P1"), new JavaCIMAdapter("Rec_Group", "R1"),
            new JavaCIMAdapter("JavaPOS_POSPrinter", "P2"), new JavaCIMAdapter("Rec_Group", "R2") };
      for (JavaCIMAdapter cim : a) cim.setInventoryEntry("CONF_DESCRIPTION", "d" + cim.getInstanceName());
      // Disposing only the first instance is expected to write the whole file, including the rows
      // of the three instances still alive. P1 and P2 are numbered 1 and 2 in the printer table,
      // and R1 and R2 start again at 1 in their own table, although the instances were created in
      // alternating order.
      a[0].dispose();
      String mif = Settings.read(new File(dir, "inv.mif"));
      assertTrue(mif, mif.contains("{\"\", \"\", \"\", \"\", \"\", \"1\", \"dP1\"}\n    {\"\", \"\", \"\", \"\", \"\", \"2\", \"dP2\"}\n"));
      assertTrue(mif, mif.contains("{\"\", \"1\", \"dR1\"}\n    {\"\", \"2\", \"dR2\"}\n"));
      for (int i = 1; i < a.length; i++) a[i].dispose();
   }
}
