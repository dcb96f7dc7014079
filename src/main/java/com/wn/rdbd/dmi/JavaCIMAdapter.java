/*
 * Keeps inventory values and monitoring events for device services, writing the values as MIF
 * tables to the file named by cimInventoryDataOutputfile and appending one pipe-separated record
 * per event to cimMonitoringDataOutputfile. Each enabled adapter registers in the static
 * instanceFactory list. The first registered one starts the TCP server, the background writer and
 * the shared ProviewINVFileAdapter, and disposing the last one stops the server (unless it runs
 * permanently) and ends the writer. setInventoryEntry only changes memory; values reach the file
 * when the constructor or updateInventoryEntries writes them. When Utils.asyncOutputInterval is
 * above zero, updates are snapshotted or queued for the writer thread, which saves them once per
 * interval; otherwise each call writes on the calling thread.
 */
package com.wn.rdbd.dmi;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * JavaCIMAdapter is a class which reports some important attributes of the connected peripherals.<br/>
 * 
 * <p>
 * 
 * N.B. JavaCIMAdapter works only if the configuration parameter &quot;cimEnabled&quot; is set true. <br/>
 * 
 * <p>
 * The Function calls :
 * <ul>
 * <li> updateInventoryEntries()
 * <li> setInventoryEntry(fieldName, value)
 * <li> getInventoryEntry(fieldName)
 * <li> getInventoryDataScheme()
 * <li> addMonitoringEntry(int severity, int code, int detail, String text, String description)
 * <li> setConfigParameter (String name, String value)
 * <li> getConfigParameter (String name)
 * </ul>
 * 
 * <p>
 * The inventory values are written to the MIF file given by <code>cimInventoryDataOutputfile</code>.
 * 
 * <p>
 * The monitoring entries are appended to the file given by <code>cimMonitoringDataOutputfile</code>.
 * The parameters <code>cimMonitoringDataOutputfileNum</code> and <code>cimMonitoringDataOutputfileMaxSize</code>
 * limit the number and the size of the monitoring files.
 * 
 * <p>
 * Optionally a TCP server is started which receives the monitoring entries, and for each port
 * configured by <code>cimForwardTCPPort</code> an IP forwarder is started.
 */

public class JavaCIMAdapter implements IJavaCIMAdapter11 {

      public static final String SVN_REVISION = "$Revision:: 12608            $";

      public static final String SVN_DATE     = "$LastChangedDate:: 2013-08-19 14:26:27#$";

        /** the Version of this class */
    static final String getClassVersion() {
        return "1.7.13 - independant" + SVN_REVISION;
    }

          /** The class name */
    static final String getClassName() {		
        return "WNJavaPOS-JavaCIMAdapter";
    }


    /**
     * Error and warning text goes through Utils.eDebug whether or not debug output is on; Debug
     * below prints only when Utils.isDebug() is true, and prefixes the elapsed time from
     * getMilliSeconds().
     */
    static void eDebug(String s) {
        Utils.eDebug(s);
    }
    static void Debug(String s) {
        if (Utils.isDebug()) System.out.println("" + getMilliSeconds() + " msec:JavaCIMAdapter:" + s);
    }
    static boolean isDebug() {
    	return Utils.isDebug();
    }
    static boolean isErrorDebug() {
    	return Utils.isErrorDebug();
    }
    private static long mSecs = -1;
    /**
     * The first call stores the current time in mSecs. Each later call returns the milliseconds
     * elapsed since that call, so Debug lines carry times relative to the first debug output.
     */
    static long getMilliSeconds() {
        if (mSecs < 0){
            mSecs = System.currentTimeMillis();
            return mSecs;
        }
        return System.currentTimeMillis() - mSecs;        
    }


        /** RD-BD Inventory definitions */
    static clCIMGroupDefinitions[] CIMGroupDefinitions = null;
    
        /** a Vector to store all JavaCIMAdapter instances */
    static Vector instanceFactory = new Vector();

        /** ConfigParameter */
    ConfigParameter configParameter = null;

        /** forwardTCPIPPort object */
    static ForwardTCPIPPort[] forwardTCPIPPort = null;

    /**
     * Each of these three flags lets its message appear at most once per process: the host lookup
     * warning, the monitoring entry about a shortened inventory value, and the first file write
     * error.
     */
    private static boolean unknownHostExceptionDebugMessageWritten = false;
    private static boolean stringTooLongWarningWritten = false;
    private static boolean writeExceptionMessageWritten = false;
    
    /**
     * Cleared by the first constructor call and never set again in this class, so the TCP
     * forwarders are created once per process, even after every adapter has been disposed.
     */
    private static boolean isFirstCtor = true;
    
        /** A Thread for update asynchron the CIM LOGging and  File */
    static volatile boolean asyncThreadEnd = false;         
    /**
     * Set true by the writer thread just before each wait, and cleared by dispose() just before it
     * notifies. dispose() polls it to learn that the writer has finished the pass that its notify
     * started.
     */
    static volatile boolean asyncThreadBeforeWait = false;         
    static Thread asyncThread = null;
    /**
     * Set by the writer only after a wait that returns while asyncThreadEnd is already true;
     * dispose() loops on it when it shuts the writer down.
     */
    static volatile boolean asyncThreadEnded = false;

        /** accessed by this Thread */
    static  List asyncMonitoringElements = new ArrayList();
    /**
     * Raised by addMonitoringEntry and updateInventoryEntries, and cleared by the writer thread,
     * each under the same lock the setter used, so a change can't be lost between the writer
     * reading a flag and clearing it.
     */
    static volatile boolean asyncFlagMonitorChanged = false;
    static volatile boolean asyncFlagInventoryChanged = false;
    
    static List removeMonitoringList = new ArrayList();
    /**
     * Line separator for both output files. The constructor switches it to CR LF when the OS name
     * contains WINDOWS, and since the field is static, that switch applies to every adapter.
     */
    static String NL = "\n"; // new Line
    /**
     * Set by each constructor from InetAddress.getLocalHost(), whose toString gives the host name
     * and address joined by '/'. It keeps the text ?? if every lookup fails.
     */
    static String hostname = "??";
    /**
     * Shared writers for monitoring file output, used by the synchronous path in
     * addMonitoringEntry and by writeMonitoringFile. Each use reopens the file in append mode and
     * closes the writer in a finally block.
     */
    static BufferedWriter bfWriter = null;
    static Writer w = null;
    /**
     * Header text written at the start of every inventory file. Both writeInventoryFile variants
     * call toString on it, so it must be set before any inventory is written.
     */
    static StringBuffer mifHeader = null;

        /** accessed by the cim writer thread */
    private static String[][] asyncMifInstancesFieldValues=null;
    
        /** contains the inventory Fields which are not defined in the field Scheme */
    private Vector unknownInventoryFields = new Vector();
    
