package com.wn.rdbd.dmi;

public class UPOSBaseFlags {
	public static final String SVN_REVISION = "$Revision:: 6590             $";

	public static final String SVN_DATE = "$LastChangedDate:: 2011-09-28 10:56:32#$";
	
	JavaCIMAdapter cimAdapter = null;
	
	String uposState = "unknown";
	
	public UPOSBaseFlags(JavaCIMAdapter cim) {
		cimAdapter = cim;
	}

	/**
	 * <h1>Update the UPOS flags</h1> <i>check the status of the service object
	 * and create some flags depending of this status</i>
	 */
	boolean handleCommonMonitoringEntries(int ncat, int receivedType, int param) {
		String stat = null;
		boolean b = false;
		// Category (severity) ERROR with type 108 means enabled and offline; HINT and NOTICE with
		// type 0 map param 1 to 5 onto the open/close/enable states.
		if (ncat == JavaCIMAdapter.ERROR && receivedType == JposCIMConst.JPOSCONST_JPOS_E_OFFLINE) {
			stat = "UPOS:ENABLED & OFFLINE";
		} else if ((ncat == JavaCIMAdapter.HINT || ncat == JavaCIMAdapter.NOTICE) && receivedType == 0) {
			switch (param) {
			case JposCIMConst.JPOSCIM_S_OPENED:
				stat = "UPOS:OPENED";
				break;
			case JposCIMConst.JPOSCIM_S_CLOSED:
				stat = "UPOS:CLOSED";
				break;
			case JposCIMConst.JPOSCIM_S_ENABLED:
				stat = "UPOS:ENABLED";
				break;
			case JposCIMConst.JPOSCIM_S_DISABLED:
				stat = "UPOS:DISABLED";
				break;
			case JposCIMConst.JPOSCIM_S_ONLINE:
				stat = "UPOS:ENABLED & ONLINE ";
				break;
			default:
				break;
			}
		}
		if (stat != null) {
			b = true;
			uposState = stat;
		}
		return b;
	}

	/**
	 * overwrite current representation of the fields uposState with the new
	 * value, to be placed in the inventory file.
	 * <p>
	 * This method deals with the common fields.
	 * 
	 * @param dataSchemeFields
	 *            target dataSchemeArray to be updated
	 */
	public void updateCommonCIMFields(String[] dataSchemeFields) {
		// The UPOS state is always the first generic field; if the adapter has no such field
		// nothing is written.
		String name = genericDataScheme[0].name;
		int idx =  cimAdapter.getInventoryFieldEntryIndex(name);
		if (idx >= 0) {
			dataSchemeFields[idx] = uposState;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Data to be coped with MIF/SNMP support
	//////////////////////////////////////////////////////////////////////////////////
	private static final JavaCIMAdapter.DataScheme[] genericEmptyDataScheme = {
	};

	static final JavaCIMAdapter.DataScheme[] genericDataScheme = {
			new JavaCIMAdapter.DataScheme("uposState", 20,	 "Current State of the UPOS driver"), 
	};

	static final JavaCIMAdapter.DataScheme[] getGenericDevCatDataScheme(String devCatName) {
		// get the right decription!!
		if (UPOSPOSPrinterFlags.groupNameFound(devCatName)) {
			return UPOSPOSPrinterFlags.genericDataScheme;
		}

		// otherwise
		return genericEmptyDataScheme;
	}

	
	/**
	 * check the devicecategory of this instance and create the correct helper
	 * object, the logic found in this class.
	 */
	static UPOSBaseFlags createInstance(String groupname, String instancename,
			JavaCIMAdapter.DataScheme[] devCatSpecificInstanceFields,
			ConfigParameterMIFIN[] devCatInstMonitoringFields, 
			JavaCIMAdapter cim) {

		UPOSBaseFlags inst = null;
		// Cash changer is checked before printer, so a group name matching both gets the cash
		// changer helper.
		if (UPOSCashChangerFlags.groupNameFound(groupname)) {
			inst = new UPOSCashChangerFlags(instancename,
					devCatSpecificInstanceFields, devCatInstMonitoringFields, cim);
		} else if (UPOSPOSPrinterFlags.groupNameFound(groupname)) {
			inst = new UPOSPOSPrinterFlags(instancename,
					devCatSpecificInstanceFields, devCatInstMonitoringFields, cim );
		} else {
			// generic obj, nothing to handle advanced!
			inst = new UPOSBaseFlags(cim);
		}
		return inst;
	}
}
