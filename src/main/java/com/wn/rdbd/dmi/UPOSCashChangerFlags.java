/*
 * Keeps per-cash-counter fill levels, thresholds, denominations, currencies and types for a
 * cash-changer device, and derives a fill state such as empty, near full or ok. The constructor
 * reads two global switches from the configuration once per process. It then sizes the counter
 * array from the data scheme and applies any per-device configured counter settings through
 * setCounterValue. Afterwards, driver values arrive through setCounterValue, which recomputes the
 * state and may post a monitoring hint. updateCIMFields copies one counter into the inventory
 * record by field name.
 */
package com.wn.rdbd.dmi;

public class  UPOSCashChangerFlags extends UPOSBaseFlags {
  public static final String  SVN_REVISION="$Revision:: 7500             $";
  public static final String  SVN_DATE    ="$LastChangedDate:: 2011-12-12 17:36:52#$";

  private static final String  ST_OK               = "ok";
  private static String  ST_EMPTY          = "empty";
  private static String  ST_NEAR_EMPTY    = "near empty";
  private static String  ST_FULL           = "full";
  private static String  ST_NEAR_FULL      = "near full";
  private static String  ST_DISABLED       = "disabled";

  static final String    FIELD_CASHCOUNTER_PREFIX = "CASHCOUNTER";

  /**
   * Shared by all instances: only the first constructed object reads the global switches, and
   * later ones keep that result even if their configuration differs.
   */
  static boolean  isFirst              = true;
  /**
   * Only ever set to true, never reset back.
   */
  static boolean  confEnableBackwardCompatibilityV12 = false;
  static boolean  confThresholdMonitoring            = false;

  /**
   * One entry per consecutive CASHCOUNTER_n_VALUE field in the data scheme; the array index is the
   * counter number minus one.
   */
  Counter[] counter   = null;

  String confExitCashList     = null;
  String confDepositCashList  = null;
  String confCurrencyCashList = null;

  public UPOSCashChangerFlags(String jposDeviceName, JavaCIMAdapter.DataScheme[] dataScheme,
                              ConfigParameterMIFIN[] mifinBASE,
                              JavaCIMAdapter cimAdapter) {
    super(cimAdapter);
    String dbgmsg = "UPOSCashChangerFlags. ";
    String val = null;

    //this section can be executed for the first UPOSCashChangerFlags instance only:
    if (isFirst) {
      val = ConfigParameterMIFIN.find(mifinBASE, "enableBackwardCompatibility.V1.1");
      if (val != null && val.trim().equals("true")) {
          confEnableBackwardCompatibilityV12 = true;
      }
      Utils.Debug(dbgmsg+"COMPATIBILITY FLAG is confEnableBackwardCompatibilityV12="+confEnableBackwardCompatibilityV12);

      val = ConfigParameterMIFIN.find(mifinBASE, "threshold.monitoring");
      if (val != null && val.trim().equals("true")) confThresholdMonitoring = true;
      Utils.Debug(dbgmsg+"FLAG is confThresholdMonitoring="+confThresholdMonitoring);

      isFirst = false;
    }
    // SYSTEMATIC CHECKS /////////////////////////////////////////////////////////////////////
    //check number of FIELD_CASHCOUNTER_PREFIX fields
    boolean  fieldCashCounterFound = true;
    int      fieldCashCounterNo = 0;

    while (fieldCashCounterFound == true) {
      fieldCashCounterFound = false;
      for(int i=0; i<dataScheme.length; i++){
        if (dataScheme[i].name.equals(FIELD_CASHCOUNTER_PREFIX+"_"+(fieldCashCounterNo+1)+"_VALUE")) {
          fieldCashCounterFound = true;
          break;
        }
      }
      if (fieldCashCounterFound) fieldCashCounterNo ++;
    }
    Utils.Debug(dbgmsg+"<ctor> number of FIELD_CASHCOUNTER_PREFIX(='"+FIELD_CASHCOUNTER_PREFIX+") fields found: "+fieldCashCounterNo);

    ////////////////////////////////////////////////////////////////////////////////////////
    counter = new Counter[fieldCashCounterNo];

    for (int i=0; i<counter.length; i++) {
      counter[i] = new Counter();

      // Keys are looked up per device name, e.g. "cashcounter.1.thresholds" for array index 0.
      String key = "cashcounter."+(i+1);
      val = ConfigParameterMIFIN.find(mifinBASE, jposDeviceName, key+".thresholds");
      if (val != null) {
          // The value is applied before the fromConfig flag is set, because setCounterValue
          // returns early once the flag is true; afterwards the flag blocks driver values from
          // overwriting it. doMonitoring is false, so no hint is posted during construction.
          setCounterValue(i, Counter.FIELD_THRESHOLDS,val,false);
          counter[i].fromConfigThresholds = true;
      }

      val = ConfigParameterMIFIN.find(mifinBASE, jposDeviceName, key+".currency");
      if (val != null) {
          setCounterValue(i, Counter.FIELD_CURRENCY,val,false);
          counter[i].fromConfigCurrency = true;
      }

      val = ConfigParameterMIFIN.find(mifinBASE, jposDeviceName, key+".type");
      if (val != null) {
          setCounterValue(i, Counter.FIELD_TYPE,val,false);
          counter[i].fromConfigType = true;
      }

      val = ConfigParameterMIFIN.find(mifinBASE, jposDeviceName, key+".denom");
      if (val != null) {
          setCounterValue(i, Counter.FIELD_DENOM,val,false);
          counter[i].fromConfigDenom = true;
      }
    }
  }

