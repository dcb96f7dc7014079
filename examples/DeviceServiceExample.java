// What a device service does with the adapter, through its public API only.
// Run after the build: java -cp target/classes examples/DeviceServiceExample.java
import com.wn.rdbd.dmi.CIMInventoryBackCall11;
import com.wn.rdbd.dmi.JavaCIMAdapter;

public class DeviceServiceExample {
   public static void main(String[] args) throws Exception {
      // The first argument is the device category, which must name a configured group, and the
      // second is the open name of this instance; InventoryTest expects them to be stored as
      // CONF_CATEGORY and CONF_OPENNAME.
      JavaCIMAdapter cim = new JavaCIMAdapter("JXFS_ATM", "EXAMPLE_ATM");
      cim.addCIMInventoryBackCallListener(new CIMInventoryBackCall11() {
         public void CIMInventorQueryOccurred(String groupName, String instanceName) {
            System.out.println("queried: " + groupName + "." + instanceName);
         }
         // Only the method "echo" is accepted; any other name throws. The result is the method
         // name followed by each argument, so echo with a and b returns "echo a b". The loop is
         // bounded by argListLen, not by argList.length.
         public String CIMInventoryCALLCommandReceived(String devCat, String openName, String methodName, String[] argList, int argListLen) throws Exception {
            if (!methodName.equals("echo")) throw new Exception("unknown method " + methodName);
            String ret = methodName;
            for (int i = 0; i < argListLen; i++) ret += " " + argList[i];
            return ret;
         }
      });
      cim.setInventoryEntry("CONF_DESCRIPTION", "Example ATM");
      cim.setInventoryEntry("CONF_DRIVER_VERSION", "1.0");
      // The thresholds are set before the value, so CASHCOUNTER_1_STATE, printed below, is derived
      // from both entries.
      cim.setInventoryEntry("CASHCOUNTER_1_THRESHOLDS", "0,10,90,100");
      cim.setInventoryEntry("CASHCOUNTER_1_VALUE", "5");
      cim.addMonitoringEntry(JavaCIMAdapter.NOTICE, 5, 0, "example device is online", "");
      // This writes the inventory out now instead of waiting for the next automatic write.
      cim.updateInventoryEntries();
      System.out.println("CASHCOUNTER_1_STATE=" + cim.getInventoryEntry("CASHCOUNTER_1_STATE"));
      System.out.println("press ENTER to end (meanwhile try: java -cp target/classes com.wn.rdbd.dmi.TestMain localhost 1121)");
      // This blocks so that the adapter and its TCP server stay up while another process queries
      // them.
      System.in.read();
      // DisposeTest shows that the last dispose writes the inventory and stops the TCP server.
      cim.dispose();
   }
}
