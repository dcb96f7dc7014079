/*
 * Reads the adapter's settings from properties files found in the directories of a search path,
 * keeps the scalar settings in static fields and builds group definitions whose field schemes come
 * from one field-definition file per group. Control starts either at the constructor, whose first
 * call triggers the read, or at a direct call to readCIMAdapterConfiguration. The method then
 * publishes the group array and a generated MIF header text into static fields of JavaCIMAdapter.
 * It also sets Utils debug and async-output state while parsing, and creates parent directories
 * for the two output files. All state is static and shared across instances, so the last read
 * wins.
 */
package com.wn.rdbd.dmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.Vector;

public class ConfigParameter {
	public static final String SVN_REVISION = "$Revision:: 6590             $";
	public static final String SVN_DATE = "$LastChangedDate:: 2011-09-28 10:56:32#$";

	/**
	 * Prints only when Utils debug is on, prefixing each message with JavaCIMAdapter's millisecond
	 * counter so log lines can be ordered in time.
	 */
	static void Debug(String s) {
		if (Utils.isDebug()) {

			System.out.println("" + JavaCIMAdapter.getMilliSeconds()
					+ " msec:JavaCIMAdapter.ConfigParameter:" + s);

		}
	}

	static void eDebug(String s) {
		Utils.eDebug(s);
	}

	static boolean isDebug() {
		return Utils.isDebug();
	}

	static final String getClassVersion() {
		return "1.7.13 - independant" + SVN_REVISION;
	}

	static final String getClassName() {
		return "WNJavaPOS-JavaCIMAdapter.ConfigParameter";
	}

	/**
	 * Guards the constructor so that only the first instance triggers a configuration read.
	 * readCIMAdapterConfiguration clears it too, so a direct call made first also suppresses the
	 * constructor's read and banner.
	 */
	private static boolean isFirstCtor = true;

	/**
	 * Defaults below hold until a properties file names the matching key; a key that is present
	 * but unparsable falls back to the literal default passed at its parse site, which may differ
	 * from these initial values.
	 */
	static boolean cimEnabled = false;
	static String cimInventoryDataOutputfile = "";
	static String cimMonitoringDataOutputfile = "";
	static int cimMonitoringDataOutputfileMaxSize = 1024;
	static int cimMonitoringDataOutputfileNum = 10;

	static String mifComponentName = "";
	static String mifComponentDescription = "";
	static TCPServer tcpServer = null;
	static boolean tcpServerLocalhostOnly = true;
	static boolean tcpServerCommandGetFile = false;
	static boolean tcpServerRunPermanently = false;
	static boolean tcpServerMonitorAsync = true;
	/**
	 * Stays -1 when no file has a tcpserver.port key; if the key exists, the fallback given to
	 * string2Int is 1024, not -1.
	 */
	static int tcpServerPortNumber = -1;
	/**
	 * Ten zero-initialised slots: slot 0 comes from key cim.forwardPort, slots 1 to 9 from keys
	 * cim.forwardPort.<digit>.
	 */
	static int[] cimForwardTCPPort = new int[10];

	static String cimProviewInventoryDataOutputfile = "";
	static int cimProviewInventoryDataOutputInterval = -1;

	/**
	 * Only the first construction reads the configuration and prints the name, date and revision
	 * banner; later instances just share the static state.
	 */
	public ConfigParameter() {
		if (isFirstCtor) {
			readCIMAdapterConfiguration();
			isFirstCtor = false;
			System.out.println(getClassName() + " Date: " + SVN_DATE + " "
					+ SVN_REVISION);
		}
	}


