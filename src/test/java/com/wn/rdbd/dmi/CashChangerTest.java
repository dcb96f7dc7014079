/*
 * These tests cover cash counters in the JXFS_ATM group. The STATE entry is derived from VALUE and
 * the four THRESHOLDS limits, and each change of state writes one log line. Thresholds configured
 * in the field list override the service's own for open names matching a pattern, and old counter
 * names are mapped only while backward compatibility is on. All tests share one folder and one
 * log, so logged() filters the lines by instance name.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class CashChangerTest {
   static File dir;

   @BeforeClass
   public static void settings() throws Exception {
      dir = Settings.write("cim.enabled=true\ncim.asyncOutput=0\ncim.outputfile=@/inv.mif\ncim.event.logfile=@/mon.log\n"
            + "group1.name=JXFS_ATM\ngroup1.inputname=atm.mifin\n",
            "atm.mifin", "CASHCOUNTER_[2]_VALUE, 10, Value $i\nCASHCOUNTER_[2]_STATE, 20, State $i\nCASHCOUNTER_[2]_THRESHOLDS, 20, Thresholds $i\n"
            + "config.threshold.monitoring=true\nconfig.1.openname=FIX*\nconfig.1.cashcounter.1.thresholds=0,5,95,100\n");
   }

   /** the log lines of one instance that contain the text */
   static int logged(String instance, String text) throws Exception {
      int n = 0;
      // The test counts matching lines instead of checking the last line, so entries written by
      // other tests into the shared log do not disturb the count.
      for (String line : Settings.read(new File(dir, "mon.log")).split("\n")) if (line.contains("|" + instance + "|") && line.contains(text)) n++;
      return n;
   }

   @Test
   public void thresholdsGiveTheStateAndAChangeIsMonitored() throws Exception {
      JavaCIMAdapter cim = new JavaCIMAdapter("JXFS_ATM", "ATM1");
      cim.setInventoryEntry("CASHCOUNTER_1_THRESHOLDS", "10,20,80,90");
      // With the limits 10,20,80,90, the value 5 lies below 10 and reads empty, 15 reads near
      // empty, 50 ok, 85 near full and 95 full. Every step crosses a limit, so every value changes
      // the state.
      String[][] valueState = { { "5", "empty" }, { "15", "near empty" }, { "50", "ok" }, { "85", "near full" }, { "95", "full" } };
      for (String[] vs : valueState) {
         cim.setInventoryEntry("CASHCOUNTER_1_VALUE", vs[0]);
         assertEquals(vs[1], cim.getInventoryEntry("CASHCOUNTER_1_STATE"));
      }
      // Five values give five logged changes, so the first value also counts as a change.
      assertEquals(5, logged("ATM1", "CASHCOUNTER_1 state changed"));
      // 99 is still above 90, so the state stays full and no line is added.
      cim.setInventoryEntry("CASHCOUNTER_1_VALUE", "99");
      assertEquals(5, logged("ATM1", "CASHCOUNTER_1 state changed"));
      assertEquals("10,20,80,90", cim.getInventoryEntry("CASHCOUNTER_1_THRESHOLDS"));

      // A value that is not a number is refused: the previous value 99 stays, and one internal
      // error line is logged.
      cim.setInventoryEntry("CASHCOUNTER_1_VALUE", "many");
      assertEquals("99", cim.getInventoryEntry("CASHCOUNTER_1_VALUE"));
      assertEquals(1, logged("ATM1", "internal error: counter value of cash counter #0"));
   }

   @Test
   public void configuredThresholdsHoldForMatchingOpenNamesOnly() {
      // FIX_ATM matches config.1.openname=FIX*, while OTHER_ATM does not.
      JavaCIMAdapter fixed = new JavaCIMAdapter("JXFS_ATM", "FIX_ATM");
      JavaCIMAdapter other = new JavaCIMAdapter("JXFS_ATM", "OTHER_ATM");
      for (JavaCIMAdapter cim : new JavaCIMAdapter[] { fixed, other }) {
         cim.setInventoryEntry("CASHCOUNTER_1_THRESHOLDS", "10,20,80,90");
         cim.setInventoryEntry("CASHCOUNTER_2_THRESHOLDS", "10,20,80,90");
         cim.setInventoryEntry("CASHCOUNTER_1_VALUE", "3");
         cim.setInventoryEntry("CASHCOUNTER_2_VALUE", "3");
      }
      // For the matching instance, the configured 0,5,95,100 replaces the limits the service set
      // for counter 1, so the value 3 reads near empty. Counter 2 has no configured limits and
      // keeps 10,20,80,90, so 3 reads empty there, as it does for OTHER_ATM.
      assertEquals("0,5,95,100", fixed.getInventoryEntry("CASHCOUNTER_1_THRESHOLDS"));
      assertEquals("near empty", fixed.getInventoryEntry("CASHCOUNTER_1_STATE"));
      assertEquals("empty", fixed.getInventoryEntry("CASHCOUNTER_2_STATE"));
      assertEquals("empty", other.getInventoryEntry("CASHCOUNTER_1_STATE"));
   }

   @Test
   public void oldCounterNamesMapOnlyWithBackwardCompatibility() {
      JavaCIMAdapter cim = new JavaCIMAdapter("JXFS_ATM", "ATM2");
      // Backward compatibility is off by default, and both "on" and "off" are accepted, each
      // returning 0.
      assertEquals("false", cim.getConfigParameter("enableBackwardCompatibility.V1.1"));
      assertEquals(0, cim.setConfigParameter("enableBackwardCompatibility.V1.1", "on"));
      // While it is on, the old name STAT_C_CASHCOUNTER2 is stored as CASHCOUNTER_2_VALUE. After
      // it is switched off the old name is no longer mapped, so the value stays 7.
      cim.setInventoryEntry("STAT_C_CASHCOUNTER2", "7");
      assertEquals("7", cim.getInventoryEntry("CASHCOUNTER_2_VALUE"));
      assertEquals(0, cim.setConfigParameter("enableBackwardCompatibility.V1.1", "off"));
      cim.setInventoryEntry("STAT_C_CASHCOUNTER2", "8");
      assertEquals("7", cim.getInventoryEntry("CASHCOUNTER_2_VALUE"));
      assertEquals("true", cim.getConfigParameter("threshold.monitoring"));
      assertEquals(-1, cim.setConfigParameter("no.such.parameter", "1"));
      // For a group without configuration the call returns null instead of throwing.
      assertNull(new JavaCIMAdapter("No_Such_Group", "X").getConfigParameter("1.openname"));
   }
}