        /** ProviewINVFileAdapter instance */
    private static ProviewINVFileAdapter proviewINVFileAdapter = null;
   
    
        /* class variables */
    private int CIMGroupDefinitions_idx = -1;
    /**
     * Holds one slot per field of this group's DataScheme, in scheme order. A slot is null until
     * it is set. The whole array stays null when the constructor finds no definition for the
     * group.
     */
    private String[] cimFieldValues = null;
    /**
     * Group-specific flag handler created by the constructor. While it is null, setInventoryEntry,
     * getInventoryEntry, updateInventoryEntries and addMonitoringEntry return at once.
     */
    private UPOSBaseFlags uposDevCatParams = null;
    private String groupName = null;
    private String instanceName = null;
 
    
    /**
     * JavaCIMAdapter ctor. 
     * 
     * @param groupName      the name of the CIM Group the current UPOS instance belongs to (e.g.: "JavaPOS_POSPrinter").
     * @param instanceName   the name of the CIM Instance (e.g.: "WN_TP07_USB").
     */
    public JavaCIMAdapter(String groupName, String instanceName) {

        // The lookup runs for every adapter, so hostname reflects the most recent successful
        // lookup. A failure leaves the previous value in place and logs its warning only once.
        try {
           hostname = InetAddress.getLocalHost().toString();
        } catch(UnknownHostException e) {
            if (!unknownHostExceptionDebugMessageWritten) {
                eDebug(getClassName() + " WARNING: IP address of the host could not be determined by addMonitoringEntry()");
                unknownHostExceptionDebugMessageWritten = true;
            }
        }

        // A ConfigParameter is created for each adapter before any of ConfigParameter's static
        // settings are read below.
        configParameter = new ConfigParameter();
        if (isFirstCtor == true){
            isFirstCtor = false;
            // The positive entries of cimForwardTCPPort are counted first so the forwarder array
            // has no empty slots. For example, ports {5000, 0, 5002} give an array of two
            // forwarders, for 5000 and 5002. All of this runs even when CIM is disabled, because
            // the cimEnabled check comes later.
            int forwarderCount = 0;

 
                /* ForwardTCPIPPort objects are instantiated after reading the config parameters */
            for (int k=0; k < ConfigParameter.cimForwardTCPPort.length; k++) {
                if (ConfigParameter.cimForwardTCPPort[k] > 0) {
                	forwarderCount++;
                }
            }	
            forwardTCPIPPort = new ForwardTCPIPPort[forwarderCount]; 
            int index = 0;
            for (int m=0; m < ConfigParameter.cimForwardTCPPort.length; m++) {
                if (ConfigParameter.cimForwardTCPPort[m] > 0) {
                	forwardTCPIPPort[index++] = new ForwardTCPIPPort(ConfigParameter.cimForwardTCPPort[m]);
                	Debug(getClassName() + ": instantiating IP forwarder for Port " + forwardTCPIPPort[index-1].portNumber );
                }
            }
   
            // Listener threads start only after every forwarder has been built.
            for (int m=0; m < forwardTCPIPPort.length; m++) {
                forwardTCPIPPort[m].startListenerThread();
            }	
       } 

    
    	// The OS check uses the uppercase text WINDOWS, as Utils.getOSName returns it.
    	if (Utils.getOSName().indexOf("WINDOWS") >= 0) NL = "\r\n";
 		this.groupName = groupName;
		this.instanceName = instanceName;

		
		Debug(getClassName() + ": instantiating JavaCIMAdapter('" + groupName + "', '" + instanceName + "') called:" );

        // A disabled adapter keeps its names but is never registered, so it is absent from the
        // inventory file and from TCP answers, and its other public methods return early.
        if (ConfigParameter.cimEnabled == false) {
 			Debug(getClassName() + ": JavaCIMAdapter.ctor() (CIM disabled) returned" );
 			return;
        }
		
		instanceFactory.add(this);
		// A size of exactly one means this is the only live adapter. That is the case for the
		// first adapter ever, and also for the first one created after all earlier adapters were
		// disposed.
		if (instanceFactory.size() == 1) {
            /*
             * 1. Start TCP Server if necessary.
             */
            if (ConfigParameter.tcpServer != null) {
               // A server left over from an earlier set of adapters is stopped and rebuilt unless
               // it is meant to run permanently. A permanent server is kept as it is, and the
               // start below is skipped because tcpServer is not null.
               if (!ConfigParameter.tcpServerRunPermanently) {
               Debug(getClassName() + ": JavaCIMAdapter.ctor() stopping running TCP Server");
               ConfigParameter.tcpServer.stopServer();
               ConfigParameter.tcpServer = null;
               }
            }

            // The server gets this first adapter as its owner, and its flags are set before
            // startServer() so they apply from the first connection.
            if (ConfigParameter.tcpServerPortNumber > 0 && ConfigParameter.tcpServer == null) {
					Debug(getClassName() + ": JavaCIMAdapter.ctor() starting TCP Server for Port " + ConfigParameter.tcpServerPortNumber + 
						  ", localhostonly=" + ((ConfigParameter.tcpServerLocalhostOnly) ? "yes" : "no") );
					ConfigParameter.tcpServer = new TCPServer(this, ConfigParameter.tcpServerPortNumber);
					ConfigParameter.tcpServer.setFlagOnlyLocalHost(ConfigParameter.tcpServerLocalhostOnly);
					ConfigParameter.tcpServer.setFlagCommandGetFile(ConfigParameter.tcpServerCommandGetFile);
					ConfigParameter.tcpServer.setFlagSendMonitoringAsync(ConfigParameter.tcpServerMonitorAsync);
					ConfigParameter.tcpServer.startServer();
            } else {
        		Debug(getClassName() + ": JavaCIMAdapter.ctor() TCP Server not activated.");
            } 
            
            /*
             * 2. Start Backgroundthread for writing data files in asyncronous mode, if necessary.
             */
            if (Utils.asyncOutputInterval > 0 ) {
                // The writer runs backgroundThread() of the first adapter. That method works only
                // on static state, so it serves every registered adapter.
                class WriterThread extends Thread {
                	JavaCIMAdapter ja;
                	WriterThread(JavaCIMAdapter ja) {
                		this.ja = ja;
                	}
                    public void run() {
                        ja.backgroundThread();
                    }
                }
                // asyncThreadEnd is reset here because a previous shutdown left it true, and the
                // new writer would otherwise leave its loop at once.
                asyncThread = new WriterThread(this);
                asyncThreadEnd = false;
                asyncThread.start();
            }
            
        }
			 
  		// The first definition whose name equals groupName wins. CIMGroupDefinitions must already
  		// be filled before an enabled adapter is built, because this loop reads it without a null
  		// check.
  		for (int g=0; g < CIMGroupDefinitions.length; g++) {
   			if (CIMGroupDefinitions[g].name.equals(groupName)) {
 				CIMGroupDefinitions_idx = g;
 				break;
 			}
 		}
 		
     	if (CIMGroupDefinitions_idx >= 0) {
     		// The value array is sized from the group's scheme, so an index returned by
     		// getInventoryFieldEntryIndex is always a valid index into it.
     		cimFieldValues = new String[CIMGroupDefinitions[CIMGroupDefinitions_idx].d.length];
     		for (int f=0; f < cimFieldValues.length; f++) {
     			cimFieldValues[f] = null;
     		}

     		ConfigParameterMIFIN[] configParameters = CIMGroupDefinitions[CIMGroupDefinitions_idx].configParameters;
     		// The handler created here depends on the group, and later calls branch on its type,
     		// for example cash changer counters and printer entries.
     		uposDevCatParams = UPOSBaseFlags.createInstance(groupName, instanceName,
     				CIMGroupDefinitions[CIMGroupDefinitions_idx].d, configParameters, this);

     		/* Write predefined values */
     		setInventoryEntry("CONF_OPENNAME", instanceName);
     		setInventoryEntry("CONF_CATEGORY", groupName);
     		
     		// This write runs on the calling thread even in async mode, so the new instance
     		// appears in the inventory file at once. The file lists every registered adapter, not
     		// just this one.
     		writeInventoryFile();
     	} else {
     		// Without a definition, uposDevCatParams stays null, which makes this adapter ignore
     		// inventory and monitoring calls. It still stays in instanceFactory.
     		Debug("  ctor() fatal error: cannot find  CIM definition for Group " + groupName);
     		cimFieldValues = null;
     	}

        // The shared file adapter is created by the adapter that is alone in the list at this
        // point, which pairs with dispose(), where the last listed adapter disposes it.
        if (instanceFactory.size() == 1) {
            proviewINVFileAdapter = new ProviewINVFileAdapter(this);
        }     	
		Debug(getClassName() + ": JavaCIMAdapter.ctor() returned" );
    }
 
    /**
     * Deletes the specified instance of a JavaCIMAdapter Object. 
     * When the last instance is disposed, the TCP Server is stopped unless it runs permanently.
     */
    public void dispose() {

		Debug(getClassName() + ": dispose() called:" );

        if (ConfigParameter.cimEnabled == false) {
 			Debug(getClassName() + ": dispose() (CIM disabled) returned" );
 			return;
        }

  		// Queues or writes this adapter's final values first, while the adapter is still in
  		// instanceFactory, so they are part of the last inventory output.
  		updateInventoryEntries();

  		if (Utils.asyncOutputInterval > 0 ){
  			// In async mode, dispose() wakes the writer so it saves the snapshot just queued, then
  			// polls up to 20 times with 100 ms waits, about 2 seconds, for the writer to reach its
  			// next wait. After that it continues even if the pass has not finished.
  			int wdc = 20;
  			synchronized(asyncThread){
	  			asyncThreadBeforeWait = false;
	  			asyncThread.notify();
  			}
	  		while (asyncThreadBeforeWait == false) {
	  			if (wdc-- <= 0) break;
	  			Utils.Wait(100);
  			}
 		}

  		if (instanceFactory.size() == 1) {
        // The shared adapter is disposed while the last instance is still listed, so its final
        // write holds it; a later first constructor creates a new one.
        proviewINVFileAdapter.dispose();
      }

       // Removing the adapter also removes it from later inventory files and TCP answers.
       instanceFactory.remove(this);
  		Debug(getClassName() + ": dispose() tcpServer=" + ConfigParameter.tcpServer +", size is " + instanceFactory.size() +
      	", tcpServerRunPermanently=" + ConfigParameter.tcpServerRunPermanently );
      
  		// Shutdown runs only when no adapter is left. The forwarders created by the first
  		// constructor are not touched here.
  		if (instanceFactory.size() == 0) {
  			if (ConfigParameter.tcpServer != null) {
  				if (!ConfigParameter.tcpServerRunPermanently) {
  					Debug(getClassName() + ": dispose() calling tcpServer.stopServer()" );
              		ConfigParameter.tcpServer.stopServer();
  					ConfigParameter.tcpServer = null;
  				}
            }
  			
  			if (Utils.asyncOutputInterval > 0 ) {
		    	Debug(getClassName() + ": dispose() (wait async Thread for ending." );
  				// asyncThreadEnd makes the writer leave its loop after its current pass.
  				// asyncThreadEnded is cleared so that only a wait that ends after this point can
  				// report the end.
  				asyncThreadEnd = true;
  				asyncThreadEnded = false;
				// The writer can miss one notify that comes while it is still writing, so
				// dispose() notifies again on each 2 second join until the writer reports that it
				// ended, or its thread is gone.
				while (asyncThreadEnded == false && asyncThread.isAlive()) {
					synchronized(asyncThread) {
		 				asyncThread.notify();
					}
					try {
 						asyncThread.join(2000);
	  				} catch (java.lang.InterruptedException e) { }
  				}
  		    } 
  		}
		Debug(getClassName() + ": dispose() returned" );
    }

    /**
     * Listeners are kept per adapter and called by getCIMFieldValuesAsAnswerString just before
     * that adapter's values are read, so a listener can refresh them in time.
     */
    Vector vCIMInventoryBackCall = new Vector();
    
