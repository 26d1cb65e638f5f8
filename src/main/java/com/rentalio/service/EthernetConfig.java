/*
 * Holds one network interface's settings (device name, address, netmask, gateway, DNS, two integer
 * flags and a connected flag) and carries them between processes as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so the two must
 * change together. A separate static helper fetches the device's public address over HTTP and
 * caches it in static fields that all instances share.
 */
package com.rentalio.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentalio.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EthernetConfig implements Parcelable {
    public String dev_name = "";
    public String ipaddr = "";
    public String netmask = "";
    public String gw = "";
    public String dns = "";
    public int mode = 0;
    public int conf = 0;
    public boolean connected;

    /**
     * Tick count from DateUtils.getTickCount() at the moment internetIp was last stored, compared
     * against the same clock to age the cache.
     */
    static long lastUpdateTime; //milliseconds
    static String internetIp;

    public EthernetConfig(){

    }

    /**
     * Field order here must match writeToParcel one to one, or every later field is read from the
     * wrong slot.
     */
    protected EthernetConfig(Parcel in) {
        dev_name = in.readString();
        ipaddr = in.readString();
        netmask = in.readString();
        gw = in.readString();
        dns = in.readString();
        mode = in.readInt();
        conf = in.readInt();
        // The flag travels as a byte written as 1 or 0, so any nonzero byte reads back as true.
        connected = in.readByte() != 0;
    }

    public static final Creator<EthernetConfig> CREATOR = new Creator<EthernetConfig>() {
        @Override
        public EthernetConfig createFromParcel(Parcel in) {
            return new EthernetConfig(in);
        }

        @Override
        public EthernetConfig[] newArray(int size) {
            return new EthernetConfig[size];
        }
    };

    /**
     * Returns the cached address unless forceUpdate is set, nothing is cached yet, or an hour has
     * passed since the last fetch; otherwise it performs a GET with 5 s connect and read timeouts
     * and no redirects. Any non-200 status or exception returns null and leaves the previous cache
     * and timestamp untouched.
     */
    public static String getInternetIp(boolean forceUpdate) throws IOException {
        try {
            // cached address is kept for one hour
            if (internetIp != null && !forceUpdate && lastUpdateTime + 60*60*1000L > DateUtils.getTickCount())
                return internetIp;

            URL url = new URL("http://api.vendor.example/api/v1/ip");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            try {

            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // The reply is capped at 100 bytes: once the buffer is full, read is asked for zero
            // bytes, returns 0 and ends the loop, so longer bodies are truncated.
            byte[] buffer = new byte[100];
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int total = 0;
                int len;
                InputStream stream = conn.getInputStream();
                try {
                    while ( (len = stream.read(buffer, total,buffer.length - total) ) > 0)
                        total+=len;
                } finally {
                    stream.close();
                }
                // Trimming drops surrounding whitespace or a trailing newline before the value is
                // cached.
                internetIp =  new String(buffer,0,total).trim();
                lastUpdateTime = DateUtils.getTickCount();
                return internetIp;
            }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public boolean isDhcp()
    {
        // Only mode 1 counts, so the default 0 and every other value report false.
        return mode==1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(dev_name);
        parcel.writeString(ipaddr);
        parcel.writeString(netmask);
        parcel.writeString(gw);
        parcel.writeString(dns);
        parcel.writeInt(mode);
        parcel.writeInt(conf);
        parcel.writeByte((byte) (connected ? 1 : 0));
    }
}