  /**
   * counterIndex is 0-based. type selects the field, one of the Counter.FIELD_ codes. Other codes
   * change nothing. Out-of-range indexes and null values are ignored.
   */
  public void setCounterValue(int counterIndex, int type, String aValue,boolean doMonitoring){
    boolean hasChanged=false;
    Utils.Debug("UPOSCashChangerFlags.setCounterValue(idx=" + counterIndex+", val="+aValue+")");
    if( counterIndex < 0 || counterIndex >=  counter.length ) return;

    if(aValue == null) return;

    aValue = aValue.trim();
    Counter myCounter = counter[counterIndex];

    // Only this branch and the thresholds branch recompute the state, so only they can trigger the
    // monitoring hint below.
    if (type == Counter.FIELD_VALUE) {
      // Set before the value check, so it is true even when the value is then rejected.
      myCounter.oneCounterValueFilledByDriver=true;
      int numericVal = Utils.string2Int(aValue, -1);
      // Negative results, including string2Int's -1 fallback, leave Value and the state unchanged
      // and post a fatal monitoring entry instead.
      if (numericVal < 0) {
        cimAdapter.addMonitoringEntry(JavaCIMAdapter.FATALERROR, JposCIMConst.JPOSCONST_JPOS_E_ILLEGAL, 10001,
                                   "internal error: counter value of cash counter #"+counterIndex+" not readable?",
                                   "CIM adapter does not match to Device Driver");
        return;
      }
      myCounter.Value  = numericVal;
      hasChanged = calculateCashCounterState(counterIndex);
    }
    else if (type == Counter.FIELD_THRESHOLDS) {
      if (myCounter.fromConfigThresholds) return;
      Utils.Debug("\t UPOSCashChangerFlags.setCounterValue(idx=FIELD_THRESHOLDS, val="+aValue+");");
      // Comma order is empty, near empty, near full, full; each entry that string2Int cannot parse
      // keeps the counter's previous threshold. For "0,10,450,500" the thresholds become empty 0,
      // near empty 10, near full 450 and full 500.
      myCounter.sThresholds = aValue;
      myCounter.thresholdEmpty      = Utils.string2Int(Utils.getCommaEntry(aValue,0),myCounter.thresholdEmpty);
      myCounter.thresholdNearEmpty  = Utils.string2Int(Utils.getCommaEntry(aValue,1),myCounter.thresholdNearEmpty);
      myCounter.thresholdNearFull   = Utils.string2Int(Utils.getCommaEntry(aValue,2),myCounter.thresholdNearFull);
      myCounter.thresholdFull       = Utils.string2Int(Utils.getCommaEntry(aValue,3),myCounter.thresholdFull);
      Utils.Debug("\tUPOSCashChangerFlags.Thresholds:"+myCounter.thresholdEmpty+","+myCounter.thresholdNearEmpty+","
                                +myCounter.thresholdNearFull+","+myCounter.thresholdFull);
      hasChanged = calculateCashCounterState(counterIndex);
    }
    else if (type == Counter.FIELD_DENOM) {
      if (myCounter.fromConfigDenom) return;
      int numericVal = Utils.string2Int(aValue, -1);
      if (numericVal < 0) {
        cimAdapter.addMonitoringEntry(JavaCIMAdapter.FATALERROR, JposCIMConst.JPOSCONST_JPOS_E_ILLEGAL, 10001,
                                   "internal error:setCounterValue() dnom  value of cash counter #"+counterIndex+" not readable?",
                                   "CIM adapter does not match to Device Driver");
        return;
      }
      // As with FIELD_VALUE, a rejected denomination keeps the previous Denom.
      myCounter.Denom = numericVal;
    }
    else if (type == Counter.FIELD_CURRENCY) {
      if (myCounter.fromConfigCurrency) return;
      myCounter.currency = aValue;
    }
    else if (type == Counter.FIELD_STATE) {
      // Stored as given without recomputing; a later value or threshold update replaces it unless
      // it equals the disabled state, which calculateCashCounterState keeps.
      myCounter.sState = aValue;
    }
    else if (type == Counter.FIELD_TYPE) {
      if (myCounter.fromConfigType) return;
      myCounter.sType = aValue.toLowerCase();
      // Substring tests, so one type string can set several flags, e.g. "coin acceptor dispenser"
      // sets isCoin, isAcceptable and isDispensable, and leaves isRecyclable false.
      if (aValue != null) {
        myCounter.isAcceptable  = aValue.indexOf("acceptor")>=0;
        myCounter.isDispensable = aValue.indexOf("dispenser")>=0;
        myCounter.isRecyclable  = aValue.indexOf("recycler")>=0;
        myCounter.isCoin        = aValue.indexOf("coin")    >=0;
      }
    }
    // A hint is posted only when the state string actually changed, the caller asked for
    // monitoring and the global threshold switch is on.
    if (   hasChanged == true
        && doMonitoring    == true
        && confThresholdMonitoring == true)
    {
      cimAdapter.addMonitoringEntry(JavaCIMAdapter.HINT, 10000, 10001,
                                        FIELD_CASHCOUNTER_PREFIX+"_"+(counterIndex+1)+" state changed: state="+myCounter.sState,
                                        "INDEX="  +(counterIndex+1)+
                                        " DENOM="   +myCounter.Denom+
                                        " CURRENCY="+myCounter.currency+
                                        " VALUE="   +myCounter.Value+
                                        " STATE='"   +myCounter.sState+"'");
    }
  }

