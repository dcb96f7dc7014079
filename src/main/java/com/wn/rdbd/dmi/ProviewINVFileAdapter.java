package com.wn.rdbd.dmi;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * <h1>Proview-INVFileAdapter</h1>
 * <i>perform conversion into XML-Proview-Inventoryfile</i>
 * <p>
 * <b>Version:</b> $Revision: 6590 $
 * 
 * <table border="1">
 * 
 * <tr>
 * <th>Classname</th>
 * <th>Visibility</th>
 * <th>Version</th>
 * </tr>
 * 
 * <tr>
 * <td>com.wn.rdbd.dmi.ProviewINVFileAdapter</td>
 * <td>local access</td>
 * <td>$Revision: 6590 $</td>
 * </tr>
 * 
 * </table>
 * <p>
 * 
 * <h1>Abstract/Description</h1>
 * This class generates a proView inventory file rather than 
 * setup respective MIF entries.<br>
 * <br>
 * A background thread in this class will create the XML-File.
 * <p>
 * The background handler thread periodically
 * recomputes inventory attributes and stores them in the XML inventory file.
 */
public class ProviewINVFileAdapter {
	/**
	 * version of this package: {@value}
	 */
	public static final String SVN_REVISION = "$Revision:: 6590             $";

	/**
	 * date of last change: {@value}
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2011-09-28 10:56:32#$";

	/**
	 * global system EOL
	 */
	static String NL = "\n";

	/**
	 * static variable to detect if catched exceptions were already
	 * written to System.err
	 */
	private static boolean writeExceptionMessageWritten = false;

	/**
	 * the background thread
	 */
	static Thread asyncThread = null;



	// state flags of the background thread
	boolean asyncThreadBeforeWait = false;
	/**
	 * Set by dispose(); the writer thread reads it under the thread's lock before it waits, after
	 * each wake-up and before each pass.
	 */
	boolean asyncThreadEnd = false;
	volatile boolean asyncThreadEnded = false;

	/**
	 * Milliseconds between two writes, taken from the configuration; zero or less means no thread
	 * is started and no file is written.
	 */
	int threadInterval = -1;
	
    /**
     * Filename for created Inventory file
     */
	String inventoryXMLFilename = null;

	
	static final int BF_CONF 					= 0;
	static final int BF_DEVICE 					= 1;
	/**
	 * Statistic types start at 100 so they never equal a section index (0 or 1) used by the
	 * per-type filter in writeInventoryFile.
	 */
	static final int BF_STATISTIC 				= 100;
	static final int BF_STATISTIC_POSPRINTER 	= BF_STATISTIC+1;
	static final int BF_STATISTIC_SCANNER		= BF_STATISTIC+2;
	static final int BF_STATISTIC_LINEDISPLAY	= BF_STATISTIC+3;
	static final int BF_STATISTIC_CASHCHANGER	= BF_STATISTIC+4;

	
	class BaseFields {
		String mifName, shownName;
		int type;
		public BaseFields(String mifName, String shownName, int type) {
			this.mifName = mifName;
			this.shownName = shownName;
			this.type = type;
		}
	}
	
