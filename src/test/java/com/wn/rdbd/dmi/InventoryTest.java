/*
 * These tests check the inventory entries of an instance. Values are escaped and cut to their
 * field length, and an unknown name stores nothing. The constructor fills open name and category,
 * and updateInventoryEntries writes each instance's row to its group's MIF table.
 * JavaPOS_POSPrinter and Rec_Group share rec.mifin but get separate tables.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      String rec = "RECORD_NUMBER, 5, Record\nCONF_OPENNAME, 20, Open name\nCONF_CATEGORY, 20, Category\nCONF_DESCRIPTION, 20, Description\n";
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "group1.name=Test_Group\ngroup1.class=T|Test|1.0\ngroup1.key=1\ngroup1.inputname=test.mifin\n"
            + "group2.name=JavaPOS_POSPrinter\ngroup2.inputname=rec.mifin\ngroup3.name=Rec_Group\ngroup3.inputname=rec.mifin\n",
            "test.mifin", "CONF_DESCRIPTION, 20, Description\nDEVICE_SERIAL_NUMBER, 5, Serial\n", "rec.mifin", rec);
   }

   @Test
   public void entriesAreStoredCutAndWrittenToTheMifTable() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T1");
      // The quote is stored escaped as %22, and the serial is cut to its declared length 5, so
      // 1234567 becomes 12345.
      cim.setInventoryEntry("CONF_DESCRIPTION", "a \"printer\"");
      cim.setInventoryEntry("DEVICE_SERIAL_NUMBER", "1234567");
      cim.setInventoryEntry("NO_SUCH_FIELD", "x");
      assertEquals("a %22printer%22", cim.getInventoryEntry("CONF_DESCRIPTION"));
      assertEquals("12345", cim.getInventoryEntry("DEVICE_SERIAL_NUMBER"));
      assertNull(cim.getInventoryEntry("NO_SUCH_FIELD"));

      // Exactly one log line is expected: a WARNING, which is level 3 as MonitoringTest shows,
      // naming DEVICE_SERIAL_NUMBER. So the cut value is logged, but the unknown NO_SUCH_FIELD is
      // not.
      String[] log = Settings.read(new File(dir, "mon.log")).split("\n");
      assertEquals(1, log.length);
      assertEquals("3", log[0].split("\\|")[1]);
      assertTrue(log[0].contains("DEVICE_SERIAL_NUMBER"));

      cim.updateInventoryEntries();
      String mif = Settings.read(new File(dir, "inv.mif"));
      // The table is named JavaCIMAdapter_ followed by the group name, and the row holds the
      // escaped and cut values.
      assertTrue(mif.contains("NAME = \"JavaCIMAdapter_Test_Group\""));
      assertTrue(mif.contains("    {\"\", \"a %22printer%22\", \"12345\"}\n  END TABLE"));
   }

   @Test
   public void openNameAndCategoryAreStoredByTheConstructor() {
      JavaCIMAdapter cim = new JavaCIMAdapter("Rec_Group", "R0");
      // Open name and category are filled without any set call.
      assertEquals("R0", cim.getInventoryEntry("CONF_OPENNAME"));
      assertEquals("Rec_Group", cim.getInventoryEntry("CONF_CATEGORY"));
      cim.dispose();
   }

   @Test
   public void everyTableNumbersItsRowsInItsOwnRecordNumberColumn() throws Exception {
      JavaCIMAdapter[] a = { new JavaCIMAdapter("JavaPOS_POSPrinter", "P1"), new JavaCIMAdapter("Rec_Group", "R1"),
            new JavaCIMAdapter("JavaPOS_POSPrinter", "P2"), new JavaCIMAdapter("Rec_Group", "R2") };
      for (JavaCIMAdapter cim : a) cim.setInventoryEntry("CONF_DESCRIPTION", "d" + cim.getInstanceName());
      // Updating through one instance writes the rows of all four, as the two tables below show.
      a[3].updateInventoryEntries();
      String mif = Settings.read(new File(dir, "inv.mif"));
      assertTrue(mif.contains("{\"\", \"\", \"\", \"\", \"\", \"1\", \"P1\", \"JavaPOS_POSPrinter\", \"dP1\"}\n"
            + "    {\"\", \"\", \"\", \"\", \"\", \"2\", \"P2\", \"JavaPOS_POSPrinter\", \"dP2\"}\n"));
      assertTrue(mif.contains("{\"\", \"1\", \"R1\", \"Rec_Group\", \"dR1\"}\n    {\"\", \"2\", \"R2\", \"Rec_Group\", \"dR2\"}\n"));
      for (JavaCIMAdapter cim : a) cim.dispose();
   }
}