    public void addCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall) {
        vCIMInventoryBackCall.add(cimInventoryBackCall);
    }

    public void removeCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall) {
        vCIMInventoryBackCall.remove(cimInventoryBackCall);
    }
    /**
     * Each registered listener is called in order of registration with this adapter's own group
     * and instance names.
     */
    private void doCall_CIMInventorQueryOccurred(String groupName, String instanceName) {
    	for (int i=0 ; i < vCIMInventoryBackCall.size(); i++) {
    		CIMInventoryBackCall11 pi = (CIMInventoryBackCall11) vCIMInventoryBackCall.elementAt(i);
    		pi.CIMInventorQueryOccurred(this.groupName, this.instanceName);
    	}
    }

    /* Error Levels for addMonitoringEntry() */

    public static final int HINT = 1;
    /**
     * Severity levels for addMonitoringEntry, from 1 for a hint up to 5 for a fatal error. The
     * number is written as given into the monitoring record.
     */
    public static final int NOTICE = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final int FATALERROR = 5;


    /**
     * set a Configuration parameter.
     *
     * Method can be used to enable or disable some driver specific flags at runtime.
     * 
     * @param name  "enableBackwardCompatibility.V1.1" or "threshold.monitoring".
     *
     * @param value  the value of the parameter. 
     *                   "true", "on" or "1" switch the flag on, any other value switches it off.
     * @return   0 if the parameter was set, -1 if the given name is not a known parameter name.
	 */
    public int setConfigParameter(String name, String value) {

        // Both flags are static fields of UPOSCashChangerFlags, so a change here affects every
        // adapter in the process, not just this one.
        Debug(getClassName() + ": setConfigParameter (name='" + name + "', value='" + value + "') called:" );

        int rc = -1;
        
        if (name.equals("enableBackwardCompatibility.V1.1")) {
            // The value comparison is exact and case-sensitive. "on" or "1" switch a flag on, but
            // "TRUE" or "On" switch it off.
            if (value.equals("true") || value.equals("on") || value.equals("1")) {
                UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 = true;
            } else {
                UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 = false;
            }
            rc = 0;
        } else  
        if (name.equals("threshold.monitoring")) {
            if (value.equals("true") || value.equals("on") || value.equals("1")) {
                UPOSCashChangerFlags.confThresholdMonitoring = true;
            } else {
                UPOSCashChangerFlags.confThresholdMonitoring = false;
            }
            rc = 0;
        }
        
        Debug(getClassName() + ": setConfigParameter () -> " + rc);
        return rc;
    }

    /**
     * get a Configuration parameter.
     *
     * @param name  "enableBackwardCompatibility.V1.1", "threshold.monitoring" 
     *              or the name of a configuration parameter of the current CIM group.
     * 
     * @return String value.
	 */
    public String getConfigParameter(String name) {

        Debug(getClassName() + ": getConfigParameter (name='" + name + "') called:" );
        String value = "";
        
        // The two flags are reported as "true" or "false". Any other name is resolved per group,
        // as the comment below explains.
        if (name.equals("enableBackwardCompatibility.V1.1")) {
            value = ((UPOSCashChangerFlags.confEnableBackwardCompatibilityV12) ? "true" : "false");
        } else  
        if (name.equals("threshold.monitoring")) {
            value = ((UPOSCashChangerFlags.confThresholdMonitoring) ? "true" : "false");
        } else 
        { 
          	// Names other than the two flags are looked up in this group's parameters; an
          	// instance of an undefined group has none.
          	value = (CIMGroupDefinitions_idx < 0) ? null
          	      : ConfigParameterMIFIN.find(CIMGroupDefinitions[CIMGroupDefinitions_idx].configParameters, name);
        }
            
        Debug(getClassName() + ": getConfigParameter () -> '" + value + "'");
    	return value;
    }


    /**
     * Gets current value of the Inventory field
     * 
     * @param fieldName       identifies the Inventory variable.
     * 
     * @return Content of the Inventory field. null, if a illegal name is given. 
    */
  	public String getInventoryEntry(String fieldName) {
  	    
  		Debug(getClassName() + ": getInventoryEntry(fieldName=\'" + fieldName + "\') called:" );
 		if (ConfigParameter.cimEnabled == false) {
 			Debug(getClassName() + ": getInventoryEntry() (CIM disabled) returned..." );
 			return null;
 		}
      
       if (uposDevCatParams == null) {
 			Debug(getClassName() + ": setInventoryEntry() (no mifin file found) returned" );
 			return null;
 		}
        
   	    // The returned text is the stored record string, already cut to the field length by
   	    // setInventoryEntry. A field that was never set returns null, as does an unknown name.
   	    int k = getInventoryFieldEntryIndex(fieldName);
    	if (k < 0) {
    		eDebug(getClassName() + ".[" + groupName + "]  WARNING: getInventoryEntry() field '" + fieldName + "' not defined in CIM!!");
    		return null;
     	}
  	    	
   		return cimFieldValues[k];
   	
  	} 

    /**
     * Sets new value of the Inventory field
     * 
	 * @param fieldName         name of the inventory field (e.g. 'CONF_DESCRIPTION' (all uppercase) or 'STAT_C_FIRED_DOTS'
	 * 
	 *             Other possible entries are e.g.:
	 *             CONF_OPENNAME, CONF_SERVICECLASS, CONF_CONNECTION, CONF_DESCRIPTION, CONF_DRIVER_DESCRIPTION, CONF_DRIVER_VERSION,
	 *             DEVICE_SERIAL_NUMBER
     * 
     * @param newValue       the new value. (N.B. Strings longer than the length defined for the field will be cut.)
     *
     */
  	public void setInventoryEntry(String fieldName, String newValue) {
  	    
  		// Stays 1 unless a STAT_C_CASHCOUNTER<digit> name arrives while backward compatibility is
  		// off. A value of 0 then skips the counter handling at the end of this method.
  		int returnUPOSCashchangerV12Entry = 1;
  		String originalFieldName = fieldName;
  		
  		Debug(getClassName() + ": setInventoryEntry(fieldName=\'" + fieldName + "\', value=\'" + newValue + "\') called:" );
  		// A null value is stored as an empty record, so clearing a field still marks it as set for
  		// the same-value check below.
  		if (newValue == null) newValue = "";

  		if (ConfigParameter.cimEnabled == false) {
 			Debug(getClassName() + ": setInventoryEntry() (CIM disabled) returned..." );
 			return;
  		}

  		if (uposDevCatParams == null) {
 			Debug(getClassName() + ": setInventoryEntry() (no mifin file found) returned" );
 			return;
 		}

  		// The name rewrite applies only to cash changer groups. A STAT_C_CASHCOUNTER name that is
  		// not followed by a digit is passed on unchanged.
  		if (uposDevCatParams instanceof UPOSCashChangerFlags) {
  			String stPrefix = "STAT_C_CASHCOUNTER";
   			if (fieldName.startsWith(stPrefix)) {
   				int idxn = stPrefix.length();
   				if (fieldName.charAt(idxn) > '9' || fieldName.charAt(idxn) < '0' ) {
   					;
   				} else {
    				// With compatibility on, STAT_C_CASHCOUNTER5 becomes CASHCOUNTER_5_VALUE:
    				// substring(7, 18) drops the seven characters of STAT_C_ and keeps
    				// CASHCOUNTER, then an underscore, the digits and _VALUE are added. With
    				// compatibility off, the name is looked up as given.
    				if (UPOSCashChangerFlags.confEnableBackwardCompatibilityV12) {
   						
  	      				// STAT_C_CASHCOUNTER<n...> -> CASHCOUNTER_<n...>_VALUE
   	      				fieldName = fieldName.substring(7, idxn) + "_" + fieldName.substring(idxn) + "_VALUE";
   	   	  				eDebug(getClassName() + ".[" + groupName + "]   WARNING : field name '" + originalFieldName +
   	   	  					"' converted to '" + fieldName + "' for compatibility reasons");
					} else {
						returnUPOSCashchangerV12Entry = 0;
					}
				}
   			}
  		}
  		
  		// Unknown names are reported once per adapter, because unknownInventoryFields remembers
  		// them, and are then ignored.
  		int k = getInventoryFieldEntryIndex(fieldName);
    	if (k < 0) {
    		if (!unknownInventoryFields.contains(fieldName)) {
				eDebug(getClassName() + ".[" + groupName + "]  WARNING: setInventoryEntry() field '" + fieldName + "' not defined in CIM!!");
				unknownInventoryFields.add(fieldName);
  			}
   			return;
    	}

    	/* Translate the value into a record string of the field length */
  		boolean[] isTruncated = { false };
     	JavaCIMAdapter.DataScheme[] dataSchemes = CIMGroupDefinitions[CIMGroupDefinitions_idx].d;
    	String storedValue = cimFieldValues[k];
 	  	// The value is converted by Utils.translateString2RecordString to fit the field's scheme
 	  	// length; isTruncated[0] is set when text had to be dropped.
 	  	newValue = Utils.translateString2RecordString(newValue, dataSchemes[k].getLength(), isTruncated );

 	    // the same value may be sent several times: show a message if debug is on and return

 	    if (storedValue != null) {
 	    	// The comparison uses the converted value, so a repeat of the same text returns here,
 	    	// before the truncation warning and before any counter update.
 	    	if (storedValue.compareTo(newValue) ==  0) {
 	    		if (isDebug()) {
 	    			Debug(getClassName() + ": setInventoryEntry() called with the same value as what was previously stored: setInventoryEntry() returned..." );
 	    		}
 	    		return;
 	    	}
 	    }
   		
  		// Only the first shortened value in the process produces a WARNING monitoring entry. That
  		// entry goes through addMonitoringEntry, so it reaches the log file and the TCP server
  		// like any other entry.
  		if (stringTooLongWarningWritten == false) {
    	    if (isTruncated[0] ) {
    	    	stringTooLongWarningWritten = true;
    	    	addMonitoringEntry(WARNING, 0,0, "CIM Adapter received too long inventory-entry for fieldname " + fieldName + ". String was shortened.", "");
    	    }
    	}
    
   		// The value is stored before the counter handling, which may clear it again or hand it to
   		// the counter object.
   		cimFieldValues[k] = newValue;

   		if (returnUPOSCashchangerV12Entry  > 0) {
   		
   			if (uposDevCatParams instanceof UPOSCashChangerFlags) {
    			UPOSCashChangerFlags cc = (UPOSCashChangerFlags) uposDevCatParams;
   				String stPrefix = "CASHCOUNTER_";
   				if (fieldName.startsWith(stPrefix)) {
   					int idxn = stPrefix.length();
   					int idxs = idxn;
   					// The digits after CASHCOUNTER_ are scanned up to the first non-digit. For
   					// CASHCOUNTER_12_TYPE, idxs is 12, the scan stops at 14, the counter index is
   					// 12 and the remaining text is _TYPE.
   					while (idxn < fieldName.length()) {
   						char c = fieldName.charAt(idxn);
   						if (c < '0' || c > '9') break;
   						idxn++;
   					}
   					int cashcounterIndex = -1;
   					if (idxn >= 0 ) cashcounterIndex  = Utils.string2Int(fieldName.substring(idxs, idxn), -1);
   					// Counter indexes start at 1 in field names and at 0 in setCounterValue, hence
   					// the cashcounterIndex-1 below. A parsed value of zero or less leaves the
   					// field as a plain stored value.
   					if (cashcounterIndex > 0 ) {

   					    boolean doUpdate = true;
   					    // For a counter field, the slot is cleared and the value goes to the
   					    // counter object. updateCIMFields then rebuilds the field values from that
   					    // counter.
   					    cimFieldValues[k] = null;
   					    String vStr = fieldName.substring(idxn);
  	      				if (vStr.equals("_VALUE")) {
   	      					cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_VALUE, newValue, true);
   	      				} else 
	   					if (vStr.equals("_TYPE")) {
  	      					cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_TYPE, newValue, true);
   	      				} else 
   	      				if (vStr.equals("_DENOM")) {
   	   	      				cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_DENOM, newValue, true);
   	   	      			} else 
   	      				if (vStr.equals("_CURRENCY")) {
   	      					cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_CURRENCY, newValue, true);
   	      				} else 
   	      				if (vStr.equals("_THRESHOLDS")) {
   	      					cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_THRESHOLDS, newValue, true);
   	      				} else 
   	      				if (vStr.equals("_STATE")) {
  	      					cc.setCounterValue(cashcounterIndex-1, Counter.FIELD_STATE, newValue, true);
   	      				} else {
							// An unknown suffix such as _NAME keeps the value as a plain field,
							// and no counter update takes place.
							doUpdate = false;
							cimFieldValues[k] = newValue;
						}
   	      				
   					    if (doUpdate) {
   							cc.updateCIMFields(cimFieldValues, cashcounterIndex);
   					    }

 					}
    			}
    		
   			}
     	

   		}
  		Debug(getClassName() + ": setInventoryEntry() returned..." );
  	} 

 	/**
 	 * The lookup is a linear search through this group's scheme, in the same order as
 	 * cimFieldValues. It returns -1 for a name that is not defined, and also for an adapter
 	 * without a group definition.
 	 */
 	int getInventoryFieldEntryIndex(String fieldName) {
    	if (cimFieldValues == null) {
    		eDebug(getClassName() + ".[" + groupName + "]   ERROR: getInventoryFieldEntryIndex() cimFieldValues not reserved!!");
    		return -1;
    	}
    	if (CIMGroupDefinitions_idx < 0) {
    		eDebug(getClassName() + ".[" + groupName + "]  ERROR: getInventoryFieldEntryIndex() CIMGroupDefinitions_idx not defined?!");
    		return -1;
    	}
    	
		DataScheme[] s0 = CIMGroupDefinitions[CIMGroupDefinitions_idx].d;
		for (int t=0; t < cimFieldValues.length; t++) {
			if (s0[t].getName().equals(fieldName)) {
				return t;
			}
		}
		return -1;
	}	

 	/** returns a copy of the current inventory field values */
	String[] getCIMFieldValuesAsArray() {
		// The copy is one level deep: the array is new, and the String values it contains are
		// shared, which is harmless because strings cannot change.
		String[] values = new String[cimFieldValues.length];
		System.arraycopy(cimFieldValues, 0, values, 0, values.length);
		return values;
	}

	/**
	 * This function writes and sends all available Inventory Infos to the CIM. This method has to be called
	 * before the JavaPOS or JXFS-UPOS instance will be destroyed.
	 */
	public void updateInventoryEntries(){
  		Debug(getClassName() + ": updateInventoryEntries() called:" );

 		if (ConfigParameter.cimEnabled == false) {
 			Debug(getClassName() + ": updateInventoryEntries() (CIM disabled) returned..." );
 			return;
 		}
       if (uposDevCatParams == null) {
  			Debug(getClassName() + ": updateInventoryEntries() (no mifin file found) returned" );
 			return;
  		}
       
       
       	// An empty file name turns inventory writing off, but validation and logging still run.
       	if (ConfigParameter.cimInventoryDataOutputfile.length() == 0) {
			Debug(getClassName() + "  updateInventoryEntries() - writing is disabled (no MIF filename specified)");
       	} else {
            if (Utils.asyncOutputInterval > 0) {
                // The snapshot is built under the same lock the writer uses to take it. Each call
                // builds a new outer array and new rows, so a row the writer is already writing is
                // never changed by a later call.
                synchronized(ConfigParameter.cimInventoryDataOutputfile) {
                	asyncFlagInventoryChanged = true;
                    int size = instanceFactory.size();
                     // There is one row per registered adapter, in instanceFactory order. Each row
                     // holds the group name at index 0 and the field values after it. A row stays
                     // null when its adapter has no values, and the writer skips null rows.
                     asyncMifInstancesFieldValues = new String[size][];
                	for (int k=0; k < size; k++) {
                		JavaCIMAdapter sc = (JavaCIMAdapter) instanceFactory.elementAt(k);
                   		if (sc.cimFieldValues != null) {
                            int l = sc.cimFieldValues.length;
                            if (l >= 1) {
                            	asyncMifInstancesFieldValues[k] = new String[l + 1];	// first element used for groupName
                            	asyncMifInstancesFieldValues[k][0] = sc.getGroupName();
                       			System.arraycopy(sc.cimFieldValues, 0, asyncMifInstancesFieldValues[k], 1, l);
                            }	
                   		}
                	}
                }	
          } else {
			// In synchronous mode, the whole file is rewritten on the calling thread, unless
			// Utils.isDummy suppresses file output.
			if (Utils.isDummy == false) writeInventoryFile();
          }
       }	
 		Debug(getClassName() + ": updateInventoryEntries() returned" );
	}
	

	/**  
     * This function is used to store Monitoring data from the driver to the Inventory Server. The monitoring entries are written to a log
     * file to be read by external monitoring systems, this depends on the configuration setting for "cimMonitoringDataOutputfile"
     * 
     * @param severity           error level 1=hint, 2=notice, 3=warning, 4=error, 5=fatal error
     * @param code               code to specify the error details
     * @param detail             optional : less important code to specify the error details
     * @param text               message or information text
     * @param description        optional description about error or last call
     * 
    */
    
	public void addMonitoringEntry (int severity, int code, int detail, String text, String description) {

		// Each record has the form day.month.year
		// hour:minute:second.millis|severity|host|group|instance|code|detail|text|description plus
		// NL. For example, an ERROR with code 108 gives
		// ...|4|<host>|<group>|<instance>|108|0|<text>|.
		StringBuffer codeBuilder = new StringBuffer();
		String sep = "|";
	
		boolean isHandled =  false;
		Debug(getClassName() + ": addMonitoringEntry(severity=" + severity + ", monitoringCode="
				+ code + ", monitoringCodeExtended=" + detail + ",...) called");

		if (ConfigParameter.cimEnabled == false) {
			Debug(getClassName() + ": addMonitoringEntry() (CIM disabled) returned");
			return;
		}
		if (uposDevCatParams == null) {
			Debug(getClassName() + ": addMonitoringEntry() (no mifin file found) returned");
			return;
		}

		// first treat common entries (action codes)
		 isHandled = uposDevCatParams.handleCommonMonitoringEntries(severity, code, detail);
		// When the common handler recognises the code, the shared inventory fields are refreshed
		// from the handler. The flag also changes what is sent to the TCP server below.
		if (isHandled) {
			uposDevCatParams.updateCommonCIMFields(cimFieldValues);
		}

		// An empty log name stops only the file output. The record is still built, because the TCP
		// server may need it.
		if (ConfigParameter.cimMonitoringDataOutputfile.length() == 0) {
			Debug(getClassName() + "  addMonitoringEntry() - writing is disabled (no LOG filename specified)");
		}

		// then (optionally) treat device specific entries
		if (uposDevCatParams  instanceof UPOSPOSPrinterFlags) {
			UPOSPOSPrinterFlags pp = (UPOSPOSPrinterFlags) uposDevCatParams;
			// Printer groups get a second chance to handle the same entry and update their own
			// fields. This runs in addition to the common handling, not instead of it.
			if (pp.handlePOSPrinterMonitoringEntries(severity, code, detail)) {
				pp.updateCIMFields(cimFieldValues);
			}
 		}

		
		String dateStr= getDateString();
 		if (text == null) text = "";
 		if (description == null) description = "";
 		// p holds the same nine record fields as separate strings, in the form the TCP server
 		// accepts.
 		String p[] = new String[9];
 		
 		p[0] = dateStr;
 		codeBuilder.append(dateStr).append("."); 
		// Milliseconds are padded to three digits: a remainder of 5 gives "0005", and the last
		// three characters, "005", are kept.
		String sms = "000" + System.currentTimeMillis() % 1000;
		sms = sms.substring(sms.length()-3);
 		codeBuilder.append(sms); 
		p[0] = p[0] + "." + sms;
 		codeBuilder.append(sep);

 		codeBuilder.append(p[1] = ("" + severity));
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[2] = hostname);
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[3] = groupName);
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[4] = instanceName);
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[5] = ("" + code));
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[6] = ("" + detail));
 		codeBuilder.append(sep); 
 		// Text and description go through the same record conversion as inventory values, with -1
 		// given as the length.
 		codeBuilder.append(p[7] = Utils.translateString2RecordString(text, -1, null));
 		codeBuilder.append(sep); 
 		codeBuilder.append(p[8] = Utils.translateString2RecordString(description, -1, null));
		codeBuilder.append(NL); 

 			
		if (ConfigParameter.cimMonitoringDataOutputfile.length() > 0) {
 			if (Utils.isDummy == false) {
 				
 	            if (Utils.asyncOutputInterval > 0) {
 	                // In async mode, the record is only queued, and the writer appends the whole
 	                // queue in one write on its next pass.
 	                synchronized(asyncMonitoringElements) {
		  				asyncMonitoringElements.add( codeBuilder);
		  				asyncFlagMonitorChanged = true;
                    }	
                } else {
                    synchronized(ConfigParameter.cimMonitoringDataOutputfile) {
 						try {
		  					// adjustFileLength is called before each append, with the configured
		  					// maximum size and file count, to keep the monitoring files within
		  					// those limits. The file is opened in append mode and closed again for
		  					// every entry.
		  					Utils.adjustFileLength(ConfigParameter.cimMonitoringDataOutputfile, 
		  						ConfigParameter.cimMonitoringDataOutputfileMaxSize, ConfigParameter.cimMonitoringDataOutputfileNum);
 		  					w = new FileWriter(ConfigParameter.cimMonitoringDataOutputfile, true);
  		  					bfWriter = new BufferedWriter(w);
  		  					bfWriter.write(codeBuilder.toString());
  		  				} catch (IOException e) {
  		  					if (writeExceptionMessageWritten == false) {
									writeExceptionMessageWritten = true;
									eDebug(getClassName() + "  addMonitoringEntry() ERROR: " + e.getMessage() );
  		  					}
							Debug("  addMonitoringEntry() ERROR: " + e.getMessage());
  		  					
  						}
  						finally {
  							try {
  								if (bfWriter != null) bfWriter.close();
  						    } catch (Exception e) {
  								Debug("  addMonitoringEntry() ERROR: " + e.getMessage());
  						    }
  						}
                   }
  		  		
                }
  		  			
 		  	}
 		}

  		// Each entry is sent to the server once. When the common handler took it, fields 5 and 6
  		// are replaced by the text uposState and the handler's current uposState, so the server
  		// receives the state instead of the raw code and detail.
  		if (ConfigParameter.tcpServer != null) {
  		        boolean sendToServer = true;
  			if (isHandled) {
  				p[5] = "uposState";
  				p[6] = uposDevCatParams.uposState;
  				ConfigParameter.tcpServer.addMonitoringEntry(p);
 				sendToServer = false;
  			}
  			
  			if (sendToServer) {
  		        ConfigParameter.tcpServer.addMonitoringEntry(p);
            }
		}
  		
  		Debug(getClassName() + ": addMonitoringEntry() returned");

	}

    public String getGroupName() {
        return this.groupName;
    }

    public String getInstanceName() {
        return this.instanceName;
    }
  		
    /**
     * Reports the global cimEnabled setting, which is the same for every adapter.
     */
    public boolean getEnabled() {
    	return ConfigParameter.cimEnabled;
    }
 
  	/**  Returns field names and type information of the device type.
  	 * 
     * @return  Array of Data definition's. 
     *          If the service doesnt support the Inventory function this method returns null as value.
    */
 	public DataScheme[] getInventoryDataScheme() {
  		// An adapter whose group was not found returns null here, even though the group's scheme
  		// may exist under another name.
  		Debug(getClassName() + ": getInventoryDataScheme() called:" );
 		
 		if (CIMGroupDefinitions_idx < 0) {
	   		Debug(getClassName() + ": getInventoryDataScheme() returned null" );
	   		return null;
 		}
 		DataScheme[] s0 = CIMGroupDefinitions[CIMGroupDefinitions_idx].d;
 		if (s0 == null) {
 			return null;
 		}
 		// Returns copies, so callers can change the result without touching the shared
 		// definitions.
 		DataScheme[] s = new DataScheme[s0.length];
 		for (int k=0; k < s0.length; k++) {
 			s[k] = new DataScheme(s0[k].name, s0[k].length, s0[k].description);
 			// The copy constructor receives the plain name, which contains no '=', so it sets
 			// nameService to that name. The original service name is restored here.
 			s[k].nameService = s0[k].nameService;
 		}
  		
   		Debug(getClassName() + ": getInventoryDataScheme() returned " + s.length + " entries" );
	   	return s;
 	}
 	
 	/**
 	 * DataScheme class contains all these properties of one inventory field that are defined in the mif-file.
 	 */
 	public static class DataScheme {
 		/**
 		 * name of the inventory field
 		 */
 		protected String name;
		/**
		 * The service-side name is the text before '=' in the defined name, or the whole defined
		 * name when there is no '='.
		 */
		protected String nameService;
 		/** description of the inventory field
 		 *	
 		 */ 
 		protected String description; 
 		/**
 		 * The maximum record length of the field. setInventoryEntry cuts values to this length,
 		 * and answer strings report it as maxlength.
 		 */
 		protected int length; 
 		
 		/** creates a new object of DataScheme and fill its properties with given data
 		 * @param nam       data for name property; a text "service = name" sets both names
 		 * @param len       data for length property
 		 * @param des       data for description property
 		 */
 		protected DataScheme(String nam, int len, String des) {
 		    this.name = nam;
 		    this.nameService = nam;
 			this.length = len;
			this.description = des;

  			// A defined name such as "svc = CONF_DESCRIPTION" gives name CONF_DESCRIPTION and
  			// nameService svc, both trimmed. An '=' at index 0 is not treated as a separator, so
  			// such a text stays whole in both fields.
  			int i = nam.indexOf("=");
  			if (i > 0) {
  				name = nam.substring(i+1).trim(); 
  			    nameService = nameService.substring(0, i).trim();
            }

 		}
 		/**
 		 * returns name of the inventory field
 		 * @return  contains name of the property
 		 */
		public String getName() {
			return name;
		}
 		/**
 		 * returns the service name of the inventory field
 		 * @return  the part before "=" of the defined name, or the whole name
 		 */
		public String getNameService() {
			return nameService;
		}
		/**
 		 * gives the length of the Inventory field
 		 * @return  length
 		 */
		public int getLength() {
			return length;
		}
		/**
 		 * returns description
 		 * @return  contains description of the property
 		 */
 		public String getDescription() {
			return description;
		}
 		
		/**
 		 * Returns a string representation of the DataScheme
 		 * @return      String containing name and content of the properties
 		 */
 		public String toString() {
			return "DataScheme:{name=\"" + name + "\", STRING(" + length + "), DESCRIPTION='" + description +"'" ;	
		}
 	}
 	

 	
 	
 	/**
 	 * clCIMGroupDefinitions
 	 */
  	static class clCIMGroupDefinitions	{
		/**
		 * keyName, proviewName and inputFilename are stored for other code; this class reads only
		 * name (to match adapters), className (written as the table CLASS) and proviewName (the
		 * prefix of answer strings). proviewName is not set by this constructor.
		 */
		String keyName;
		String name;
		String proviewName;
		String className;
	    String inputFilename;
	    
	     /**
	      * d and configParameters stay null until filled elsewhere. The constructor and
	      * getInventoryFieldEntryIndex read d without a null check.
	      */
	     JavaCIMAdapter.DataScheme[] d = null;
    	ConfigParameterMIFIN[] configParameters = null;
	    public clCIMGroupDefinitions(String groupName, String className, String keyName, String fileName) {
	    	this.name = groupName;
	    	this.className = className;
	    	this.keyName = keyName;
	    	this.inputFilename = fileName;
	    }	    
	    
	    String getName() {
	    	return name;
	    }
	    String getClassName() {
	    	return className;
	    }
	    String getKeyName() {
	    	return keyName;
	    }
	    String getInputFilename() {
	    	return inputFilename;
	    }
	    
		public String toString() {
				return "clCIMGroupDefinitions{ name='" + name + "', className='" + className + "#, " + 
					"key='" + keyName + "', fname='" + inputFilename + "'}";	
		}
  	}
  	  	
    
    
    /**
     * A console test driver: the first argument chooses test1 to test5, and without an argument
     * the program prints its usage and exits with status 1.
     */
    public static void main(String[] args) {
    	
    	// The error codes are offsets from 100: the scanner uses 112 and the printer uses 108.
    	int baseCode = 100;
    	int scannerErrorCode = baseCode + 12;
    	int printerErrorCode = baseCode + 8;
    	int printerOnline = 2001;
    	int printerOffline = 2003;
    	
    	
    	if (args.length < 1) {
    		System.out.println(getClassName() +  ": TESTMAIN : \n\t call java <name> arg1 arg2 ....");
			System.out.println("\t with arg1 =:");
			System.out.println("\t test1 - to just read the propertyfile, and add some entries and wrte a MIF file...");
			System.out.println("\t test3 - to just create an output MIFFile javaposjxfs.mif...");
			System.out.println("\t test4 - to just create output into CIM Log file ");
			System.out.println("\t test5 <num> - to just create many output into CIM Log file (num= number of loops) ");
			System.exit(1);
			
      	}
    	
    	
    	/* test method */
    	if (args[0].equals("test1")){
    		
    		boolean isTest1 = true;
    	   	String CLASS_NAME = getClassName() + "TESTMAIN:";
		  	System.out.println(CLASS_NAME + "  1. Instanciation CIM Adapter");
		  	JavaCIMAdapter cia = new JavaCIMAdapter("JavaPOS_POSPrinter", "WN_TP07_USB");
		  	System.out.println(CLASS_NAME + "  2. getting Data Scheme..." + cia.getGroupName());
		  	DataScheme[] s = cia.getInventoryDataScheme();
	    	   System.out.println(CLASS_NAME + "      Data Scheme length is " + ((s != null) ? (s.length + "") : "<null>"));
		  	if (s != null) {
		  		for (int k=0; k < s.length; k++) {
			  		System.out.println("[" +k  +"]: '" + s[k].getName() + ", STRING(" + s[k].getLength() + "), DESCRIPTION=\"" + s[k].getDescription() + "\"; ");
		  		}
		  		if (isTest1) {
		  			System.out.println(CLASS_NAME + "      MODIFYING DATA SCHEME");
		  			// Renaming the returned scheme and reading it again shows that
		  			// getInventoryDataScheme returns copies: the second listing still shows the
		  			// original first name.
		  			s[0].name = "OTTO";
		  		}
		  		for (int k=0; k < 5; k++) {
			  		System.out.println("[" +k  +"]: '" + s[k].getName() + ", STRING(" + s[k].getLength() + "), DESCRIPTION=\"" + s[k].getDescription() + "\"; ");
		  		}
		  	}
		  	
		  	
		  	if (isTest1) {
		  		System.out.println("READ AGAIN the DATA SCHEME"); 
		  		s = cia.getInventoryDataScheme();
		  		if (s != null) {
		  		   System.out.println(CLASS_NAME + "      Data Scheme length is " + s.length);
			  		for (int k=0; k < s.length; k++) {
				  		System.out.println("[" +k  +"]: '" + s[k].getName() + ", STRING(" + s[k].getLength() + "), DESCRIPTION=\"" + s[k].getDescription() + "\"; ");
			  		}
			  	}
		  	}
    	}
    	    	
     	
    	if (args[0].equals("test2")){ 	
	    	String CLASS_NAME = getClassName() + "TESTMAIN:";
			System.out.println(CLASS_NAME + "  1. Instanciation CIM Adapter");
		  	JavaCIMAdapter cia = new JavaCIMAdapter("JavaPOS_POSPrinter", "WN_TP07_USB");
	  	   	System.out.println(CLASS_NAME + "  2. updateInventoryEntries() ..." + cia.getGroupName());
	  	   	cia.updateInventoryEntries();
	  	}
    
    	// Four adapters in three groups are filled, then a single update writes all of them,
    	// because the inventory writers cover every registered adapter.
    	if (args[0].equals("test3")){ 	
	    	String CLASS_NAME = getClassName() + "TESTMAIN:";
			System.out.println(CLASS_NAME + "  1. Instanciation CIM Adapter");
		  	JavaCIMAdapter cia1 = new JavaCIMAdapter("JavaPOS_POSPrinter", "WN_TP07_USB");
		  	JavaCIMAdapter cia2 = new JavaCIMAdapter("JavaPOS_Scanner", "WN_ELxx_COM");
		  	JavaCIMAdapter cia3 = new JavaCIMAdapter("JavaPOS_Scanner", "WN_SCANNER_USB");
		  	JavaCIMAdapter cia4 = new JavaCIMAdapter("JXFS_ATM", "WN_ATM_CMD4");
		  	
		    cia1.setInventoryEntry("CONF_DESCRIPTION", " TP07 USB Banking Printer");
		    cia1.setInventoryEntry("CONF_SERVICECLASS","com.wn.retail.jpos17.WNPOSPrinterTP07");
		    cia1.setInventoryEntry("CONF_DRIVER_VERSION","1007010");
		    cia1.setInventoryEntry("CONF_DRIVER_DESCRIPTION","JavapPOS TP07 Device Service");
		    cia1.setInventoryEntry("CONF_CONNECTION","USB:0x0AA7:0x4307");
			cia1.setInventoryEntry("DEVICE_FIRMWARE_DATE","2004-11-10");
			cia1.setInventoryEntry("DEVICE_FIRMWARE_VERSION","1.00");
		    cia1.setInventoryEntry("DEVICE_SERIAL_NUMBER","SER:0123456789");
		    
		    cia1.setInventoryEntry("STAT_C_FIRED_DOTS","1000001");
		    cia1.setInventoryEntry("STAT_C_CARRIER_MOVE","2");
		    cia1.setInventoryEntry("STAT_C_PRESENTER_OP","523");

		    
		    cia2.setInventoryEntry("CONF_DESCRIPTION","EL xx Nixdorf Mode A Scanner");
		    cia2.setInventoryEntry("CONF_DRIVER_VERSION","1007014");
		    cia2.setInventoryEntry("CONF_SERVICECLASS","com.wn.retail.jpos17.WNScanner");
		    cia2.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "JavaPOS Device Service for serial Scanners");
		    cia2.setInventoryEntry("CONF_CONNECTION","RS232:COM1,9600,8,1O,R,setRTS");

		    cia3.setInventoryEntry("CONF_DESCRIPTION","LS 4007 at USB, Hand-Held Scanner");
		    cia3.setInventoryEntry("CONF_DRIVER_VERSION","1007014");
		    cia3.setInventoryEntry("CONF_SERVICECLASS","com.wn.retail.jpos17.WNScannerUSB");
		    cia3.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "JavaPOS Device Service for USB HID Scanners");
		    cia3.setInventoryEntry("CONF_CONNECTION","USB:0x04b3:0x4902");
			cia3.setInventoryEntry("DEVICE_FIRMWARE_DATE","2003-01-01");
			cia3.setInventoryEntry("DEVICE_SERIAL_NUMBER","SER:0123456789");

			cia4.setInventoryEntry("CONF_DESCRIPTION","Automatic Teller Machine CMD4");
		    cia4.setInventoryEntry("CONF_DRIVER_VERSION","1007014");
		    cia4.setInventoryEntry("CONF_SERVICECLASS","com.wincornixdorf.jbos.cdr.cngpure.CMD4ATM");
		    cia4.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "JXFS Device Driver for CMD4 device ");
		    cia4.setInventoryEntry("CONF_CONNECTION","USB:0x04b3:0x4902");
			cia4.setInventoryEntry("DEVICE_FIRMWARE_DATE","2000-12-24");
			cia4.setInventoryEntry("DEVICE_FIRMWARE_VERSION","V1.00");
			cia4.setInventoryEntry("STAT_C_REJECT","1024");
			cia4.setInventoryEntry("STAT_C_CASHOUT1","21");
		
	  	   	System.out.println(CLASS_NAME + "  2. updateInventoryEntries() ..." + cia1.getGroupName());
	  	   	cia1.updateInventoryEntries();


	  	}
    	
    	/* test method */
    	if (args[0].equals("test4")){ 	
 	    	// The waits between entries give different timestamps. In async mode they also let the
 	    	// writer flush between entries.
 	    	String CLASS_NAME = getClassName() + "TESTMAIN:";
			System.out.println(CLASS_NAME + "  1. Instanciation CIM Adapter for writing Monitoring Data");
 		  	JavaCIMAdapter cia1 = new JavaCIMAdapter("JavaPOS_POSPrinter", "WN_TP07_USB");
 		  	JavaCIMAdapter cia2 = new JavaCIMAdapter("JavaPOS_Scanner", "WN_ELxx_COM");
 		  	cia1.addMonitoringEntry(ERROR, printerErrorCode, 0, "printer does not respond\n timeout ",  "");
  		    Utils.Wait(2000);
  		    cia1.addMonitoringEntry(HINT, 0, printerOffline, "printer is offline\n unknown reason",  "");
 		    Utils.Wait(50);
  		    cia2.addMonitoringEntry(HINT, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
 		    Utils.Wait(1000);
  		    cia1.addMonitoringEntry(HINT, 0, printerOnline, "printer is again online",  "");
  		    Utils.Wait(1000);
  		    
  		    cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
  		    Utils.Wait(12);

  		    cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
  		    Utils.Wait(12);
  		    cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
  		    Utils.Wait(12);
  		    cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "(4 times)");
  		    
   		}
    	
       	if (args[0].equals("test5")){ 	
	    	int n = 200;
 	    	String CLASS_NAME = getClassName() + "TESTMAIN:";
			System.out.println(CLASS_NAME + "  1. Instanciation CIM Adapter for writing Monitoring Data");
 		  	JavaCIMAdapter cia1 = new JavaCIMAdapter("JavaPOS_POSPrinter", "WN_TP07_USB");
 		  	JavaCIMAdapter cia2 = new JavaCIMAdapter("JavaPOS_Scanner", "WN_ELxx_COM");
 		    // The loop count defaults to 200 without a second argument; an argument that can't be
 		    // parsed gives 10. Each loop adds eight entries.
 		    if (args.length > 1) n = Utils.string2Int(args[1], 10);
 	    	for (int k=0; k < n; k++) {
 	 		   cia1.addMonitoringEntry(ERROR, printerErrorCode, 0, "printer does not respond\n timeout ",  "");
 	 		   cia1.addMonitoringEntry(HINT, 0, printerOffline, "printer is offline\n unknown reason",  "");
  		       cia2.addMonitoringEntry(HINT, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
  		       cia1.addMonitoringEntry(HINT, 0, printerOnline, "printer is again online",  "");
   		       cia2.addMonitoringEntry(ERROR, printerErrorCode, 0, "scanner is off, offline or disconnected", "setDeviceEnabled(true)");
   		       cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
  		       cia2.addMonitoringEntry(ERROR, scannerErrorCode, 0, "scanner does not respond(code %10)",  "");
   		       cia2.addMonitoringEntry(NOTICE, 5, 0, "scanner is online", "setDeviceEnabled(true)");
            }
	  	}
       	
    }

	/**
	 * Builds answer lines of the form inventory.<proviewName>.<instance>.<field>=<value> for
	 * adapters whose group's proviewName matches className and whose instance matches keyName. A
	 * null or empty filter matches everything.
	 */
	public static String[] getCIMFieldValuesAsAnswerString(String className, String keyName, int wantedFieldsLength) {
		Vector v = new Vector();
    	Debug("getCIMFieldValuesAsAnswerString, devCat=" + className +",openName=" +  keyName);
    	for (int k=0; k < CIMGroupDefinitions.length; k++) {
    		String proviewName = CIMGroupDefinitions[k].proviewName;
    		String name = CIMGroupDefinitions[k].name;
    		// An adapter is matched through its group's definition, so an adapter whose group has
    		// no definition never appears in the answer.
    		if (className == null || className.length() <= 0 || className.equals(proviewName)) {
			    int s = instanceFactory.size();
			      for (int g=0; g < s; g++) {
			   		JavaCIMAdapter sc = (JavaCIMAdapter) instanceFactory.elementAt(g);
			   		Debug("getCIMField:group=" + sc.getGroupName() + ",instance=" +sc.getInstanceName());
			   		if (sc.getGroupName().equals(name)) {
			   			if (sc.cimFieldValues != null && sc.cimFieldValues.length >= 1) {
			   				if  (keyName == null || keyName.length() <= 0 || 
			   						sc.getInstanceName().equals(keyName)) {
			   					
        			  			/* notify the registered inventory listeners */
        			  			sc.doCall_CIMInventorQueryOccurred(sc.groupName, sc.instanceName);

        			  			// wantedFieldsLength selects the detail. With 0, only set fields
        			  			// are listed. With 1, each set field also gets maxlength and
        			  			// description lines. With 2 or more, unset fields get those two
        			  			// lines as well, but no value line.
        			  			JavaCIMAdapter.DataScheme[] s0 = sc.getInventoryDataScheme();
        			  			for (int k0=0; k0 < sc.cimFieldValues.length; k0++) {
        					  				String val = sc.cimFieldValues[k0];
        					  				if (val == null) {
        					  					if (wantedFieldsLength < 2)  {
        					  						// dont show uninitialized values
        					  						continue;
        					  					}
        					  				} else {
        					  					v.add("inventory." + proviewName + "." + sc.getInstanceName() + "." + s0[k0].name + "=" + val);
          					  				}
        			  				if (wantedFieldsLength > 0) {
		        					  			v.add("inventory." + proviewName + "." + sc.getInstanceName() + "." + s0[k0].name + ".maxlength=" + s0[k0].length);
		        					  			v.add("inventory." + proviewName + "." + sc.getInstanceName() + "." + s0[k0].name + ".description=" + s0[k0].description);
        					  			}	
             			  			}
			   				}
			   			}
			   		}
				}
			}
    	}
		// A final empty string marks the end of the answer, so even an answer with no matches has
		// one element.
		v.add("");
		String valuesAsAnswerString [] = new String[v.size()];
		v.copyInto(valuesAsAnswerString);
	   	return valuesAsAnswerString;
	}
	
	
	public static String getDateString() {
 		Calendar calendar = Calendar.getInstance();
  		int dateDay = calendar.get(Calendar.DATE);
   		int dateMonth = calendar.get(Calendar.MONTH);
  		int dateYear = calendar.get(Calendar.YEAR);
  		int dateHour = calendar.get(Calendar.HOUR_OF_DAY );
  		int dateMinute = calendar.get(Calendar.MINUTE );
  		int dateSeconds = calendar.get(Calendar.SECOND);
	  		 		
  		// Calendar.MONTH counts from 0, hence the +1. Each part is padded to at least two digits,
  		// and the four-digit year is kept in full, because formatNum never cuts a longer number.
  		return formatNum(dateDay, 2) + "." +  formatNum((dateMonth+1), 2) + "." +  formatNum(dateYear, 2) + " " +
  		       formatNum(dateHour, 2) + ":" +  formatNum(dateMinute, 2) + ":" +  formatNum(dateSeconds, 2);		
	}
	
  	/**
  	 * Pads with leading zeros up to minLen and never shortens: formatNum(7, 2) gives "07", and
  	 * formatNum(123, 2) gives "123".
  	 */
  	public static String formatNum(int num, int minLen ) {
  		String pre = "00000000000000000000000";
  		String sn = "" + num;
  		if (sn.length() >= minLen) return sn;
  		sn = pre + sn;
  		return sn.substring(sn.length()-minLen);
  	}	
  	
     /**
      * With leftAlign true, spaces are added in front of the text; otherwise they are added after
      * it. formatString("ab", 4, true) gives "  ab". A text that is already long enough is
      * returned unchanged.
      */
     public  static String formatString(String s, int minLen, boolean leftAlign ) {
  		int numSpaces = minLen-s.length();
  		if (leftAlign) {
  			while (numSpaces-- > 0) s = " " + s;
  		} else {
  			while (numSpaces-- > 0) s = s + " ";
  		}
  		return s;
  	}	

  	
  	/* write MONITORING FILE as asyn is done */ 
  	private void writeMonitoringFile(StringBuffer[] asyncMonitoringElements) {
    
		Debug(getClassName() + "  writeMonitoringFile() writing to \""+ ConfigParameter.cimMonitoringDataOutputfile+ "\"");
  	   	 
  		// The file is checked and limited once per batch, and all queued records are joined in
  		// queue order and written in one call, so records from several adapters keep the order in
  		// which they were added.
  		try {
  			Utils.adjustFileLength(ConfigParameter.cimMonitoringDataOutputfile, 
						ConfigParameter.cimMonitoringDataOutputfileMaxSize, ConfigParameter.cimMonitoringDataOutputfileNum);
  			w = new FileWriter(ConfigParameter.cimMonitoringDataOutputfile, true);
  			bfWriter = new BufferedWriter(w);

  			StringBuffer sb = new StringBuffer();
  			for (StringBuffer b : asyncMonitoringElements) {
  				sb.append(b);
  			}	
		   	
	      	bfWriter.write(sb.toString());
  		} catch (IOException e) {
  			if (writeExceptionMessageWritten == false) {
				writeExceptionMessageWritten = true;
				eDebug(getClassName() + "  writeMonitoringFile(..) ERROR: " + e.getMessage() );
  			}
  			Debug("  writeMonitoringFile(..) ERROR: " + e.getMessage());
		}
		
		finally {
			try {
				if (bfWriter != null) bfWriter.close();
			} catch (Exception e) {
				Debug("  writeMonitoringFile(..) ERROR: " + e.getMessage());
			}
  		  				
		}
  	}
     
  	/* write INVENTORY FILE as asyn is done */ 
  	private void writeInventoryFile() {
  		
  		Debug(getClassName() + "  writeInventoryFile() writing to \""+ ConfigParameter.cimInventoryDataOutputfile+ "\"");
  	   	// The lock on the file name string is shared with the async snapshot and the writer
  	   	// thread, so the two writers don't rewrite the file at the same time.
  	   	synchronized(ConfigParameter.cimInventoryDataOutputfile) {
  	   		BufferedWriter bfWriter = null;
  	   		try {
  	   			// FileWriter without append truncates the file: each call writes the header and
  	   			// the tables of all registered adapters again from scratch.
  	   			FileWriter fileWriter = new FileWriter(ConfigParameter.cimInventoryDataOutputfile);
  	   			bfWriter = new BufferedWriter(fileWriter);
  	   			bfWriter.write(mifHeader.toString());
  	   		
  	   			int tableNr = 1;

  	   			// Tables follow the order of CIMGroupDefinitions, and rows follow registration
  	   			// order. ID counts only groups that have rows: two printers and one scanner give
  	   			// table 1 with two rows and table 2 with one row.
  	   			for (int g=0; g < CIMGroupDefinitions.length; g++) {
  	   				String name = CIMGroupDefinitions[g].name;
 	   				int nr = 1;
  	   				boolean newTable = true;
  	   				boolean isTableEntryWritten = false;
  	   				int s = instanceFactory.size();
  	   				for (int k=0; k < s; k++) {
  	   					JavaCIMAdapter sc = (JavaCIMAdapter) instanceFactory.elementAt(k);
  	   					if (sc.getGroupName().equals(name)) {
  	   						// Adapters without a group definition have no values and are skipped,
  	   						// so they never open a table.
  	   						if (sc.cimFieldValues == null) continue;
  	   						if (sc.cimFieldValues.length >= 1) {
  	   							if (newTable) {
  	   								newTable = false;
  	   								bfWriter.write(NL);
  	   								bfWriter.write("  START TABLE" +NL);
  	   								bfWriter.write("    NAME = \"JavaCIMAdapter_" +name + "\"" + NL);
  	   								bfWriter.write("    ID = " + (tableNr++) + NL);
  	   								bfWriter.write("    CLASS = \"" +  CIMGroupDefinitions[g].className + "\"" + NL);
  	   								isTableEntryWritten = true;
	   							}
	   							// RECORD_NUMBER is renumbered per table on every write and stored
	   							// back into the adapter, so the rows of a group read 1, 2, 3 and
	   							// so on, in registration order.
	   							int recordNumberIdx = sc.getInventoryFieldEntryIndex("RECORD_NUMBER");
	   							if (recordNumberIdx >= 0) {
	   								sc.cimFieldValues[recordNumberIdx] = "" + (nr++);
  	   							}

  	   							bfWriter.write("    {");
  	   							// Every field is written in scheme order as a quoted value, with
  	   							// an unset field written as "", and values are separated by ", ".
  	   							for (int v=0; v < sc.cimFieldValues.length; v++) {
  	   								String val = sc.cimFieldValues[v];
  	   								if (val == null) val = "";
  	   								bfWriter.write("\"" + val  + "\"" + ((v < sc.cimFieldValues.length-1) ? ", " : ""));
  	   							}
  	   							bfWriter.write("}" + NL);
 	   						}
  	   					}
  	   				}
  	   				
   	   				// END TABLE is written only for a group that opened a table, so groups without
   	   				// adapters leave no empty table.
   	   				if (isTableEntryWritten) {
  	   					bfWriter.write("  END TABLE" + NL);
 	   				}
  	   				
  	   			}
  	   			bfWriter.write(NL);
  	   			bfWriter.write("END COMPONENT" + NL);
  	   			
  	   		} catch (IOException e) {
  	   			// An I/O error ends this write. The partial file is closed in finally and left as
  	   			// written, and the message is reported once per process.
  	   			if (writeExceptionMessageWritten == false) {
	  				writeExceptionMessageWritten = true;
	  				eDebug(getClassName() + "  updateInventoryEntries() ERROR: " + e.getMessage() );
  	   			}
  	   			Debug("  updateInventoryEntries() ERROR: " + e.getMessage());
  	   		}
  	   		finally {
  	   			try {
  	   				if (bfWriter != null) bfWriter.close();
  	   			} catch (Exception e) {
  	   				Debug("  updateInventoryEntries() ERROR: " + e.getMessage());
  	   			}
  	   		}

  		}  
  	}
      
     /* write INVENTORY FILE with mifgroup specification as asyn is done */ 
  	private void writeInventoryFile(String[][] mifInstancesFieldValues) {
  		String head = "mifElements[][]";
  		
  		Debug(getClassName() + "  writeInventoryFile(" +  head  + ") writing to \""+ ConfigParameter.cimInventoryDataOutputfile+ "\"");
  	   	// The body follows writeInventoryFile() but reads the snapshot rows instead of live
  	   	// adapters, so adapters registered after the snapshot are not included.
  	   	synchronized(ConfigParameter.cimInventoryDataOutputfile) {
 	   		BufferedWriter bfWriter = null;
  	   		try {
  	   			FileWriter fileWriter = new FileWriter(ConfigParameter.cimInventoryDataOutputfile);
  	   			bfWriter = new BufferedWriter(fileWriter);
  	   			bfWriter.write(mifHeader.toString());
  	   		
   	   			int tableNr = 1;
  	   			for (int g=0; g < CIMGroupDefinitions.length; g++) {
  	   				String name = CIMGroupDefinitions[g].name;
  	   				boolean newTable = true;
  	   				boolean isTableEntryWritten = false;
	  	   			int nr = 1;
 	   				int ml = mifInstancesFieldValues.length;
  	   				for (int k=0; k < ml; k++) {
  	   					// Rows for adapters without values are null in the snapshot and are
  	   					// skipped here.
  	   					if (mifInstancesFieldValues[k] == null || mifInstancesFieldValues[k].length < 1) continue;
  	   					if (mifInstancesFieldValues[k][0].equals(name)) {  
  	   						if (newTable) {
  	   							newTable = false;
  	   							bfWriter.write(NL);
  	   							bfWriter.write("  START TABLE" +NL);
  	   							bfWriter.write("    NAME = \"JavaCIMAdapter_" +name + "\"" + NL);
  	   							bfWriter.write("    ID = " + (tableNr++) + NL);
  	   							bfWriter.write("    CLASS = \"" +  CIMGroupDefinitions[g].className + "\"" + NL);
  	   							isTableEntryWritten = true;
  	   						}
  	   							
  	   						int recordNumberIdx = -1;
  	   						// RECORD_NUMBER is looked up in the scheme of the group that is being
  	   						// written, because a snapshot row carries only the group name and its
  	   						// values.
  	   						for (int f=0; f < CIMGroupDefinitions[g].d.length && recordNumberIdx < 0; f++) {
  	   							if (CIMGroupDefinitions[g].d[f].getName().equals("RECORD_NUMBER")) recordNumberIdx = f;
  	   						}
	   						// The +1 shift matches the row layout, where index 0 holds the group
	   						// name. The RECORD_NUMBER index comes from this group's scheme.
	   						if (recordNumberIdx >= 0 && recordNumberIdx + 1 < mifInstancesFieldValues[k].length) {
	   							// field values start at index 1
	   							mifInstancesFieldValues[k][recordNumberIdx + 1] = "" + (nr++);
  	   						}

 	   						bfWriter.write("    {");
  	   						// The loop starts at 1, so the group name is not written as a field.
  	   						for (int v=1; v < mifInstancesFieldValues[k].length; v++) { // first element was used for GroupName
  	   							String val = mifInstancesFieldValues[k][v];
  	   							if (val == null) val = "";
  	   							bfWriter.write("\"" + val  + "\"" + ((v < mifInstancesFieldValues[k].length-1) ? ", " : ""));
  	   						}
  	   						bfWriter.write("}" + NL);
  	   					}
  	   				}	
  	   				if (isTableEntryWritten) {
  	   					bfWriter.write("  END TABLE" + NL);
  	   				}
  	   					
  	   			}	
  	   			
  	   			bfWriter.write(NL);
  	   			bfWriter.write("END COMPONENT" + NL);
   	   			
   	   		} catch (IOException e) {
  	   			if (writeExceptionMessageWritten == false) {
  	   				writeExceptionMessageWritten = true;
 	   				eDebug(getClassName() + "  updateInventoryEntries(" +  head + ") ERROR: " + e.getMessage() );
  	   			}
  	   			Debug("  updateInventoryEntries(" + head + ") ERROR: " + e.getMessage());
  	   		}
   	   			finally {
  	   			try {
  	   				if (bfWriter != null) bfWriter.close();
  	   			} catch (Exception e) {
  	   				Debug("  updateInventoryEntries(" + head + ") ERROR: " + e.getMessage());
  	   			}
  	   		}
  	   		
  		}   	
  	}

     /**
      * Runs on the thread started by the first constructor until dispose() sets asyncThreadEnd.
      * Each pass saves a pending inventory snapshot, then any queued monitoring records, then
      * waits for the interval or for a notify.
      */
     void backgroundThread() {
         Debug(getClassName() + ": backgroundThread()-started{.");
         // The thread is renamed so that it can be told apart in thread dumps and debug output.
         Thread.currentThread().setName("WNJavaCIMAdapter.asyncWriter");
         int inventoryFieldWriteCounter = 0;
         int mifFieldWriteCounter = 0;
         int monitoringCounter = 0;
         boolean flagInventory = false;
         boolean flagMonitoring = false;
         
         StringBuffer[] asyncMonitoringElementsArray = null;
         String[][] mifInstancesFieldValuesCopy = null;
         
         
         // On exit, whatever was queued after the last pass is not written by this thread, which
         // is why dispose() first triggers a pass before it ends the loop.
         while (asyncThreadEnd == false) {

        	 /* inventory */
  	   		synchronized(ConfigParameter.cimInventoryDataOutputfile) {
	        	 // The flag is read and cleared under the lock, together with taking the snapshot,
	        	 // so an update that arrives after this point raises the flag again for the next
	        	 // pass.
	        	 flagInventory = asyncFlagInventoryChanged;
	        	 if (asyncFlagInventoryChanged) {
	        		 asyncFlagInventoryChanged  = false;
	        		 
		        	 /* copy */  
		        	 /* Attention: mif Instances Copy only as pointer */
        			 mifInstancesFieldValuesCopy = asyncMifInstancesFieldValues.clone();
  	   				 asyncMifInstancesFieldValues = null;
		         }
  	   		}
        	 // The file is written after the block, but writeInventoryFile takes the same lock
        	 // again, so updateInventoryEntries waits while the file is being written.
        	 if (flagInventory) {
    			 Debug(getClassName() + "JavaCIMAdapter-writing inventory data...");
     	         writeInventoryFile(mifInstancesFieldValuesCopy);
        	 }
        	 
        	 /* monitoring */
        	 synchronized(asyncMonitoringElements) {
	      		// The queued records are moved into an array and the queue is cleared under the
	      		// lock. The file write then happens outside the lock, so addMonitoringEntry
	      		// callers aren't held up by file I/O.
	      		flagMonitoring = asyncFlagMonitorChanged;
	      		if (asyncFlagMonitorChanged) {
  	      			asyncFlagMonitorChanged = false;
	      			int size = asyncMonitoringElements.size();
	      			if (size > 0) {
	      				asyncMonitoringElementsArray = new StringBuffer[size];
	      				asyncMonitoringElements.toArray(asyncMonitoringElementsArray);
	      				asyncMonitoringElements.clear();
	      			}
	      		}
      	 	}
        	 if (flagMonitoring)	{
    			 Debug(getClassName() + "JavaCIMAdapter-writing monitoring data...");
        		 writeMonitoringFile(asyncMonitoringElementsArray);
       	 	}

        	 Debug(getClassName() + "TimeSlice WNJavaPOS.JavaCIMAdapter.asyncOutput=" + Utils.asyncOutputInterval);
        	 
        	 try {
				synchronized(asyncThread) {
					asyncThreadBeforeWait = true;
					// Sleeps up to asyncOutputInterval milliseconds, or until dispose() notifies;
					// asyncThreadBeforeWait is set first so dispose() can see that the pass before
					// this wait has finished.
					asyncThread.wait(Utils.asyncOutputInterval);
				}	
				// asyncThreadEnded is set only after a wait that ends normally with asyncThreadEnd
				// already true; dispose() keeps notifying and joining until this flag is set or the
				// thread has ended.
				if (asyncThreadEnd) asyncThreadEnded = true;
        	 } catch (InterruptedException e) {} 
         }
         
         Debug(getClassName() + ": backgroundThread()-ended}.");
     }
}
