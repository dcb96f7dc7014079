/*
 * These tests check the monitoring log and the device states. Each entry becomes one escaped,
 * pipe-separated line, and the log is rotated by size, keeping three old files. Certain entries to
 * the printer group set uposState, coverState and the paper state entries. The log size is set to
 * 1, so rotation happens after very few entries.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitoringTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "cim.event.logfilesize=1\ncim.event.logfilenum=3\n"
            + "group1.name=Test_Group\ngroup1.inputname=test.mifin\ngroup2.name=JavaPOS_POSPrinter\ngroup2.inputname=test.mifin\n",
            "test.mifin", "CONF_DESCRIPTION, 20, Description\n");
   }

   @Test
   public void anEntryIsOneEscapedLineOfTheLog() throws Exception {
      // The text holds CR, LF, %, a quote and a backslash, and the description holds an LF; all of
      // these must appear escaped.
      new JavaCIMAdapter("Test_Group", "M1").addMonitoringEntry(JavaCIMAdapter.WARNING, 42, 7, "a\r\nb%c\"d\\e", "de\nsc");
      String[] log = Settings.read(new File(dir, "mon.log")).split("\n");
      String line = log[log.length - 1];
      // The fields are date and time, the level (3 for WARNING), a field the pattern leaves open,
      // group, instance, 42, 7, the text and the description. Each special character becomes %
      // plus its hex code: CR %0D, LF %0A, % %25, the quote %22 and the backslash %5C.
      assertTrue(line, line.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|3\\|[^|]+\\|Test_Group\\|M1\\|42\\|7\\|a%0D%0Ab%25c%22d%5Ce\\|de%0Asc"));
      // translateRecordString2String undoes the escaping, so the text comes back unchanged.
      assertEquals("a\r\nb%c\"d\\e", Utils.translateRecordString2String(line.split("\\|")[7]));
   }

   @Test
   public void theLogIsRotatedAndAtMostThreeFilesAreKept() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("Test_Group", "M2");
      for (int i = 0; i < 100; i++) cim.addMonitoringEntry(JavaCIMAdapter.HINT, i, 0, "entry number " + i, "");
      // 100 entries pass the tiny limit many times, yet only three rotated files remain beside
      // mon.log, and mon.log still holds the newest entry.
      assertEquals(3, dir.list((d, name) -> name.startsWith("mon.log.")).length);
      assertTrue(new File(dir, "mon.log").length() < 1200);
      assertTrue(Settings.read(new File(dir, "mon.log")).contains("|entry number 99|"));
   }

   @Test
   public void aLogNamedWithoutFolderIsRotatedInTheWorkingDirectory() throws Exception {
      File log = new File("rotate-test.log"), rotated = new File("rotate-test.log.0");
      try {
         // 2000 characters exceed the limit of 1, so the call must rotate, and the rotated name is
         // the log name plus .0 even when the path has no folder.
         Settings.write(log, new String(new char[2000]));
         Utils.adjustFileLength(log.getPath(), 1, 3);
         assertTrue(rotated.exists() && !log.exists());
      } finally {
         log.delete();
         rotated.delete();
      }
   }

   @Test
   public void monitoringCodesSetTheDeviceState() {
      JavaCIMAdapter cim = new JavaCIMAdapter("JavaPOS_POSPrinter", "P1");
      // uposState stays unset until a monitoring entry sets it.
      assertNull(cim.getInventoryEntry("uposState"));
      // The expected sequence is OPENED, then ENABLED, then ENABLED & OFFLINE, after which the
      // fourth entry changes nothing.
      cim.addMonitoringEntry(1, 0, 1, "", "");
      assertEquals("UPOS:OPENED", cim.getInventoryEntry("uposState"));
      cim.addMonitoringEntry(2, 0, 3, "", "");
      assertEquals("UPOS:ENABLED", cim.getInventoryEntry("uposState"));
      cim.addMonitoringEntry(4, 108, 0, "", "");
      assertEquals("UPOS:ENABLED & OFFLINE", cim.getInventoryEntry("uposState"));
      cim.addMonitoringEntry(3, 0, 1, "", "");
      assertEquals("UPOS:ENABLED & OFFLINE", cim.getInventoryEntry("uposState"));

      // After the first of these entries, coverState reads cover open and recPaperState reads not
      // available. The expected strings include their trailing spaces and double spaces exactly.
      cim.addMonitoringEntry(2, 11, 0, "", "");
      assertEquals("cover open", cim.getInventoryEntry("coverState"));
      assertEquals("not available", cim.getInventoryEntry("recPaperState"));
      cim.addMonitoringEntry(3, 12, 0, "", "");
      cim.addMonitoringEntry(2, 24, 0, "", "");
      cim.addMonitoringEntry(2, 22, 0, "", "");
      cim.addMonitoringEntry(2, 29, 0, "", "");
      assertEquals("cover closed", cim.getInventoryEntry("coverState"));
      assertEquals("receipt paper empty ", cim.getInventoryEntry("recPaperState"));
      assertEquals("journal paper near empty ", cim.getInventoryEntry("jrnPaperState"));
      assertEquals("slip   paper ok", cim.getInventoryEntry("slpPaperState"));
      // A level 4 entry with code 11 leaves coverState at cover closed.
      cim.addMonitoringEntry(4, 11, 0, "", "");
      assertEquals("cover closed", cim.getInventoryEntry("coverState"));
   }
}
