/*
 * Tracks a printer's cover state and its receipt, journal and slip paper states from status
 * events, and copies them into four inventory fields. handlePOSPrinterMonitoringEntries updates
 * the state strings, which start as "not available". updateCIMFields writes them into the record.
 * The constructor uses only the adapter.
 */
package com.wn.rdbd.dmi;

public class  UPOSPOSPrinterFlags  extends UPOSBaseFlags {
  public static final String  SVN_REVISION="$Revision:: 7500             $";
  public static final String  SVN_DATE    ="$LastChangedDate:: 2011-12-12 17:36:52#$";

  private static final String  ST_OK               = "ok";
  private static final String  ST_C_OK             = "cover closed";
  private static final String  ST_C_OPEN           = "cover open";
  /**
   * The trailing spaces in these two texts stay in the stored state strings.
   */
  private static final String  ST_P_EMPTY          = "paper empty ";
  private static final String  ST_P_NEAR_EMPTY     = "paper near empty ";
  private static final String  ST_P_OK             = "paper ok";
  private static final String  ST_NA               = "not available";


  private String               coverState          = ST_NA;
  private String               recPaperState       = ST_NA;
  private String               jrnPaperState       = ST_NA;
  private String               slpPaperState       = ST_NA;


  public UPOSPOSPrinterFlags(String jnXMLGroupRecName,
                             JavaCIMAdapter.DataScheme[] dataScheme,
                             ConfigParameterMIFIN[] mifinBASE,
                             JavaCIMAdapter cimAdapter)
  {
    super(cimAdapter);
  }

  /**
   * The position in genericDataScheme decides which state goes into which field: 0 cover, 1
   * receipt, 2 journal, 3 slip. Reordering the scheme array therefore swaps values between fields.
   * Names the adapter does not resolve are skipped.
   */
  public void updateCIMFields(String[] filledGenericDataScheme){
    for (int i = 0; i < UPOSPOSPrinterFlags.genericDataScheme.length; i++) {
      String fieldname = UPOSPOSPrinterFlags.genericDataScheme[i].name;
      int idx = cimAdapter.getInventoryFieldEntryIndex(fieldname);
      if (idx >= 0) {
        if      (i==0) filledGenericDataScheme[idx] = coverState;
        else if (i==1) filledGenericDataScheme[idx] = recPaperState;
        else if (i==2) filledGenericDataScheme[idx] = jrnPaperState;
        else if (i==3) filledGenericDataScheme[idx] = slpPaperState;
      }
    }
  }

  /**
   * Four text fields of width 40. Their order must stay in step with the index checks in
   * updateCIMFields.
   */
  static final JavaCIMAdapter.DataScheme[] genericDataScheme = new JavaCIMAdapter.DataScheme[] {
     new JavaCIMAdapter.DataScheme("coverState",      40, "Current state of the cover of a printer"),
     new JavaCIMAdapter.DataScheme("recPaperState",   40, "Current state of paper of receipt station"),
     new JavaCIMAdapter.DataScheme("jrnPaperState",   40, "Current state of paper of journal station"),
     new JavaCIMAdapter.DataScheme("slpPaperState",   40, "Current state of paper of slip  station"),
  };

  /**
   * Only categories (severities) NOTICE and WARNING are handled. The return value tells the
   * caller whether the event was used: true when a state was updated, false for other categories
   * or unknown numbers.
   */
  public boolean handlePOSPrinterMonitoringEntries(int category, int number, int id) {
    if (category != JavaCIMAdapter.NOTICE && category != JavaCIMAdapter.WARNING) {
      return false;
    }
    // Paper states carry the station name as a prefix, e.g. receipt near empty becomes "receipt
    // paper near empty ". Slip texts are padded with spaces after "slip".
    switch (number) {
      case JposCIMConst.POSPrinterConst_PTR_SUE_COVER_OPEN:    coverState    = ST_C_OPEN;                     break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_COVER_OK:      coverState    = ST_C_OK;                       break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_JRN_EMPTY:     jrnPaperState = "journal " + ST_P_EMPTY;       break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_JRN_NEAREMPTY: jrnPaperState = "journal " + ST_P_NEAR_EMPTY;  break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_JRN_PAPEROK:   jrnPaperState = "journal " + ST_P_OK;          break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_REC_EMPTY:     recPaperState = "receipt " + ST_P_EMPTY;       break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_REC_NEAREMPTY: recPaperState = "receipt " + ST_P_NEAR_EMPTY;  break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_REC_PAPEROK:   recPaperState = "receipt " + ST_P_OK;          break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_SLP_EMPTY:     slpPaperState = "slip   "  + ST_P_EMPTY;       break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_SLP_NEAREMPTY: slpPaperState = "slip   "  + ST_P_NEAR_EMPTY;  break;
      case JposCIMConst.POSPrinterConst_PTR_SUE_SLP_PAPEROK:   slpPaperState = "slip   "  + ST_P_OK;          break;
      default: return false;
    }
    return true;
  }
  /**
   * Exact, case-sensitive match only.
   */
  static boolean groupNameFound(String jnXMLGroupRec){
    if(jnXMLGroupRec.equals("JavaPOS_POSPrinter")) return true;
    return false;
  }
}