  /**
   * Returns true when the state text differs from the one before the call. Checks run in a fixed
   * order: disabled is kept as is, then empty before near empty, then full before near full, and
   * the empty side wins over the full side. A negative threshold means undefined and is skipped.
   * With thresholds 0,10,450,500: Value 0 gives empty, 5 gives near empty, 100 gives ok, 470 gives
   * near full and 500 gives full.
   */
  private boolean calculateCashCounterState(int counterIndex){
    if( counterIndex < 0 || counterIndex >=  counter.length ) return false;
    Counter myCounter = counter[counterIndex];
    String oldState = myCounter.sState;
    Utils.Debug("INFO:  UPOSCashChangerFlags: "+
                "calculateCashCounterState("+counterIndex+"): "+
                "cValue="+myCounter.Value+", thresh="+myCounter.thresholdEmpty+", "+myCounter.thresholdNearEmpty+","+myCounter.thresholdNearFull+","+myCounter.thresholdFull);
    if (myCounter.sState.equals(ST_DISABLED) == true) {

    }
    else if ( myCounter.thresholdEmpty >= 0     //>=0: threshold is defined
              && myCounter.Value <= myCounter.thresholdEmpty) {
      myCounter.sState = ST_EMPTY;
    }
    else if ( myCounter.thresholdNearEmpty >= 0     //>=0: threshold is defined
              && myCounter.Value <= myCounter.thresholdNearEmpty) {
      myCounter.sState = ST_NEAR_EMPTY;
    }
    else if ( myCounter.thresholdFull >= 0     //>=0: threshold is defined
              && myCounter.Value >= myCounter.thresholdFull) {
      myCounter.sState = ST_FULL;

    }
    else if ( myCounter.thresholdNearFull >= 0     //>=0: threshold is defined
              && myCounter.Value >= myCounter.thresholdNearFull) {
      myCounter.sState = ST_NEAR_FULL;
    }
    else {
      myCounter.sState = ST_OK;
    }
    return !oldState.equals(myCounter.sState);
  }