	/**
	 * Clears the first-call flag before doing anything, so a constructor called afterwards does
	 * not read the files again.
	 */
	public static void readCIMAdapterConfiguration() {
		isFirstCtor = false;

		String[] classPath = null;
		Vector /* Vector<clCIMGroupDefinitions> */of_CIMGroupDefinitions = new java.util.Vector();
		boolean configFromSystemPropertyDir = false;

		if (Utils.isDebug()) {

			Debug(getClassName() + " Version : " + getClassVersion());
			Debug(getClassName()
					+ " ClassPath is "
					+ ((classPath != null) ? (classPath.toString() + "") : "<null>"));
		}

		try {
			String s = System.getProperty("java.class.path", "");

			Debug(getClassName()
					+ " \t checking for JavaClass path in 'java.class.path'");
			s = System.getProperty("WNJavaPOS.JavaCIMAdapter.dir", null);

			Debug(getClassName()
					+ " \t checking for config dir in system property 'WNJavaPOS.JavaCIMAdapter.dir'");
			// A set WNJavaPOS.JavaCIMAdapter.dir property replaces the class path as the search
			// list and also switches group input files to directory lookup further down.
			if (s != null) {
				configFromSystemPropertyDir = true;
			} else {
				s = System.getProperty("java.class.path", "");
			}
			classPath = Utils.tokenizeString(s, File.pathSeparator);

			if (classPath != null) {
				// Checking for $user.home$
				for (int i = 0; i < classPath.length; i++) {
					// Only the first $user.home$ in each entry is replaced, e.g. "$user.home$/cfg"
					// with user.home "/home/u" becomes "/home/u/cfg"; a second occurrence stays
					// literal.
					int j = classPath[i].indexOf("$user.home$");
					if (j >= 0) {
						String userHome = System.getProperty("user.home", "");
						classPath[i] = classPath[i].substring(0, j) + userHome
								+ classPath[i].substring(j + "$user.home$".length());
					}
				}
			}
		} catch (SecurityException ex) {}
		if (Utils.isDebug()) {
			Debug(getClassName() + " Version : " + getClassVersion());
			Debug(getClassName()
					+ " ClassPath is "
					+ ((classPath != null) ? (classPath.toString() + "") : "<null>"));

			if (classPath != null) {
				for (int cpi = classPath.length - 1; cpi >= 0; cpi--) {
					Debug("\t\t classpath[" + cpi + "]=" + classPath[cpi]);
				}
			}

		}

		if (classPath != null) {
			// Entries are scanned from last to first and every directory holding the properties
			// file is loaded in turn. Scalar fields are overwritten by each file, so an entry
			// earlier in the path wins, while groups from all files accumulate.
			for (int cpi = classPath.length - 1; cpi >= 0; cpi--) {
				String s = classPath[cpi] + File.separator
						+ "com.wn.rdbd.dmi.JavaCIMAdapter.properties";

				Debug(getClassName() + ": checking for file " + s);

				File classPathFile = new File(classPath[cpi]);
				if (!classPathFile.isDirectory()) {
					Debug("     not a directory , ignored.");
					continue; // ignoriere
				}
				File configPropFile = new File(s);
				if (!configPropFile.isFile()) {
					Debug("     not found, ignored.");
					continue; // ignoriere
				}
				if (!configPropFile.canRead()) {
					eDebug(getClassName()
							+ ": NOTE: file '"
							+ s
							+ "' not readable; ignored.");
					continue; // ignoriere
				}
				Properties config = new Properties();
				InputStream is = null;

				// A file that fails to load is closed and skipped; its settings and groups are
				// ignored, but files already read keep their effect.
				try {
					is = new FileInputStream(configPropFile);
					config.load(is);
					is.close();
				} catch (IOException ioex1) {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception exx) {} // ignorieren
					eDebug(getClassName() + ": ERROR: file '" + s
							+ "' not readable (ignored): " + ioex1.getMessage());
					ioex1.printStackTrace(System.out);
					continue;
				}

				Debug("     found and read.");

				java.util.Enumeration propertyKeys = config.propertyNames();
				// Tracks the largest N seen in keys shaped "groupN.x", e.g. "group3.name" gives 3.
				// A non-numeric N such as "groupA.name" parses with fallback -1 and cannot raise
				// the maximum.
				int highestGroup = -1;
				while (propertyKeys.hasMoreElements()) /* for each property */{
					String propertyName = (String) propertyKeys.nextElement();
					if (propertyName.startsWith("group")) {
						int i = propertyName.indexOf('.');
						if (i < 0) {
							continue; // ignore
						}
						int a = Utils.string2Int(propertyName.substring("group".length(), i),
								-1);
						if (a > highestGroup) {
							highestGroup = a;
						}
					} else if (propertyName.equals("cim.enabled")) {
						// Only the exact text "true" after trimming enables; "TRUE" or "yes"
						// disable. The same rule applies to every boolean key below.
						cimEnabled = config.getProperty("cim.enabled", "true").trim()
								.equals("true");
					} else if (propertyName.equals("cim.outputfile")) {
						cimInventoryDataOutputfile = config.getProperty(propertyName, "")
								.trim();
					} else if (propertyName.equals("cim.event.logfile")) {
						cimMonitoringDataOutputfile = config.getProperty(propertyName, "")
								.trim();
					} else if (propertyName.equals("cim.event.logfilesize")) {
						cimMonitoringDataOutputfileMaxSize = Utils
								.string2Int(
										config.getProperty(propertyName, "1024").trim(),
										1024);
					} else if (propertyName.equals("cim.event.logfilenum")) {
						cimMonitoringDataOutputfileNum = Utils.string2Int(
								config.getProperty(propertyName, "10").trim(), 10);
						// Clamps the file count to 1..99, e.g. 0 becomes 1 and 150 becomes 99.
						if (cimMonitoringDataOutputfileNum > 99) {
							cimMonitoringDataOutputfileNum = 99; // max
						}
						if (cimMonitoringDataOutputfileNum < 1) {
							cimMonitoringDataOutputfileNum = 1; // min
						}

					} else if (propertyName.equals("component.name")) {
						mifComponentName = config.getProperty(propertyName, "").trim();
					} else if (propertyName.equals("component.description")) {
						mifComponentDescription = config.getProperty(propertyName, "")
								.trim();
					} else if (propertyName.equals("tcpserver.port")) {
						tcpServerPortNumber = Utils.string2Int(
								config.getProperty(propertyName, "1024").trim(), 1024);
					} else if (propertyName.startsWith("cim.forwardPort")) {
						int port = Utils.string2Int(
								config.getProperty(propertyName, "-1").trim(), -1);
						if (propertyName.equals("cim.forwardPort")) {
							cimForwardTCPPort[0] = port;
						} else if (propertyName.startsWith("cim.forwardPort.")) {
							// The low four bits of the character after the dot pick the slot, so
							// '3' (0x33) gives 3. Any value above 9 is cut to 9, and only that
							// first character counts, e.g. ".12" lands in slot 1.
							int inx = propertyName.charAt("cim.forwardPort.".length()) & 0x000F;
							if (inx > 9) {
								inx = 9;
							}
							cimForwardTCPPort[inx] = port;
						}
					} else if (propertyName.equals("tcpserver.localhostonly")) {
						tcpServerLocalhostOnly = config
								.getProperty("tcpserver.localhostonly", "true").trim()
								.equals("true");
					} else if (propertyName.equals("tcpserver.runPermanent")) {
						tcpServerRunPermanently = config
								.getProperty("tcpserver.runPermanent", "false").trim()
								.equals("true");
					} else if (propertyName.equals("tcpserver.getfile")) {
						tcpServerCommandGetFile = config
								.getProperty("tcpserver.getfile", "false").trim()
								.equals("true");
					} else if (propertyName.equals("tcpserver.monitoringAsync")) {
						tcpServerMonitorAsync = config
								.getProperty("tcpserver.monitoringAsync", "true").trim()
								.equals("true");
					} else if (propertyName.equals("cim.asyncOutput")) {
						// The "-" default means the key is present but empty of meaning; only a
						// real value changes Utils.asyncOutputInterval, keeping the current
						// interval as fallback.
						String value = config.getProperty("cim.asyncOutput", "-").trim();
						if (!value.equals("-")) {
							Utils.asyncOutputInterval = Utils.string2Int(value,
									Utils.asyncOutputInterval);
						}
					} else if (propertyName.equals("cim.debug")) {
						// Any value other than "true" or "-" turns debugging off, and this takes
						// effect for the rest of the parsing loop.
						String value = config.getProperty("cim.debug", "-").trim();
						if (!value.equals("-")) {
							if (value.equals("true")) {
								Utils.setDebug(true);
							} else {
								Utils.setDebug(false);
							}
						}
					} else if (propertyName.equals("cim.proview.invfile")) {
						cimProviewInventoryDataOutputfile = config.getProperty(propertyName,
								"").trim();
					} else if (propertyName.equals("cim.proview.invfile.interval")) {
						String value = config.getProperty(propertyName, "-").trim();
						if (!value.equals("-")) {
							cimProviewInventoryDataOutputInterval = Utils.string2Int(value,
									cimProviewInventoryDataOutputInterval);
						}
					}
				}

				// Numbering starts at 1, so a group0 is never built, and gaps in numbering or
				// groups without a name are skipped.
				for (int groupNum = 1; groupNum <= highestGroup; groupNum++) {
					String groupPrefix = "group" + groupNum;
					String groupName = config.getProperty(groupPrefix + ".name", "").trim();
					if (groupName.length() == 0) {
						continue; // ignore
					}
					JavaCIMAdapter.clCIMGroupDefinitions cimGD = new JavaCIMAdapter.clCIMGroupDefinitions(
							groupName, config.getProperty(groupPrefix + ".class", "").trim(),

							config.getProperty(groupPrefix + ".key", "").trim(),
							config.getProperty(groupPrefix + ".inputname", "").trim());
					// An empty proviewName falls back to the group name, so the field is never
					// left empty here.
					cimGD.proviewName = config
							.getProperty(groupPrefix + ".proviewName", "").trim();
					if (cimGD.proviewName.length() == 0) {
						cimGD.proviewName = cimGD.getName();
					}

					Debug("File " + s + ": Group found:" + cimGD);

					if (cimGD.inputFilename.length() > 0) {
						String mifInputName = cimGD.inputFilename;
						// Relative names get a leading slash for the stream lookup, e.g.
						// "printer.mifin" becomes "/printer.mifin"; names starting with '.' or '/'
						// pass unchanged. The directory branch below uses the unprefixed name.
						if ((mifInputName.charAt(0) != '.')
								&& (mifInputName.charAt(0) != '/')) {
							mifInputName = '/' + mifInputName;
						}
						InputStream is2 = null;
						String isFailureMsg = "";
						java.util.Vector lines = new java.util.Vector(); // of elements
																							// from kind
																							// ConfigParameterMIFIN
						java.util.Vector newDataScheme = new java.util.Vector(); // of elements
																										// from kind
																										// DataScheme

						try {

							// Without the directory property the file is located by
							// Utils.getPropertiesStream; with it, the search list is walked front
							// to back and the first readable file found is used.
							if (!configFromSystemPropertyDir) {
								is2 = Utils.getPropertiesStream(mifInputName);
							} else if (classPath != null) {
								for (int cpii = 0; cpii < classPath.length; cpii++) {
									File directory = new File(classPath[cpii]);

									if (!directory.isDirectory()) {
										Debug(" " + classPath[cpii]
												+ "  directory not found, ignored.");
										continue; // ignoriere
									}

									File input = new File(classPath[cpii] + File.separator
											+ cimGD.inputFilename);

									Debug(getClassName() + ": checking for file "
											+ classPath[cpii] + File.separator
											+ cimGD.inputFilename);

									if (!input.isFile()) {
										Debug(" " + classPath[cpii] + File.separator
												+ cimGD.inputFilename
												+ "    not found, ignored.");
										continue; // ignoriere
									}
									if (!input.canRead()) {
										eDebug(getClassName()
												+ ": NOTE: file '"
												+ classPath[cpii]
												+ File.separator
												+ cimGD.inputFilename
												+ "' not readable; ignored.");
										continue; // ignoriere
									}

									try {
										is2 = new FileInputStream(input);
										// Stops at the first file opened, so only one input file
										// feeds each group.
										break;
									} catch (IOException ed) {
										eDebug(getClassName()
												+ ": NOTE: file '"
												+ classPath[cpii]
												+ File.separator
												+ cimGD.inputFilename
												+ "' error: "
												+ ed.getMessage());
									}
								}
							}
							if (is2 != null) {
								LineNumberReader lnr = new LineNumberReader(
										new InputStreamReader(is2, "US-ASCII"));
								String lineStr = "";
								while ((lineStr = lnr.readLine()) != null) {
									String tmpline = lineStr.trim();

									if (tmpline.length() == 0) {
										continue; // ignore
									}
									if (tmpline.charAt(0) == '#') {
										continue; // ignore
									}
									// Lines with the config prefix carry "prefix name = value"
									// pairs: the name is trimmed, the value keeps everything after
									// the first '=' untrimmed, e.g. " bar" stays with its leading
									// space.
									if (tmpline.trim().startsWith(ConfigParameterMIFIN.CONFIG_PREFIX)) {
										String tmpline2 = tmpline.trim();
										int i = tmpline2.indexOf('=');
										if (i < 0) {
											eDebug(getClassName()
													+ " ERROR: reading file '"
													+ mifInputName + ",line "
													+ lnr.getLineNumber()
													+ ": illegal format for configparameter line '"
													+ tmpline2 + "'; ignored.");
											continue; // ignoriere
										}
										String paramName = tmpline2.substring(ConfigParameterMIFIN.CONFIG_PREFIX.length(), i)
												.trim();
										String paramValue = tmpline2.substring(i + 1);

										lines.add(new ConfigParameterMIFIN(paramName, paramValue));
										continue;
									}

									// escaped commas are masked before tokenizing
									tmpline = Utils.stringReplace(tmpline, "\\,", "\u4711");
								
									java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(
											tmpline, ",");

									// A field line has the form "name, length, description";
									// missing parts keep these defaults, and any token after the
									// third is dropped.
									String fieldName = "";
									String lengthText = "40";
									String description = "";

									if (tokenizer.hasMoreTokens()) {
										fieldName = tokenizer.nextToken().trim();
									}
									if (tokenizer.hasMoreTokens()) {
										lengthText = tokenizer.nextToken().trim();
									}
									if (tokenizer.hasMoreTokens()) {
										description = tokenizer.nextToken().trim();
										description = Utils.stringReplace(description, "\u4711", ",");
									}

									// A length that does not parse falls back to 40, and a zero or
									// negative result is also forced to 40.
									int length = Utils.string2Int(lengthText, 40);

									if (length <= 0) {
										length = 40; // default
									}

									// Bracketed counts expand one line into numbered entries, e.g.
									// "port[2].speed[3]" yields port1.speed1 up to port2.speed3,
									// six in all, while "lane[4]" yields lane1 to lane4. Only two
									// bracket levels expand; further brackets stay in the name as
									// text.
									int foundArray = 0;
									int b1 = fieldName.indexOf('[');
									int b2 = fieldName.indexOf(']');
									if ((b1 >= 0) && (b2 >= 0)) {
										foundArray = 1;
										String prefix = fieldName.substring(0, b1);
										String postfix = fieldName.substring(b2 + 1);
										int max1 = Utils.string2Int(
												fieldName.substring(b1 + 1, b2), 0);
										for (int index1 = 1; index1 <= max1; index1++) {
											b1 = postfix.indexOf('[');
											b2 = postfix.indexOf(']');
											if ((b1 >= 0) && (b2 >= 0)) {
												String innerPrefix = postfix.substring(0, b1);
												String innerPostfix = postfix.substring(b2 + 1);
												int max2 = Utils.string2Int(
														postfix.substring(b1 + 1, b2), 0);
												for (int index2 = 1; index2 <= max2; index2++) {
													String entryName = prefix + index1 + innerPrefix
															+ index2 + innerPostfix;
													// "$i2" must be replaced before "$i" because "$i" is
													// a prefix of it; in the reverse order "$i2" with
													// index1 = 1 would become "12".
													String entryDescription = Utils
															.stringReplace(
																	Utils.stringReplace(
																					description,
																					"$i2",
																					"" + index2),
															"$i", "" + index1);
													newDataScheme
															.add(new JavaCIMAdapter.DataScheme(
																	entryName, length, entryDescription));
												}
											} else {
												String entryName = prefix + index1 + postfix; // combine current
																											// index+inner
																											// postfix
												String entryDescription = Utils.stringReplace(
														description, "$i", "" + index1);
												newDataScheme.add(new JavaCIMAdapter.DataScheme(
														entryName, length, entryDescription));
											}
										}
									}
									// Set whenever brackets were found, even when a count of 0
									// expands to nothing, so the bracketed name itself is never
									// added as a plain field.
									if (foundArray == 0) {
										newDataScheme.add(new JavaCIMAdapter.DataScheme(fieldName,
												length, description));
									}
								} // while
								is2.close();

							} // if is != null
						} catch (Exception ex2) {
							if (Utils.isDebug()) {
								ex2.printStackTrace(System.out);
							}
							if (is2 != null) try { is2.close(); } catch (IOException e3) {}
							is2 = null;
							isFailureMsg = ex2.getMessage();
						}
						if ((is2 == null) && (Utils.isDebug())) {
							Debug(" READING from file  " + cimGD.inputFilename
									+ ":  file not found (" + isFailureMsg + ")- ignored");
						}
						if ((is2 != null) && isDebug()) {
							Debug("######## Readin " + cimGD.inputFilename);

							if (lines.size() > 0) { // debug output of config parameter lines

								Debug("        Config parameters in file "
										+ mifInputName);
								int i3 = lines.size();
								for (int i4 = 0; i4 < i3; i4++) {
									ConfigParameterMIFIN mi = (ConfigParameterMIFIN) lines
											.elementAt(i4);

									Debug("        #" + i4 + "=" + mi.name + ",value="
											+ mi.value);
								}
							}

						}
						// A group is registered only when its input file was opened; groups
						// without an inputname or without a readable file never reach the result.
						if (is2 != null) {
							of_CIMGroupDefinitions.addElement(cimGD);
							Debug("        group[" + groupNum + "] added: " + cimGD);
							// The scheme is laid out as generic fields, then device-category
							// fields for this group name, then file fields. With 5, 2 and 6
							// entries the array has 13 slots and the file entries occupy indexes 7
							// to 12.
							JavaCIMAdapter.DataScheme[] genericDataScheme = UPOSBaseFlags.genericDataScheme;
							JavaCIMAdapter.DataScheme[] genericDevCatDataScheme = UPOSBaseFlags
									.getGenericDevCatDataScheme(cimGD.getName());
							Debug("----GROUPNAME = "+cimGD.getName());
							JavaCIMAdapter.DataScheme[] dataScheme = new JavaCIMAdapter.DataScheme[newDataScheme
									.size()
									+ genericDevCatDataScheme.length
									+ genericDataScheme.length];
							int i4 = 0;
							for (int k = 0; k < genericDataScheme.length; k++, i4++) {
								dataScheme[i4] = genericDataScheme[k];
							}
							for (int k = 0; k < genericDevCatDataScheme.length; k++, i4++) {
								dataScheme[i4] = genericDevCatDataScheme[k];
							}
							int j = 0;
							for (; i4 < dataScheme.length; i4++, j++) {
								dataScheme[i4] = (JavaCIMAdapter.DataScheme) newDataScheme
										.elementAt(j);
							}

							Debug("        Class " + cimGD.getName() + " has "
									+ newDataScheme.size() + " Entries");
							cimGD.d = dataScheme;

							// configParameters is only assigned when prefixed lines exist, so
							// groups without them keep whatever the constructor gave that field.
							if (lines.size() > 0) {
								cimGD.configParameters = new ConfigParameterMIFIN[lines.size()];
								lines.copyInto(cimGD.configParameters);
							}
						}
					} // if input file name given
				}
			}
		}

