package com.wn.rdbd.dmi;

/** the counter for the cash changer inventory information.<br>
 * It has the information dynamically, it could be changed if some thresholds are changed or the currency is changed!
 */
class Counter
{  /** the threshold for the 'empty'. (<0: will be ignored, not used) */
   /**
    * All four thresholds start at -1, so none is used until set.
    */
   int thresholdEmpty     = -1;
   /** the threshold for the 'nearempty'. (<0: will be ignored, not used) */
   int thresholdNearEmpty = -1;
   /** the threshold for the 'nearfull'. (<0: will be ignored, not used) */
   int thresholdNearFull  = -1;
   /** the threshold for the 'full'. (<0: will be ignored, not used) */
   int thresholdFull      = -1;

   /** the last value of the counter. This is dynamically updated (if someone changes the thresholds or the currency) */
   int Value = 0;
   /** the Denom, like 1 for 1cent.<br>
    *  0: not filled!<br>
    *  This is dynamically updated (if someone changes the thresholds or the currency)
    */
   int Denom = 0;
   /** type, "" or "type=[dispense,accept,reject]".<br>
    *  This is dynamically updated (if someone changes the thresholds or the currency)
    */
   String sType = "";
   /** state of counter, "" or "state=[empty,nearempty,nearfull,full]".<br>
    *  This is dynamically updated (if someone changes the thresholds or the currency)
    */
   String sState = "";
   /** thresholds, "" or "thresholds=a,b,c,d".<br>
    *  This is dynamically updated (if someone changes the thresholds or the currency)
    */
   String sThresholds = "";
   /** the currency, or "" if not filled.<br>
    *  This is dynamically updated (if someone changes the thresholds or the currency)
    */
   String currency = "";

   /** true, if 'dispensable' ("type=dispense").<br>
    * default ist true, if not exist
    */
   boolean isDispensable  = true;
   /** true, if 'acceptable' ("type=accept").<br>
    * default ist true, if not exist
    */
   boolean isAcceptable   = true;
   /** true, if 'recyclable' ("type=recycle").<br>
    * default ist false, if not exist
    */
   boolean isRecyclable   = false;
   /** true, if 'coin' ("type=coin") or not available (unknown).<br>
    * default ist true, if not exist
    */
   boolean isCoin   = true;

   /** true: this was fill by the config-info, so don't use the values from the device! */
   boolean fromConfigThresholds = false;
   /** true: this was fill by the config-info, so don't use the values from the device! */
   boolean fromConfigCurrency = false;
   /** true: this was fill by the config-info, so don't use the values from the device! */
   boolean fromConfigDenom = false;
   /** true: this was fill by the config-info, so don't use the values from the device! */
   boolean fromConfigType = false;
   /**
    * Set only from outside this class; nothing here reads it.
    */
   boolean oneCounterValueFilledByDriver = false;

   /**
    * The FIELD_ codes are 1-4 for the configurable parts (denom, currency, type, thresholds) and
    * 10-11 for the dynamic ones (value, state); the gap keeps the two groups apart.
    */
   final static int FIELD_DENOM = 1;
   final static int FIELD_CURRENCY = 2;
   final static int FIELD_TYPE = 3;
   final static int FIELD_THRESHOLDS = 4;
   final static int FIELD_VALUE = 10;
   final static int FIELD_STATE = 11;

   /**
    * Leaves out Value, Denom and the type flags; "sState" follows Full without a separating comma.
    */
   public String toString()
   {  return "{ empty="+thresholdEmpty+", nEmpty="+thresholdNearEmpty+", nFull="+thresholdNearFull+", Full="+thresholdFull+
              "sState='"+sState+"', cur="+currency+"}";
   }
}
