package com.wn.rdbd.dmi;

/**
 * Contract of IJavaCIMAdapter10, extended by the configuration parameters and the inventory back calls.
 */
public interface IJavaCIMAdapter11 extends IJavaCIMAdapter10
{
   /** sets a configuration parameter; returns 0 if set, -1 for an unknown name. */
   public abstract int    setConfigParameter(String name, String value);
   /** returns the value of a configuration parameter. */
   public abstract String getConfigParameter(String name);
   /** registers a back call of a device service. */
   public abstract void   addCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall);
   /** removes a registered back call of a device service. */
   public abstract void   removeCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall);
}
