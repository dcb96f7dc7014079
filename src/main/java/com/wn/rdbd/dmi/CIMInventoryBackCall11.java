package com.wn.rdbd.dmi;

/**
 * Back call a device service registers with JavaCIMAdapter.addCIMInventoryBackCallListener().
 */
public interface CIMInventoryBackCall11
{
   /** called on each inventory query (get) that reaches the instance of this device service. */
   public abstract void   CIMInventorQueryOccurred(String groupName, String instanceName);

   /** called by the TCP server command "call"; the returned text is sent back to the client. */
   public abstract String CIMInventoryCALLCommandReceived(String devCat, String openName, String methodName, String[] argList, int argListLen) throws Exception;
}
