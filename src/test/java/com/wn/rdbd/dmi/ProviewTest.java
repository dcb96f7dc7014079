/*
 * These tests check the XML inventory file for proview, rewritten every 200 ms. It holds one
 * Component per instance, with Configuration, Device and Statistics sub components of named
 * values. Values are XML-escaped, and dispose of the last instance writes the latest values.
 */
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
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\ngroup2.name=JavaPOS_POSPrinter\ngroup2.inputname=test.mifin\n",
            "test.mifin", "CONF_OPENNAME, 20, Open name\nCONF_CATEGORY, 20, Category\nCONF_DESCRIPTION, 20, Description\n"
            + "DEVICE_SERIAL_NUMBER, 20, Serial\nSTAT_C_FIRED_DOTS, 20, Dots\n");
   }

   @Test
   public void theFileIsRewrittenOnItsInterval() throws Exception {
      JavaCIMAdapter printer = new JavaCIMAdapter("JavaPOS_POSPrinter", "P1");
      JavaCIMAdapter other = new JavaCIMAdapter("Test_Group", "T2");
      printer.setInventoryEntry("CONF_DESCRIPTION", "a&b<c>'d");
      printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "S1");
      printer.setInventoryEntry("STAT_C_FIRED_DOTS", "1000");
      other.setInventoryEntry("STAT_C_FIRED_DOTS", "5");
      // Each value is wrapped in a ValueItem with a display name, and the expected printer
      // component below spells out its whole text in order.
      String item = "      <ValueItem>\n        <Name>%s</Name>\n        <Value>%s</Value>\n      </ValueItem>\n";
      String component = "  <Component type=\"JavaPOS_POSPrinter\" name=\"P1\">\n"
            + "    <Component type=\"Configuration\" name=\"Configuration\">\n"
            + String.format(item, "Driver open name", "P1") + String.format(item, "Device category", "JavaPOS_POSPrinter")
            + String.format(item, "Configuration description", "a&amp;b&lt;c&gt;&apos;d") + "    </Component>\n"
            + "    <Component type=\"Device\" name=\"Device\">\n" + String.format(item, "Serial #", "S1") + "    </Component>\n"
            + "    <Component type=\"Statistics\" name=\"Statistics\">\n" + String.format(item, "# of fired dots", "1000")
            + "    </Component>\n  </Component>\n";
      // await polls because the file is rewritten on its own interval, not on each set call.
      String xml = Settings.await(new File(dir, "proview.xml"), component);
      assertTrue(xml, xml.contains(component));
      assertTrue(xml, xml.contains("<Component type=\"Test_Group\" name=\"T2\">"));
      // T2 set STAT_C_FIRED_DOTS to 5, yet that value is expected nowhere in the file, while the
      // printer's 1000 is.
      assertFalse(xml, xml.contains("<Value>5</Value>"));

      printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "S2");
      assertTrue(Settings.await(new File(dir, "proview.xml"), "<Value>S2</Value>").contains("<Value>S2</Value>"));
      printer.dispose();
      other.dispose();
   }

   @Test
   public void theLastDisposeWritesTheLastValues() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "T1");
      cim.setInventoryEntry("CONF_DESCRIPTION", "first");
      Settings.await(new File(dir, "proview.xml"), "<Value>first</Value>");
      cim.setInventoryEntry("CONF_DESCRIPTION", "last");
      // There is no await after the last set, so dispose of the only instance must write the file
      // itself.
      cim.dispose();
      String xml = Settings.read(new File(dir, "proview.xml"));
      assertTrue(xml, xml.contains("<Component type=\"Test_Group\" name=\"T1\">"));
      assertTrue(xml, xml.contains("<Value>last</Value>"));
   }
}