	/**
	 * The section index doubles as the BF_ type for the first two entries: 0 selects BF_CONF
	 * fields, 1 selects BF_DEVICE fields, 2 selects statistics.
	 */
	static String[] invTypes = {"Configuration", "Device", "Statistics"};
	/**
	 * Row 0 holds configuration and device fields, row 1 the statistics; the order inside a row is
	 * the order they appear in the file.
	 */
	BaseFields[][] baseFields = {
		{
			new BaseFields("CONF_OPENNAME",		 	"Driver open name",				BF_CONF),
			new BaseFields("CONF_CATEGORY",			"Device category",				BF_CONF),
			new BaseFields("uposState",				"UPOS State",					BF_DEVICE),
			new BaseFields("CONF_SERVICECLASS",		"Driver service class",			BF_CONF),
			new BaseFields("CONF_CONNECTION",		"Device connection",			BF_CONF),
			new BaseFields("CONF_DESCRIPTION",		"Configuration description",	BF_CONF),
			new BaseFields("CONF_DRIVER_VERSION",	"Driver version",				BF_CONF),
			new BaseFields("CONF_DRIVER_DESCRIPTION","Driver description",			BF_CONF),
			new BaseFields("DEVICE_FIRMWARE_DATE",	"Firmware date",				BF_DEVICE),
			new BaseFields("DEVICE_FIRMWARE_VERSION","Firmware version",			BF_DEVICE),
			new BaseFields("DEVICE_SERIAL_NUMBER",	"Serial #",						BF_DEVICE),
			new BaseFields("DEVICE_MODEL_NUMBER",	"Model #",						BF_DEVICE),
			new BaseFields("DEVICE_CONFIGURATION",	"Device configuration",			BF_DEVICE),
			new BaseFields("DEVICE_PRODUCTION_DATE","Production date",				BF_DEVICE),
		},
		{
			 new BaseFields("STAT_C_FIRED_DOTS",		"# of fired dots", 			BF_STATISTIC_POSPRINTER),
			 new BaseFields("STAT_C_CUT_OP_TOT",		"Cutter operations total", 	BF_STATISTIC_POSPRINTER), 
			 new BaseFields("STAT_C_PRESENTER_OP_TOT",	"Presenter operations total",BF_STATISTIC_POSPRINTER),
			 new BaseFields("STAT_C_RETRACT_OP_TOT",	"Retract operations total", BF_STATISTIC_POSPRINTER),
			 new BaseFields("STAT_C_LF_TOT",			"Linefeed counter  total", 	BF_STATISTIC_POSPRINTER),
			 new BaseFields("STAT_C_COVEROPEN",			"# of cover openings", 		BF_STATISTIC_POSPRINTER), 
		},
	};
	
	static final String getClassName() {
		return "WNJavaPOS-ProviewINVFileAdapter";
	}

	static void Debug(String text) {
		if (Utils.isDebug()) {
			System.out.println(JavaCIMAdapter.getMilliSeconds()
					+ " msec:ProviewINVFileAdapter:" + text);
		}
	}

	/** 
	 * dataContainer where to push data from
	 */	
	JavaCIMAdapter jcim;


	/**
	 * CTOR: instanciate directly reference to JavaCIMAdapter
	 *       & create background thread
	 * 
	 * @param cim dataContainer to get data from
	 */		
	public ProviewINVFileAdapter(JavaCIMAdapter cim) {
		Debug(getClassName() + "  CTOR Instanciation ");

		jcim = cim;
		// Adopt the adapter's line separator so every written line ends the same way.
		NL = JavaCIMAdapter.NL;

		threadInterval = jcim.configParameter.cimProviewInventoryDataOutputInterval;
		inventoryXMLFilename = jcim.configParameter.cimProviewInventoryDataOutputfile;

		if (threadInterval > 0) {
			// create and start thread
			class WriterThread extends Thread {
				public WriterThread(ProviewINVFileAdapter owner) {
					this.owner = owner; 
				}

				ProviewINVFileAdapter owner;

				public void run() {
					owner.backgroundThread();
				}
			}
			;
			// asyncThread is static, so a second instance with a positive interval replaces the
			// reference the first instance waits and notifies on.
			asyncThread = new WriterThread(this);
			asyncThreadEnd = false;
			asyncThread.start();
		}
	}