  /**
   * Built from the boolean flags rather than sType, so the words always come in the order
   * dispenser, acceptor, recycler, e.g. "coin dispenser recycler"; anything not flagged as coin
   * reads "note". An index outside the array gives "?".
   */
  public String getCashCounterType(int counterIndex){
    if( counterIndex < 0 || counterIndex >=  counter.length ) return "?";
    Counter myCounter = counter[counterIndex];
    String s = myCounter.isCoin        ? "coin"                                   : "note";
    s = s + (myCounter.isDispensable ? " dispenser" : "");
    s = s + (myCounter.isAcceptable  ? " acceptor"  : "");
    s = s + (myCounter.isRecyclable  ? " recycler"  : "");
    return s;
  }

  /**
   * Unlike setCounterValue, counterIndex here is 1-based and matches the number in the field
   * names; 0 or below is ignored.
   */
  public void updateCIMFields(String[] filledGenericDataScheme,
                              int      counterIndex)
  {
    if (counterIndex <= 0) return;
    //prepare names of fields
    String fieldPrefix = FIELD_CASHCOUNTER_PREFIX + "_" + counterIndex;
    Counter myCounter;

    if(counterIndex>counter.length){
     Utils.Debug("WARNING CONFIGIGURATION:  UPOSCashChangerFlags.updateCIMFields(counterNumber="+counterIndex+", not enough CASH_COUNTER fields definined in MIFIN record; Device Service has more: counter ignored.");
     return;
    }
    myCounter = counter[counterIndex - 1];

    // Only fields the adapter resolves to an index of 0 or more are written; others are skipped.
    // Concatenation with "" turns a null currency, thresholds or type into the text "null".
    int idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_VALUE");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.Value;

    idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_STATE");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.sState;

    idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_CURRENCY");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.currency;

    idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_DENOM");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.Denom;

    idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_THRESHOLDS");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.sThresholds;

    idx = cimAdapter.getInventoryFieldEntryIndex(fieldPrefix + "_TYPE");
    if (idx >= 0) filledGenericDataScheme[idx] = "" + myCounter.sType;
  }

  /**
   * Exact match for the cash changer group, but a substring match for the other two names.
   */
  static boolean groupNameFound(String jnXMLGroupRec){
    if(jnXMLGroupRec.equals("JavaPOS_CashChanger"))return true;
    if(jnXMLGroupRec.indexOf("CashRecycler")>=0)   return true;
    if(jnXMLGroupRec.indexOf("JXFS_ATM")>=0)       return true;
    return false;
  }
}
