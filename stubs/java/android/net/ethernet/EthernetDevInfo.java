// Stand-in for the ethernet port record of the home panel's own Android build (a device framework
// this machine lacks): the fields EthernetInfo reaches by reflection, carried through a Parcel.
package android.net.ethernet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * writeToParcel and CREATOR's createFromParcel pass the seven fields in one fixed order, so
 * changing the order on either side alone shifts every later field that is read back.
 */
public class EthernetDevInfo implements Parcelable {
    private String dev_name;
    private String ipaddr;
    private String netmask;
    private String gw;
    private String dns;
    private int mode;
    private String hwaddr;

    EthernetDevInfo(String devName) {
        dev_name = devName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dev_name);
        dest.writeString(ipaddr);
        dest.writeString(netmask);
        dest.writeString(gw);
        dest.writeString(dns);
        dest.writeInt(mode);
        dest.writeString(hwaddr);
    }

    public static final Creator<EthernetDevInfo> CREATOR = new Creator<EthernetDevInfo>() {
        @Override
        public EthernetDevInfo createFromParcel(Parcel in) {
            EthernetDevInfo info = new EthernetDevInfo(in.readString());
            info.ipaddr = in.readString();
            info.netmask = in.readString();
            info.gw = in.readString();
            info.dns = in.readString();
            info.mode = in.readInt();
            info.hwaddr = in.readString();
            return info;
        }

        @Override
        public EthernetDevInfo[] newArray(int size) {
            return new EthernetDevInfo[size];
        }
    };
}