	void backgroundThread() {
		Debug(getClassName() + ": backgroundThread()-started{.");
		Thread.currentThread().setName("ProviewINVFileAdapter.writer");
		while (!asyncThreadEnd) {
			Debug(getClassName() + "TimeSlice proviewINVFileAdapter=" 
					+ threadInterval);
			
			// read data and store them in the 
			// CIMobj to push it by statechange
			// or periodical timing 
			writeInventoryFile (inventoryXMLFilename);
			
			try {
				// The wait is done on the thread object itself; dispose() notifies the same object
				// to end the pause early. The end flag is checked under that lock, so a dispose()
				// during the write above is not missed.
				synchronized (asyncThread) {
					asyncThreadBeforeWait = true;
					if (!asyncThreadEnd) asyncThread.wait(threadInterval);
				}
				
				// After a wake-up caused by dispose(), one more file is written so the final
				// counters are stored before the loop exits.
				if (asyncThreadEnd) {
					// write it again, have the updated counters in it!
					writeInventoryFile (inventoryXMLFilename);

					asyncThreadEnded = true;  // for dispose...			
				}
			}
			catch (InterruptedException ex) {
				// end requested...
			}
		}
		Debug(getClassName() + ": backgroundThread()-ended}.");
	}
	
    
    /**
     * logical shutdown of the mainloop
     * wait for it to end.
     */    
    void dispose() {
    	// disable background thread
    	Debug(getClassName()+"  dispose() {");
    	// The end flag must be set before the notify, otherwise the woken thread would simply
    	// start another cycle.
    	asyncThreadEnded = false;
    	asyncThreadEnd = true;
    	// Waits at most 20 polls of 100 ms, about 2 seconds, for the writer to write the file a last
    	// time and end.
    	int i = 20;
		if (threadInterval > 0) {
			// kick it off if it waits 
			synchronized (asyncThread) {
				asyncThreadBeforeWait = false;
				asyncThread.notify();
			}
			while ((!asyncThreadEnded) && (i-- > 0)) Utils.Wait(100);
		}
    	Debug(getClassName()+"  dispose() }");
    }

    
    void writeInventoryFile(String filename) {
    	Debug(getClassName() + "  writeInventoryFile() writing to \"" + filename + "\"");
		// Locks on a shared static configuration value so writes from different adapters are not
		// interleaved; a null value here would throw.
		synchronized (ConfigParameter.cimInventoryDataOutputfile) {
			BufferedWriter bw = null;
			try {
				// FileWriter truncates the file, so each pass rewrites the whole inventory from
				// scratch.
				bw = new BufferedWriter(new FileWriter(filename));
				bw.write("<Section type=\"Peripherals\">" + NL);
				for (int serCatIdx=0; 
					serCatIdx < JavaCIMAdapter.CIMGroupDefinitions.length; 
					serCatIdx++) {
					
					String serCatName = JavaCIMAdapter.CIMGroupDefinitions[serCatIdx].name;

					int numberOfJavaCIMAdapterInstances = JavaCIMAdapter.instanceFactory.size();
					for (int j = 0; j < numberOfJavaCIMAdapterInstances; j++) {
						JavaCIMAdapter adapter = (JavaCIMAdapter) JavaCIMAdapter.instanceFactory.elementAt(j);
						// Only adapters in the current group are written, so components appear
						// grouped in CIMGroupDefinitions order.
						if (adapter.getGroupName().equals(serCatName)) {
							// JCIM-Adapter with same categoryName (=as the perstable one)
							String[] cimFieldValues;
							cimFieldValues = adapter.getCIMFieldValuesAsArray();
							// Adapters with no values, or with a missing category or open name,
							// are left out entirely instead of writing a partial component.
							if (cimFieldValues == null || cimFieldValues.length < 1)
								continue;
							int mifEntryIndex = adapter.getInventoryFieldEntryIndex("CONF_CATEGORY");
							if (mifEntryIndex >= 0) {
								String componentType = cimFieldValues[mifEntryIndex];
								if (componentType == null)
									continue;
								// hit !
								// retrieve value
								mifEntryIndex = adapter.getInventoryFieldEntryIndex("CONF_OPENNAME");
								String componentName = null;
								if (mifEntryIndex >= 0) {
									componentName = cimFieldValues[mifEntryIndex];
								}
								if (componentName == null)
									continue;
								// hit -> found!
								
								bw.write("  <Component type=\"" + convertToXMLString(componentType) + "\" "
										+  "name=\"" + convertToXMLString(componentName) +"\">" + NL);
								
								// produce one section per possible inventory type
								for (int idx=0; idx < invTypes.length; idx++) {
									bw.write("    <Component type=\"" + invTypes[idx] + "\" " +
											"name=\"" + invTypes[idx] +"\">" + NL);
									
									// condcuct datatype
									int arrayIdx = 0;
									// Index 2 (Statistics) is the only one that reaches this
									// branch; its fields are picked by component type, not by
									// section index.
									if (idx != BF_CONF && idx != BF_DEVICE) {
										// statistics: one array, entries filtered by device type
										arrayIdx = 1;
										for (int i=0; i < baseFields[arrayIdx].length; i++) {
											boolean skip = true;
											// extract data
											String name = baseFields[arrayIdx][i].mifName;
											String shownName = baseFields[arrayIdx][i].shownName;
											int type = baseFields[arrayIdx][i].type;
											// Only POS printers and cash changers receive
											// statistics; scanner and line display types have no
											// fields in the table and so produce an empty section.
											if (type == BF_STATISTIC_POSPRINTER
												&& componentType.equals("JavaPOS_POSPrinter"))
												skip = false;
											if (type == BF_STATISTIC_CASHCHANGER
												&& componentType.equals("JavaPOS_CashChanger"))
												skip = false;

											if (!skip) {
												mifEntryIndex = adapter.getInventoryFieldEntryIndex(name);
												if (mifEntryIndex >= 0) {
													String value = cimFieldValues[mifEntryIndex];
													if (value == null) value = "";
													// converte to Proview style
													value = convertToXMLString (value);
													// Empty or whitespace-only values are omitted, so a
													// section can end up with no ValueItem.
													if (value.trim().length() > 0) {
														bw.write("      <ValueItem>" + NL);
														bw.write("        <Name>" + shownName + "</Name>" + NL);
														bw.write("        <Value>" + value + "</Value>" + NL);
														bw.write("      </ValueItem>" + NL);
													}
												}
											}
										}
									}
									else {
										for (int i=0; i < baseFields[arrayIdx].length; i++) {
											String name = baseFields[arrayIdx][i].mifName;
											String shownName = baseFields[arrayIdx][i].shownName;
											if (baseFields[arrayIdx][i].type == idx) {
												mifEntryIndex = adapter.getInventoryFieldEntryIndex(name);
												if (mifEntryIndex >= 0) {
													String value = cimFieldValues[mifEntryIndex];
													if (value == null) value = "";
													// convert to Proview style
													value = convertToXMLString (value);
													if (value.trim().length() > 0) {
														bw.write("      <ValueItem>" + NL);
														bw.write("        <Name>" + shownName + "</Name>" + NL);
														bw.write("        <Value>" + value + "</Value>" + NL);
														bw.write("      </ValueItem>" + NL);
													}
												}
											}
										}
									}
									
									// end of the inventory type
									bw.write("    </Component>" + NL);
								}

								// finished with device type
								bw.write("  </Component>" + NL);
							}
						}
					}
				}
				bw.write(NL);
				bw.write("</Section>" + NL);
				bw.close();
			} 
			catch (IOException ex) {
				// The error goes to the error log only once per process so a persistently
				// unwritable path does not flood it; later failures go to debug output only.
				if (!writeExceptionMessageWritten) {
					writeExceptionMessageWritten = true;
					Utils.eDebug(getClassName() + "  updateInventoryEntries() ERROR: " 
							+ ex.getMessage() );
				}
				Debug("  updateInventoryEntries() ERROR: " + ex.getMessage());		
			}
			finally {
				try {
					if (bw != null) bw.close();
				}
				catch (Exception ex2) {
					Debug("  updateInventoryEntries() ERROR: " + ex2.getMessage());		
				}
			}
		}
    }

    
    /**
     * Escapes the five XML special characters and writes any character whose low byte is below
     * 0x20 or at least 0x80 as a decimal reference padded to three digits, e.g. a tab becomes
     * "&#009;".
     */
    static String convertToXMLString (String strg) {
        String result = "", quoted;                 
        char curChar;               

        for(int i = 0; i < strg.length(); i++) {  
            curChar = strg.charAt(i);
            if (curChar == '&')
                result += "&amp;";
            else
            if (curChar == '\'')
                result += "&apos;";
            else
            if (curChar == '<')
                result += "&lt;";
            else
            if (curChar == '>')
                result += "&gt;";
            else
            if (curChar == '"')
                result += "&quot;";
            else
            if ((0xFF & curChar) < 0x20 || (0xFF & curChar) >= 0x80) {
                // Only the low 8 bits are used, so characters above U+00FF are written as a
                // different code.
                quoted = Integer.toString (0xFF & curChar);
                if (quoted.length() < 3)
                    quoted = "0" + quoted;
                if (quoted.length() < 3)
                    quoted = "0" + quoted;
                result += "&#" + quoted + ";";
            }
            else
                result += curChar;
        }
        return result;
    }

}
