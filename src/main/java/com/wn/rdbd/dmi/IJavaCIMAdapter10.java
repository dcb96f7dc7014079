package com.wn.rdbd.dmi;

/**
 * Contract an adapter implements to report inventory and monitoring data for one group instance.
 */
public interface IJavaCIMAdapter10
{
   public abstract void   dispose();
   public abstract void   setInventoryEntry(String theName, String value);
   public abstract String getInventoryEntry(String theParameterName);
   /** to send them actually to the CVMWare.<br>
    * It is the user's responsibility to call this in certain intervals.
    */
   public abstract void   updateInventoryEntries();

   /** writes a new message in the message-monitoring queue.<br>
    * @param groupId the id of the group that is affected (dispenser, printer,...)
    * @param minorCode the minor code of the entry
    * @param severity the monitoring severity (HINT, NOTICE, WARNING, ERROR, FATALERROR)
    * @param key the key of the entry
    * @param format a String whichs contains a printf-format. This mustn't contain a value!<br>
    *               This text will be the displaytext (and is independed of the displayLanguage)
    */
   public abstract void   addMonitoringEntry(int groupId, int minorCode, int severity, String key, String format);

   /** returns the groupName of the model.
    */
   public abstract String getGroupName();
   public abstract String getInstanceName();
   public abstract boolean getEnabled();

   /**
    * Returns the nested scheme type by its JavaCIMAdapter name.
    */
   public abstract JavaCIMAdapter.DataScheme[]      getInventoryDataScheme();

   /** single entry of an inventory entry
    */
   static class  DataScheme
   {  protected String name;
      protected String nameService;
      protected String description;
      protected int    length;

      /**
       * A name "svc=prop" gives nameService "svc" and name "prop"; with no '=', or '=' first, both
       * keep the full name.
       */
      protected DataScheme(String _name, int _length, String _description)
      {
         name = _name;
         nameService = _name;
         length = _length;
         description = _description;
         // "service=property": split into service name and property name
         int i = name.indexOf("=");
         // i > 0, not i >= 0: a leading '=' is kept as part of the name.
         if (i>0)
         {  name = name.substring(i+1).trim();
            nameService = nameService.substring(0, i).trim();
         }
      }
      /** returns the propertyName */
      public String getName()        { return name; }
      /** returns the service-name where to reach the measure-service */
      public String getNameService() { return nameService; }
      /** returns the max. len */
      public int    getLength()      { return length; }
      public String getDescription() { return description; }

      /** converts the scheme to a String (for debugging purpose) */
      public String toString()
      {  return "DataScheme:{name=\""+name+"\", STRING("+length+"), DESCRIPTION='"+description+"'";
      }
   }

   /**
    * Severity levels for addMonitoringEntry; they rise from 1 (HINT) to 5 (FATALERROR).
    */
   public static final int HINT       = 1;
   public static final int NOTICE     = 2;
   public static final int WARNING    = 3;
   public static final int ERROR      = 4;
   public static final int FATALERROR = 5;

}
