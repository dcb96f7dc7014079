package com.wn.rdbd.dmi;

/** Encapsulates a config parameter.
 */
public class ConfigParameterMIFIN
{
   public static final String SVN_REVISION        = "$Revision:: 7500             $";
   public static final String SVN_DATE            = "$LastChangedDate:: 2011-12-12 17:36:52#$";

   static final String CONFIG_PREFIX = "config.";
   String name;
   String value;

   public ConfigParameterMIFIN(String _name, String _value)
   {
       name  = _name;
       value = _value;
   }

   /** find the value for the specified parameter name on a specified OpenName.<BR>
    *@param paras parameter array
    *@param openName the logical name (openName) that is in the variable-part of the parameter name or in the value (patterns are expected here!)
    *@param paramName the constant part of the parameter name
    *@return the value
    */
   public static String find(ConfigParameterMIFIN[] paras, String openName, String paramName)
   {  if (paras == null)
        return null;
      // nr stays -1 unless an "N.openname" entry matches; a negative nr means no match and the
      // lookup returns null.
      int nr = -1;
      if (openName != null)
      {  for (int i=0; i < paras.length; i++)
         {  String name = paras[i].name;
            // Names are split at the first dot, so "2.openname.1" gives the number "2" and the
            // rest "openname.1".
            int pos = name.indexOf('.');
            if (pos >= 0)
            {  String a = name.substring(pos + 1);
               boolean ok = false;
               // Only "openname" or "openname.<non-negative int>" count; "openname.x" or
               // "openname.-1" are skipped.
               if (a.equals("openname"))
                  ok = true;
               else if (a.startsWith("openname."))
                  ok = (Utils.string2Int(a.substring(9), -1) >= 0);

               // so we have a "0.openname" or "0.openname.1"
               if (ok)
               {  int parameterNr = Utils.string2Int(name.substring(0, pos), -1);
                  // A null value here throws a NullPointerException; values of openname entries
                  // must be set.
                  String pat = paras[i].value;
                  if (pat.equals(openName))
                  {  nr = parameterNr;  break;
                  }
                  else
                  {  // lookup in patterns
                     // Pattern "*abc*" matches when openName contains "abc"; e.g. "*cim*" matches
                     // "mycim1".
                     pos = pat.indexOf('*');
                     if (pos >= 0)
                     {  int pos2 = pat.indexOf('*', pos + 1);
                        if (pos2 >= 0)
                        {  String s = pat.substring(pos + 1, pos2);
                           if (openName.indexOf(s) >= 0)
                           {  nr = parameterNr;  break;
                           }
                        }
                        else
                        {  // search for a pattern "*abc" or "abc*"
                           // A leading single star matches every openName, so "*abc" accepts
                           // anything.
                           if (pos == 0)
                           {  // found! (suffix expected, but ignored)
                              nr = parameterNr;  break;
                           }
                           // Pattern "abc*" matches openName with prefix "abc"; text after the
                           // star is not checked.
                           String s = pat.substring(0, pos);
                           if (openName.startsWith(s))
                           {  nr = parameterNr;  break;
                           }
                        }
                     }
                  }
               }
            }
         }
         // The first matching entry in array order wins; later matches are never looked at.
         if (nr < 0) return null; // not found!
         // so we found the named number, now we can return the value of the parameter that has the required name

         // concatenate the parameter name, like "2.autoEnable"
         String n2 = nr + "." + paramName;
         // E.g. nr 2 and paramName "autoEnable" look for the exact name "2.autoEnable".
         for (int i=0; i < paras.length; i++)
         {  if (paras[i].name.equals(n2))
               return paras[i].value;
         }
         // With an openName there is no fallback to the plain paramName.
         return null; // not found as specific parameter name
      }

      // Without an openName only exact, unnumbered names match.
      for (int i=0; i < paras.length; i++)
      {  if (paras[i].name.equals(paramName))
            return paras[i].value;
      }
      return null; // not found without openName
   }


/** find the value for the specified parameter name.<BR>
  *@param paras parameter array
  *@param paramName the parameter name
  *@return the value
  */
   public static String find(ConfigParameterMIFIN[] paras, String paramName)
   {  return find(paras, null, paramName);
   }
}
