/*
 * These tests check how a field list file becomes the inventory data scheme and the MIF header.
 * Comment lines are skipped, [n] ranges are expanded with $i placeholders, an escaped comma is
 * kept in a description, and a service name may precede '='. config.* lines become configuration
 * parameters, and the scheme is handed out as a copy.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      // group1.class is written to the MIF file as its CLASS line.
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\n"
            + "group1.name=Test_Group\ngroup1.class=T|Test|1.0\ngroup1.key=1\ngroup1.inputname=test.mifin\n",
            "test.mifin", "# comment\n"
            + "CONF_OPENNAME, 20, Open name\n"
            + "SLOT[2]_VALUE, 8, Value of slot $i\n"
            + "BAY[2].POS[2], 5, Bay $i pos $i2\n"
            + "CONF_NOTE, 30, one\\, two\n"
            + "measure=CONF_PROP, 12, measured\n"
            + "config.threshold.limit=7\n");
   }

   @Test
   public void mifinLinesGiveTheSchemeAndTheMifHeader() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T1");
      JavaCIMAdapter.DataScheme[] s = cim.getInventoryDataScheme();
      // uposState is expected first although test.mifin does not list it. BAY[2].POS[2] expands
      // with the outer index changing slowest, and $i and $i2 take the first and second index.
      String[] names = { "uposState", "CONF_OPENNAME", "SLOT1_VALUE", "SLOT2_VALUE",
            "BAY1.POS1", "BAY1.POS2", "BAY2.POS1", "BAY2.POS2", "CONF_NOTE", "CONF_PROP" };
      assertEquals(names.length, s.length);
      for (int i = 0; i < names.length; i++) assertEquals(names[i], s[i].getName());
      assertEquals(8, s[3].getLength());
      assertEquals("Value of slot 2", s[3].getDescription());
      assertEquals("Bay 2 pos 1", s[6].getDescription());
      assertEquals("one, two", s[8].getDescription());
      assertEquals("7", cim.getConfigParameter("threshold.limit"));

      String mif = Settings.read(new File(dir, "inv.mif"));
      assertTrue(mif.contains("CLASS =\"T|Test|1.0\""));
      // The attribute keeps the service name "measure". Its ID 10 is its position counted from 1
      // among the ten scheme fields, where the array index is 9.
      assertTrue(mif.contains("NAME = \"measure\"\n      ID = 10\n"));
      assertTrue(mif.contains("DESCRIPTION = \"Bay 1 pos 2\""));
   }

   @Test
   public void theSchemeIsACopyThatKeepsTheServiceName() {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T2");
      JavaCIMAdapter.DataScheme[] s = cim.getInventoryDataScheme();
      assertEquals("measure", s[9].getNameService());
      assertEquals("CONF_PROP", s[9].getName());
      // The fields are changed directly on the returned array; the next call must still show the
      // adapter's own values.
      s[9].name = "CHANGED";
      s[9].nameService = "CHANGED";
      s = cim.getInventoryDataScheme();
      assertEquals("measure", s[9].getNameService());
      assertEquals("CONF_PROP", s[9].getName());
   }
}
