package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class InventoryTest {

   @Test
   public void entriesAreStoredCutAndWrittenToTheMifTable() throws Exception {
      File dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "group1.name=Test_Group\ngroup1.class=T|Test|1.0\ngroup1.key=1\ngroup1.inputname=test.mifin\n",
            "test.mifin", "CONF_DESCRIPTION, 20, Description\nDEVICE_SERIAL_NUMBER, 5, Serial\n");

      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T1");
      cim.setInventoryEntry("CONF_DESCRIPTION", "a \"printer\"");
      cim.setInventoryEntry("DEVICE_SERIAL_NUMBER", "1234567");
      cim.setInventoryEntry("NO_SUCH_FIELD", "x");
      assertEquals("a %22printer%22", cim.getInventoryEntry("CONF_DESCRIPTION"));
      assertEquals("12345", cim.getInventoryEntry("DEVICE_SERIAL_NUMBER"));
      assertNull(cim.getInventoryEntry("NO_SUCH_FIELD"));

      String[] log = Settings.read(new File(dir, "mon.log")).split("\n");
      assertEquals(1, log.length);
      assertEquals("3", log[0].split("\\|")[1]);
      assertTrue(log[0].contains("DEVICE_SERIAL_NUMBER"));

      cim.updateInventoryEntries();
      String mif = Settings.read(new File(dir, "inv.mif"));
      assertTrue(mif.contains("NAME = \"JavaCIMAdapter_Test_Group\""));
      assertTrue(mif.contains("    {\"\", \"a %22printer%22\", \"12345\"}\n  END TABLE"));
   }
}
