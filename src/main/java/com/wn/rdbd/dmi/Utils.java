/*
 * Static helpers that read debug, dummy and timing flags from system properties at class load,
 * print prefixed trace output, find and load a properties file, and rotate a size-limited file
 * into numbered copies. They also convert strings: percent-escaping to record strings and back,
 * comma-field extraction, and decimal or hex integer parsing. readProperties depends on
 * getPropertiesStream, and adjustFileLength, translateRecordString2String and string2IntArray all
 * parse numbers through string2Int. The only shared state is the static flags set in the
 * initializer, plus the one-shot dump flag used by getPropertiesStream.
 */
package com.wn.rdbd.dmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Utils {
	 public static final String SVN_REVISION = "$Revision:: 7500             $";
	 public static final String SVN_DATE     = "$LastChangedDate:: 2011-12-12 17:36:52#$";
		  
	 /**
	  * Gates Debug() and the trace output of the file helpers; set at class load from either of
	  * two system properties and changeable through setDebug().
	  */
	 private static boolean debug; 
	    
	 /**
	  * True only when its system property equals "true" ignoring case, as Boolean.getBoolean
	  * requires.
	  */
	 static boolean  isDummy;

	 /**
	 * Asynchronous output interval in msec, 1 hour per default.
	 * Can be modified by the system property
	 * <code>WNJavaPOS.JavaCIMAdapter.asyncOutput</code>.
	 */
	 static int      asyncOutputInterval = 1000*60*60;

	 /**
	  * Error output switch; it stays on unless its system property is set to anything other than
	  * exactly "true".
	  */
	 private static boolean edebug = true;
	 /**
	  * Lets getPropertiesStream dump the system properties only once, on its first call made while
	  * debug is on.
	  */
	 private static boolean isFirstGetPropertyStreamCall = true;
	 /**
	  * Upper-cased at class load, so the "Windows" default becomes "WINDOWS"; it stays null if a
	  * SecurityException ends the static block before it is read.
	  */
	 private static String osName = null;

	 static {
	    // A SecurityException from any property read ends the block early, leaving the remaining
	    // fields at their declared defaults.
	    try {
	      debug = Boolean.getBoolean("WNJavaPOS.debug");
	      if (!debug)
	        debug = Boolean.getBoolean("WNJavaPOS.JavaCIMAdapter.debug");
	      isDummy = Boolean.getBoolean("WNJavaPOS.JavaCIMAdapter.dummy");
	      try
	      {
	    	  // Integer.getInteger falls back to the current one-hour value when the property is
	    	  // absent or not a number.
	    	  asyncOutputInterval = Integer.getInteger("WNJavaPOS.JavaCIMAdapter.asyncOutput", asyncOutputInterval).intValue();
	      }
	      catch (NumberFormatException ex)
	      {}
	      if(System.getProperty("WNJavaPOS.JavaCIMAdapter.edebug", "true").equals("true")) {
		      edebug = true;
	      }else{
		      edebug = false;  
	      }
	      osName = System.getProperty("os.name", "Windows");
	      if(osName!=null)
	    	  osName = osName.toUpperCase();
	    
	    }catch(SecurityException se){
	    }
	 }
	 
	 /**
	  * Prints only while edebug is on, prefixing the message with JavaCIMAdapter.getClassName()
	  * and a colon.
	  */
	 static void eDebug(String msg){
		 if(edebug) System.out.println(Utils.getClassName()+":"+msg);
	 }
	
	/**
	 * Same format as eDebug but gated by debug.
	 */
	static void Debug(String msg){
		 if(debug) System.out.println(Utils.getClassName()+":"+msg);
	}
	 
	 static boolean isDebug(){
		 return debug;
	 }
	 
	 static void setDebug(boolean debug){
		 Utils.debug = debug;
	 }
	 
	 static final String getClassName() { return JavaCIMAdapter.getClassName();}
	 
     static boolean isErrorDebug(){
		 return edebug;
	}
	
	static String getOSName() { return osName; }
	
	 /**
	  * Tries three places in fixed order and returns the first stream that opens:
	  * <user.home>/propsName, then a resource looked up through JavaCIMAdapter.class, where a name
	  * without a leading slash resolves against that class's package, then
	  * <java.home>/lib/propsName. The caller owns the returned stream and must close it; an
	  * Exception is thrown when none opens.
	  */
	 static InputStream getPropertiesStream(String propsName) throws Exception
	 {
	 	InputStream 	ins = null;
		boolean 		found = false;

		if(debug && isFirstGetPropertyStreamCall)
		{
			Debug(" System Properties are:\n");
			System.getProperties().list(System.out);
			isFirstGetPropertyStreamCall = false;
		}

		// Try to read property file from <System.getProperty("user.home")>/<propsName>
		if(!found)
		{
		    String home = System.getProperty("user.home");
		    if(home != null)
		    {
			String propFile = home + "/" + propsName;
			if(debug)
			{
				System.out.println(Utils.getClassName() + 
				  "  trying to read from '"+propFile+"'");
			}
			try
			{
				// Any failure to open, including a missing file, falls through to the next
				// location.
				FileInputStream fi = new FileInputStream(propFile);
				ins = fi;
				found = true;
				if(debug)
				{
					System.out.println(Utils.getClassName() + 
					  "  read ok");
				}
			}
			catch(Exception e)
			{
				if(debug)
				{
					System.out.println(Utils.getClassName() + 
					  " user.home does not exist or property file does "+
					  "not exist in <user.home> (file is '"+propFile+"')");
				}
			}
			
		    }
		}

		// Try to read property file from JAR/Class or Resource directories in CLASSPATH
		if(!found)
		{
			if(debug)
			{
				System.out.println(Utils.getClassName() + 
				  "  trying to read JAR files "+
				  "and CLASSPATH directories with class.getResourceAsStream()'");
			}
			try
			{
				// Returns null rather than throwing when the resource is absent, so found is set
				// only for a non-null stream.
				ins = JavaCIMAdapter.class.getResourceAsStream(propsName);
				if(ins != null)
				{
					found = true;
					if(debug)
					{
						System.out.println(Utils.getClassName() + 
					 	 "  read from JAR/classpath ok");
					}
				}
			}
			catch(Exception e)
			{
				if(debug)
				{
					System.out.println(Utils.getClassName() + 
					  " propertyfile "+propsName+
					  " does not exist in classpath."+
					  "\n");
				}
			}
		}

	  	// Try to read property file from <System.getProperty("java.home")>/lib/<propsName>
	    	if(!found)
	    	{
			String home = System.getProperty("java.home");
			if(home != null)
			{
				String propFile = home + "/lib/" + propsName;
				if(debug)
				{
					System.out.println(Utils.getClassName() + 
					  " trying to read from '"+propFile+"'");
				}
				try
				{
					FileInputStream fi = new FileInputStream(propFile);
					ins = fi;
					found = true;
					if(debug)
					{
						System.out.println(Utils.getClassName() + 
					  	"  read ok");
					}
				}
				catch(Exception e)
				{
					if(debug)
					{
						System.out.println(Utils.getClassName() + 
					  	" java.home does not exist or property file does "+
					  	"not exist in <java.home> (file is '"+propFile+"')");
					}
				}
				
			}
		}
	
	   
		if(!found)
		{
			throw new Exception("property file not found");
		}
		if(debug)
			{
				System.out.println(Utils.getClassName() + " property file reading of '"+propsName+"'was ok");
			}
		return ins;
	 }

	 /**
	  * Loads the stream with Properties.load, which reads ISO 8859-1 text, and the finally block
	  * closes it even when loading throws; an absent file surfaces as the Exception from
	  * getPropertiesStream.
	  */
	 static Properties readProperties(String propsName) throws Exception
	 {
		InputStream ins = getPropertiesStream(propsName);

		if(ins == null)
		{
			throw new Exception("propertyfile: "+propsName+" not found!");
		}

		// Read the stream
		Properties p	 = null;
		try
		{
			p = new Properties();
			p.load(ins);
			ins.close();
		}
		finally
		{
			try{ ins.close(); }
			catch(Exception ex)
			{
			}
		}
		return p;
	}
	
	/**
	 * Each character of tokenString is a delimiter and empty tokens are dropped, so "a,,b;c" with
	 * ",;" gives {"a","b","c"}.
	 */
	public static String[] tokenizeString(String s, String tokenString)
  {
    StringTokenizer st = new StringTokenizer(s, tokenString);
    Vector vs = new Vector();
    while (st.hasMoreTokens())
    {
      vs.addElement(st.nextToken());
    }
    String[] returnStr = new String[vs.size()];
    vs.copyInto(returnStr);
    return returnStr;
  } // tokenizeString
	
	 /**
	  * Parses a decimal number, or hexadecimal after a lowercase "0x" prefix, and returns
	  * defaultValue for null or unparsable input: "0x1F" gives 31, "12" gives 12, "abc" gives
	  * defaultValue.
	  */
	 public static int string2Int(String s, int defaultValue) {
		    int val = defaultValue;
		    if(s == null) return val;
		    try{
		      if(s.startsWith("0x")) {
		        val = Integer.parseInt(s.substring(2), 16);
		      }else{
		        val = Integer.parseInt(s, 10);
		      }
		    }catch(NumberFormatException ne) {}
		    return val;
		    }
		  
	/**
	 * An interrupt ends the sleep early and is swallowed, so the thread's interrupt status is
	 * cleared.
	 */
	static void Wait(int millis){
	    
	    try{ Thread.sleep(millis); }catch(InterruptedException ie){}
	  }
	  
	  /**
	   * Rotates filePathName once it reaches maxKB kilobytes by renaming it to filePathName.N,
	   * using numeric extensions 0 to 99 as a ring, and deletes older numbered copies so that
	   * about num rotated copies remain. Smaller or missing files are left untouched.
	   */
	  static void adjustFileLength(String filePathName, int maxKB, int num){
		    boolean debug = isDebug();
		     File file = new File(filePathName);
		    if(!file.exists())
		    	return;
		    if(file.length() < maxKB * 1024)
		    	return;
		    if(debug) System.out.println("adjustFileLength(): File Length limit "+maxKB+" KB reached.");
		    int idx = (-1);
		    int maxExts = 100;
		    String dirName;
		    dirName = file.getParent();
		    if(dirName == null) dirName = "."; // a bare file name lies in the working directory
		    if(debug) System.out.println("adjustFileLength(): File path is '"+dirName+"'");
		    String files[] = (new File(dirName)).list();
		    byte usedExts[] = new byte[maxExts + 1];
		    for(int i = 0; i < maxExts; i++)
		        usedExts[i] = 0;

		    // mark the numeric extensions already used by rotated files
		    if(files != null) {
		      String fname = file.getName();
		      String fnamePoint = fname + ".";
		      int len = fnamePoint.length();
		      // Only names of the form <fname>.<number> count; a non-numeric suffix such as "bak"
		      // yields 101 from string2Int and is ignored, as is any value outside 0 to 99.
		      for(int i = 0; i < files.length; i++) {
		        if(files[i].length() < len || !fnamePoint.equals(files[i].substring(0, len)))
		            continue;
		        int id = string2Int(files[i].substring(len), maxExts + 1);
		        if(id >= 0 && id < maxExts)
		            usedExts[id] = 1;
		      }

		    }
		    if(debug) {
		      System.out.println("adjustFileLength(): Exts:");
		      for(int i = 0; i < usedExts.length; i++) {
		        System.out.print(" " + usedExts[i]);

		      }

		      System.out.println("");
		    }
		    // first free extension following a used one
		    for(int i = 0; i < maxExts; i++) {
		      int im1 = (i + maxExts - 1) % maxExts;
		      if(usedExts[i] != 0 || usedExts[im1] == 0)
		          continue;
		      idx = i;
		      break;
		    }

		    if(debug) System.out.println("adjustFileLength(), idx="+idx+", num="+num+", max =" + maxKB + "KB");
		    if(idx >= 0) {
		      // Deletes from slot idx forward around the ring through ilast. Example: copies .0,
		      // .1, .2 and num 3 give idx 3 and ilast 0, so slots 3 to 99 and then .0 are cleared,
		      // leaving .1, .2 and the new .3. The counter stops the walk after 200 steps if ilast
		      // is never met.
		      int ilast = (idx + maxExts - num) % maxExts;
		      int cnt = 0;
		      String s;
		      int deleteIdx = idx;
		      do {
		        if(usedExts[deleteIdx] != 0) {
		          if(debug) System.out.println("adjustFileLength(ilast="+ilast+"): delete '"+filePathName+"."+deleteIdx+"'");
		          try {
		            s = filePathName + "." + deleteIdx;
		            (new File(s)).delete();
		          }catch(SecurityException ex) {
		            System.out.println("JavaCIMAdapter.adjustFileLength():"+
		                               " :ERROR in removing file:" + ex.getMessage());
		          }
		        }
		        if(deleteIdx == ilast)
		            break;
		        deleteIdx = (deleteIdx + 1) % maxExts;
		        cnt++;
		      } while(cnt < 2 * maxExts);
		      try {
		    	s = filePathName + "." + idx;
		        File fnew = new File(s);
		        if(fnew.exists())
		            fnew.delete();
		        // The current file takes slot idx, and any file left there is deleted first.
		        file.renameTo(fnew);
		      }catch(SecurityException ex) {
		        System.out.println("JavaCIMAdapter.adjustFileLength():"+
		                           " :ERROR in accessing file:" + ex.getMessage());
		      }
		    } else {
		      // With no free slot after a used one, the file becomes .0 and .99 is removed, so
		      // slot 99 is free for a later rotation.
		      try {
		    	String s0 = filePathName + "." + 0;
		        File fnew0 = new File(s0);
		        if(fnew0.exists())
		            fnew0.delete();
		        file.renameTo(fnew0);

		    	String s = filePathName + "." + (maxExts - 1);
		        File flast = new File(s);
		        if(flast.exists())
		            flast.delete();
		        
		      }catch(SecurityException ex) {
		        System.out.println("JavaCIMAdapter.adjustFileLength(): "+
		                           ":ERROR in removing file:" + ex.getMessage());
		      }
		    }
		  }
	  //records strings
	  public static String translateString2RecordString(String s, int maxLen, boolean modified[])
	  {
	     // Percent-escapes CR, LF, backslash, percent, double quote and any character whose low
	     // byte is below 32 as %XX, counting 3 per escape and 1 per other character. When maxLen
	     // is positive, output stops before the first item that would exceed it and modified[0] is
	     // set true but never reset. For "a\r\n" with maxLen 5, len goes 1, 4, then 7, so the
	     // result is "a%0D".
	     int len = 0;
	     StringBuffer sb = new StringBuffer();
	     for(int i = 0; i < s.length(); i++)
	     {
	       char c = s.charAt(i);
	       if(c == '\r')
	       {
	         len += 3;
	         if(maxLen > 0 && len > maxLen)
	           break;
	         sb.append("%0D");
	         continue;
	       }
	       if(c == '\n')
	       {
	         len += 3;
	         if(maxLen > 0 && len > maxLen)
	           break;
	         
	         sb.append("%0A");
	         continue;
	       }
	       if(c == '\\')
		       {
		         len += 3;
		         if(maxLen > 0 && len > maxLen)
		           break;
		         sb.append("%5C");
		         continue;
		       }
	       if(c == '%'){
		         len += 3;
		         if(maxLen > 0 && len > maxLen)
		           break;
		         sb.append("%25");
		         continue;
		}
		
		if(c == '"')
	       {
		         len += 3;
		         if(maxLen > 0 && len > maxLen)
		           break;
		         sb.append("%22");
		         continue;
	       }
	       if((c & 255) < 32)
	       {
	         len += 3;
	         if(maxLen > 0 && len > maxLen)
	           break;
	         // Pads to two hex digits, so a tab (9) becomes "%09".
	         String h = Integer.toHexString(c & 255);
	         if(h.length() == 1)
	           h = "0" + h;
	         sb.append("%" + h);
	         continue;
	       }
	       len++;
	       if(maxLen > 0 && len > maxLen)
	         break;
	       sb.append(c);
	     }
	
	     if(maxLen > 0 && len > maxLen)
	     {
	       if(modified != null)
	         modified[0] = true;
	     }
	     return sb.toString();
	   }
		//decodes a record string back to a plain string.
		public static String translateRecordString2String(String s){
			// Reverses the record encoding: each '%' consumes up to two following characters as
			// hex, so "a%0Db" gives "a\rb". Pairs that fail to parse, and a lone trailing '%', are
			// dropped along with the '%'.
			if(s == null)
	       return null;
	     int len = s.length();
	     String ret = "";
	     for(int i = 0; i < len; )
	     {
	       char c = s.charAt(i);
	       if(c == '%')
	       {
	         i++;
	         String hex = "";
	         if(i < len)
	         {
	           hex += s.charAt(i);
	           i++;
	         }
	         if(i < len)
	         {
	           hex += s.charAt(i);
	           i++;
	         }
	         int val = string2Int("0x" + hex, -1);
	         if(val >= 0)
	           ret += (char)val;
	       } else
	       {
	         ret += c;
	         i++;
	       }
	     }
	
	     return ret;
	   } 
	
	  /// comma separated data
	  public static String getCommaEntry(String arg, int num)
	  {
	    // Returns the zero-based num-th comma-separated field by skipping num commas, so ("x,y,z",
	    // 1) gives "y" and ("a,,c", 1) gives "". It returns null for a null arg, too few commas,
	    // or a field starting at the end of the string, as in ("a,b,", 2); num 0 or below gives
	    // the first field.
	    int idx = 0;
	    if(arg == null)
	      return null;
	    while(num > 0)
	    {
	      do
	      {
	        if(idx >= arg.length())
	          return null;
	        if(arg.charAt(idx) != ',')
	        {
	          idx++;
	          continue;
	        }
	        idx++;
	        break;
	      } while(true);
	      num--;
	    }
	    if(idx >= arg.length())
	      return null;
	    int idx2 = arg.indexOf(',', idx);
	    if(idx2 < 0)
	      return arg.substring(idx);
	    else
	      return arg.substring(idx, idx2);
	  }
	

	  /**
	   * Splits on commas into one int per field, each trimmed and parsed by string2Int with -1 for
	   * bad or empty fields: "1, 0x10,,x" gives {1, 16, -1, -1} and "" gives {-1}.
	   */
	  public static int[] string2IntArray(String s)
	  {
	    if(s == null)
	      return null;
	    int count = 0;
	    for(int i = 0; i < s.length(); i++)
	      if(s.charAt(i) == ',')
	        count++;

	    int ret[] = new int[count + 1];
	    int idx = -1;
	    count = 0;
	    do
	    {
	      int idx2 = s.indexOf(',', idx + 1);
	      String s2 = null;
	      if(idx2 < 0)
	        s2 = s.substring(idx + 1);
	      else
	        s2 = s.substring(idx + 1, idx2);
	      idx = idx2;
	      ret[count++] = string2Int(s2.trim(), -1);
	    } while(idx >= 0 && count < ret.length);
	    return ret;
	  }


	  /**
	   * Replaces every non-overlapping occurrence of orig2 from left to right, resuming after each
	   * match, so ("a.b.c", ".", "::") gives "a::b::c".
	   */
	  public static String stringReplace(String orig, String orig2, String replace2)
	  {
	    String s = "";
	    do
	    {
	      int i = orig.indexOf(orig2);
	      if(i < 0)
	        return s + orig;
	      s = s + orig.substring(0, i) + replace2;
	      orig = orig.substring(i + orig2.length());
	    } while(true);
	  }

}
