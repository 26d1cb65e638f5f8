// Stand-in for the ethernet manager of the home panel's own Android build (a device framework
// this machine lacks): one port, eth0, set to DHCP, whose addresses the panel's dhcp properties give.
package android.net.ethernet;

import java.util.Collections;
import java.util.List;

public class EthernetManager {
    private static final EthernetManager instance = new EthernetManager();
    private final EthernetDevInfo eth0 = new EthernetDevInfo("eth0");

    public static EthernetManager getInstance() {
        return instance;
    }

    public List<EthernetDevInfo> getDeviceNameList() {
        return Collections.singletonList(eth0);
    }

    public boolean isDhcp() {
        return true;
    }
}
