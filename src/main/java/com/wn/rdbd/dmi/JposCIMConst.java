package com.wn.rdbd.dmi;

/** declares the internal status of the jPOS-CIM devices<BR>
 * the IDs of JavaDevice.EVENT_STATUSUPDATE
 */
public class JposCIMConst
{  public static final String SVN_REVISION        = "$Revision:: 659#$";
   public static final String SVN_DATE            = "$LastChangedDate:: 2011-09-28 10:56:32#$";


   /** IDs of EVENT_STATUSUPDATE-Events for the POSModuleDevices */
   public final static int JPOSCIM_S_OPENED  = 1;
   public final static int JPOSCIM_S_CLOSED  = 2;
   public final static int JPOSCIM_S_ENABLED = 3;
   public final static int JPOSCIM_S_DISABLED= 4;
   public final static int JPOSCIM_S_ONLINE  = 5;
   public final static int JPOSCIM_S_MSR_TRACKSDATA  = 6;

// from JavaPOS only
   public final static int JPOSCONST_JPOS_E_ILLEGAL  = 106;
   public final static int JPOSCONST_JPOS_E_OFFLINE   = 108;

   /**
    * Printer status codes copied from the JavaPOS POSPrinterConst values; receipt, journal and
    * slip each use three codes in a row.
    */
   public final static int POSPrinterConst_PTR_SUE_REC_EMPTY         =  24;          // Paper in receipt station has been emptied.
   public final static int POSPrinterConst_PTR_SUE_REC_NEAREMPTY     =  25;          // Receipt is nearly empty. (Low paper signal active)
   public final static int POSPrinterConst_PTR_SUE_REC_PAPEROK       =  26;          // Paper in receipt station is OK - either recovered from nearly empty, or paper loaded after having been empty.

   public final static int POSPrinterConst_PTR_SUE_JRN_EMPTY         =  21;          // Paper in journal station has been emptied.
   public final static int POSPrinterConst_PTR_SUE_JRN_NEAREMPTY     =  22;          // Journal is nearly empty. (Low paper signal active)
   public final static int POSPrinterConst_PTR_SUE_JRN_PAPEROK       =  23;          // Paper in journal station is OK - either recovered from nearly empty, or paper loaded after having been empty.

   public final static int POSPrinterConst_PTR_SUE_SLP_EMPTY         =  27;          // Paper in slip station has been emptied.
   public final static int POSPrinterConst_PTR_SUE_SLP_NEAREMPTY     =  28;          // Slip is nearly empty. (Low paper signal active)
   public final static int POSPrinterConst_PTR_SUE_SLP_PAPEROK       =  29;          // Paper in slip station is OK - either recovered from nearly empty, or paper loaded after having been empty.

   public final static int POSPrinterConst_PTR_SUE_COVER_OPEN        =  11;          // Cover is opened.
   public final static int POSPrinterConst_PTR_SUE_COVER_OK          =  12;          // Cover is closed.

   /**
    * Base offsets keep common, cash changer and POS printer IDs apart, e.g. cash changer code 5
    * becomes 10005.
    */
   public final static int COMMON_BASE_IDX = 0;
   public final static int CASHCHANGER_BASE_IDX = 10000;
   public final static int POSPRINTER_BASE_IDX  = 20000;

}
