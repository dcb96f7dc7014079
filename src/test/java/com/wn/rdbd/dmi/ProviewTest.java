package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProviewTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\n"
            + "cim.proview.invfile=@/proview.xml\ncim.proview.invfile.interval=200\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\n",
            "test.mifin", "CONF_OPENNAME, 20, Open name\nCONF_CATEGORY, 20, Category\nCONF_DESCRIPTION, 20, Description\n");
   }

   @Test
   public void theLastDisposeWritesTheLastValues() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T1");
      cim.setInventoryEntry("CONF_DESCRIPTION", "first");
      Thread.sleep(500);
      cim.setInventoryEntry("CONF_DESCRIPTION", "last");
      cim.dispose();
      String xml = Settings.read(new File(dir, "proview.xml"));
      assertTrue(xml, xml.contains("<Component type=\"Test_Group\" name=\"T1\">"));
      assertTrue(xml, xml.contains("<Value>last</Value>"));
   }
}