		// Replaces JavaCIMAdapter's group array on every read, so groups from a previous read are
		// discarded.
		JavaCIMAdapter.clCIMGroupDefinitions[] CIMGroupDefinitions = new JavaCIMAdapter.clCIMGroupDefinitions[of_CIMGroupDefinitions
				.size()];
		of_CIMGroupDefinitions.copyInto(CIMGroupDefinitions);
		JavaCIMAdapter.CIMGroupDefinitions = CIMGroupDefinitions;
		if (Utils.isDebug()) {
			System.out.println(getClassName() + " <CONFIGURATION>");
			System.out.println("\t cim.enabled=" + cimEnabled);
			System.out.println("\t cim.outputfile=" + cimInventoryDataOutputfile);
			System.out.println("\t cim.logfile=" + cimMonitoringDataOutputfile);
			System.out.println("\t cim.logfilesize=" + cimMonitoringDataOutputfileMaxSize);
			System.out.println("\t cim.logfilenum=" + cimMonitoringDataOutputfileNum);
			System.out.println("\t component.name=" + mifComponentName);
			System.out.println("\t component.description=" + mifComponentDescription);
			for (int gd = 0; gd < CIMGroupDefinitions.length; gd++) {
				System.out.println("Group#" + gd + ":" + "{ mifin="
						+ CIMGroupDefinitions[gd].inputFilename + "; className="
						+ CIMGroupDefinitions[gd].className + "; keyName="
						+ CIMGroupDefinitions[gd].keyName + "; fields="
						+ CIMGroupDefinitions[gd].d.length + "; name="
						+ CIMGroupDefinitions[gd].name + "}");
			}
			System.out.println(getClassName() + " </CONFIGURATION>");
		} // debug

		// Rebuilds the MIF header from scratch: a component block, then per group a group block
		// with one read-only string attribute for each scheme entry.
		String nl = JavaCIMAdapter.NL;
		JavaCIMAdapter.mifHeader = new StringBuffer();
		JavaCIMAdapter.mifHeader.append("START COMPONENT" + nl);
		JavaCIMAdapter.mifHeader.append("  NAME = \"" + mifComponentName + "\"" + nl);
		JavaCIMAdapter.mifHeader.append("  DESCRIPTION = \"" + mifComponentDescription
				+ "\"" + nl);

		for (int i = 0; i < JavaCIMAdapter.CIMGroupDefinitions.length; i++) // for each group
		{
			JavaCIMAdapter.clCIMGroupDefinitions curGrpDesc = JavaCIMAdapter.CIMGroupDefinitions[i];

			JavaCIMAdapter.mifHeader.append(nl);
			JavaCIMAdapter.mifHeader.append("  START GROUP" + nl);
			JavaCIMAdapter.mifHeader.append("    NAME =\"" + curGrpDesc.getName() + "\""
					+ nl);
			JavaCIMAdapter.mifHeader.append("    CLASS =\"" + curGrpDesc.getClassName()
					+ "\"" + nl);
			JavaCIMAdapter.mifHeader
					.append("    KEY = " + curGrpDesc.getKeyName() + "" + nl);

			JavaCIMAdapter.DataScheme[] d;
			d = JavaCIMAdapter.CIMGroupDefinitions[i].d;
			for (int j = 0; j < d.length; j++) {
				JavaCIMAdapter.mifHeader.append(nl);
				JavaCIMAdapter.mifHeader.append("    START ATTRIBUTE" + nl);
				JavaCIMAdapter.mifHeader.append("      NAME = \""
						+ d[j].getNameService() + "\"" + nl);
				// Attribute IDs are 1-based positions in the scheme array, so the generic fields
				// always take the lowest IDs and file fields follow.
				JavaCIMAdapter.mifHeader.append("      ID = " + (j + 1) + nl);
				JavaCIMAdapter.mifHeader.append("      ACCESS = READ-ONLY" + nl);
				JavaCIMAdapter.mifHeader.append("      TYPE = STRING("
						+ d[j].getLength() + ")" + nl);
				// The description passes through Utils.translateString2RecordString before being
				// quoted; the name and length are written as given.
				JavaCIMAdapter.mifHeader.append("      DESCRIPTION = \""
						+ Utils.translateString2RecordString(d[j].getDescription(), -1,

						null) + "\"" + nl);
				JavaCIMAdapter.mifHeader.append("      VALUE = \"\"" + nl);
				JavaCIMAdapter.mifHeader.append("    END ATTRIBUTE" + nl);
			}
			JavaCIMAdapter.mifHeader.append("  END GROUP" + nl);
		}
		JavaCIMAdapter.mifHeader.append(nl);

		// mkdirs also returns false when the directory already exists, so a false result is only
		// logged as a debug warning and nothing stops.
		if (cimInventoryDataOutputfile.length() > 0) {
			File f = (new File(cimInventoryDataOutputfile)).getParentFile();
			if (f != null) {
				if (!f.mkdirs()) // das erzeugt es, falls es noch nicht existiert
				{
					Debug("  readCIMAdapterConfiguration() WARNING: parent directories of CIM Inventory File not created (might already exist)");
				}
			}
		}
		// Same parent-directory creation for the monitoring log file, skipped when the path is
		// empty or has no parent.
		if (cimMonitoringDataOutputfile.length() > 0) {
			File f = (new File(cimMonitoringDataOutputfile)).getParentFile();
			if (f != null) {
				if (!f.mkdirs()) {
					Debug("  readCIMAdapterConfiguration() WARNING: parent directories of CIM Monitoring File no created (might already exist)");
				}
			}
		}
	}
}
