/*
 * Singleton facade over device settings, most of it delegated to a remote IAndroidSettings binder
 * obtained in registerService. While that binder is absent, the delegating calls do nothing and
 * return false, an empty string or null instead of failing. Other calls go straight to platform
 * services or to hidden framework methods via reflection. registerService should run first,
 * because it stores the Context that the time zone, broadcast, Ethernet and audio methods use.
 * Listeners added with addListener are run each time the service connects.
 */
package com.rentalio.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rentalio.androidHelper.network.NetworkInfo;
import com.rentalio.androidHelper.shell.Shell;
import com.rentalio.androidHelper.wifi.api.WifiApManager;
import com.rentalio.utils.DateUtils;
import com.rentalio.utils.StringUtils;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class OSSettings {
    Context context;
    IAndroidSettings androidSettings;
    ServiceConnection serviceConnection;
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    static OSSettings instance = new OSSettings();

    /**
     * Every handler in this list is invoked on each service connection, in the order it was added.
     */
    List<RegisterHandler> handlerList;
    /**
     * Set on connect and left true after a disconnect; isAvailable tells whether the binder is
     * currently held.
     */
    boolean registered;

    public interface RegisterHandler {
        void onStarted();
        void onStoped();
    }

    public void addListener(RegisterHandler handler)
    {
        handlerList.add(handler);
    }

    private OSSettings()
    {
        handlerList = new ArrayList<>();
        androidSettings = null;
        registered = false;
    }

    public IAndroidSettings getAndroidSettings()
    {
        return androidSettings;
    }

    /**
     * Binds on a new thread and then blocks the caller for up to five seconds until a connection
     * callback notifies waitObject. Since connection callbacks arrive on the main thread, a call
     * made from the main thread waits the full timeout before the connection can complete.
     */
    public void registerService(final Context context)
    {
        final Object waitObject = new Object();
        serviceConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
              registered = true;
              androidSettings = IAndroidSettings.Stub.asInterface(service);
              // A handler that throws stops the remaining handlers but not the notify below, so
              // the waiting caller is still released.
              try {
                  for (RegisterHandler handler : handlerList)
                      handler.onStarted();
              }catch(Exception e)
              {

              }
              synchronized (waitObject)
              {
                  waitObject.notify();
              }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
              androidSettings = null;
              synchronized (waitObject)
              {
                  waitObject.notify();
              }
          }
        };

        this.context = context;
        // On any API level other than 17 the method returns at once with the context stored but no
        // binding, so every delegating method becomes a no-op.
        if (android.os.Build.VERSION.SDK_INT != 17)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("com.rentalio.service.SystemService");
                context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }).start();
        // wait up to five seconds for the service connection
        synchronized (waitObject) {
            try {
                waitObject.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void unRegisterService()
    {
        // Same API level check as in registerService, so unbinding only happens where a bind was
        // attempted.
        if (context!=null && android.os.Build.VERSION.SDK_INT == 17)
            context.unbindService(serviceConnection);
    }

    public boolean isAvailable()
    {
        return androidSettings!=null;
    }

    public Date getTime()
    {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public void setTime(Date date) throws Exception
    {
        // The date is turned into a date -s command run through the service's root shell; nothing
        // happens while unbound.
        String d = DateUtils.format("yyyyMMdd.HHmmss",date);
        String cmd = "date -s " + d;
        if (androidSettings != null)
            androidSettings.su(cmd);
    }

    /**
     * Posts the ACTION_TIME_CHANGED broadcast on the main looper so receivers refresh after a
     * clock change; needs the context stored by registerService.
     */
    public void updateTime()
    {
        final Intent timeChanged = new Intent(Intent.ACTION_TIME_CHANGED);
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(timeChanged);
            }
        });
    }
    public void enableAutoDateTime(boolean value) throws Exception
    {
        if (androidSettings != null)
            androidSettings.writeGlobalBoolean(Settings.Global.AUTO_TIME, value);
    }

    public void enableAutoTimeZone(boolean value) throws Exception
    {
        if (androidSettings != null)
            androidSettings.writeGlobalBoolean(Settings.Global.AUTO_TIME_ZONE,  value);
    }


    /**
     * Returns false while unbound, which cannot be told apart from the setting being off.
     */
    public boolean isAutoDateTime() throws Exception
    {
        if (androidSettings != null)
            return androidSettings.readGlobalBoolean(Settings.Global.AUTO_TIME);
        return false;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceUUID(Context context) throws NoSuchAlgorithmException {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String androidId = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);

        return StringUtils.getMD5(androidId + context.getPackageName());
    }

    public String generateRandomUUID()
    {
        return UUID.randomUUID().toString();
    }

    public boolean isAutoTimeZone() throws Exception
    {
        if (androidSettings != null)
            return androidSettings.readGlobalBoolean(Settings.Global.AUTO_TIME_ZONE);
        return false;
    }

    /**
     * Each ID is mapped to its canonical ID and added only once, keeping the order of
     * getAvailableIDs; contains is a linear scan per entry.
     */
    public List<String> getAvailableTimeZones()
    {
        String[] tz = TimeZone.getAvailableIDs();
        ArrayList<String> timeZones = new ArrayList<String>();
        for (int i =0; i < tz.length;i++)
        {
            if (!timeZones.contains(TimeZone.getTimeZone(tz[i]).getID()))
                timeZones.add (TimeZone.getTimeZone(tz[i]).getID());
        }
        return timeZones;
    }

    public String currentTimeZone()
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        return tz.getID();
    }

    /**
     * Uses the context stored by registerService, which must have been called first.
     */
    public void setTimeZone(String newTimeZone)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setTimeZone(newTimeZone);
    }
    public void setLanguage(String newLanguage)
    {
        // only plain language codes are passed to the root shell
        if (!newLanguage.matches("[A-Za-z_-]+"))
            return;
        // The value is lowercased before being set, so "en_US" is stored as "en_us".
        Shell.SU.run("setprop persist.sys.language " + newLanguage.toLowerCase());
    }

    public void setTimeZone(TimeZone timeZone)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setTimeZone(timeZone.getID());
    }

    public static OSSettings getInstance()
    {
        return instance;
    }

    /**
     * The prefix check is case sensitive: manufacturer "acme" with model "acme X1" gives "Acme
     * X1", while model "X1" gives "Acme X1" by joining the two.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer)+" "+model;
        }
    }


    /**
     * Only the first character changes; null or empty input yields an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns null when unbound or when the service has no config. The connected flag comes from
     * the Ethernet network state, and live link values from getEthernet overwrite the service's
     * values only while connected.
     */
    public EthernetConfig getEthernetConfig() throws Exception
    {
        if (androidSettings != null)
        {
            EthernetConfig config = androidSettings.getConfig();
            if (config != null)
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 config.connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected();
                if (config.connected)
                    getEthernet(connectivityManager, config);
                return config;
            }
        }
        return null;
    }

    /**
     * getWifiApState is not public API and is looked up by reflection; a missing method or failed
     * call propagates to the caller.
     */
    public boolean isEnabledHotSpot() throws Exception {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method method = manager.getClass().getMethod("getWifiApState");
        int tmp = ((Integer)method.invoke(manager));
        // 13: WIFI_AP_STATE_ENABLED
        return tmp == 13;
    }

    /**
     * Reports the access point state through WifiApManager, not whether Wi-Fi is switched on.
     */
    public boolean isWifiEnable(Context context){
        WifiApManager wifiApManager = new WifiApManager(context);
        return wifiApManager.isWifiApEnabled();
    }

    /**
     * Returns null while unbound. With the hotspot on, values are read from wlan0 and the gateway
     * is set to the device's own address; otherwise they come from WifiManager's DHCP info, and
     * connected reflects whether Wi-Fi is enabled, not whether it is associated.
     */
    public EthernetConfig getWifiConfig(Context context) throws Exception
    {
        EthernetConfig out = null;
        if (androidSettings != null)
        {
            WifiApManager wifiApManager = new WifiApManager(context);
            if (wifiApManager.isWifiApEnabled())
            {
                out = new EthernetConfig();
                NetworkInfo networkInfo = new NetworkInfo("wlan0");


                out.connected = true;
                out.dns = networkInfo.getDns();
                out.gw = networkInfo.getIpAddress();
                out.ipaddr = networkInfo.getIpAddress();
                out.netmask = networkInfo.getNetMask();

            } else {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = manager.getDhcpInfo();

                out = new EthernetConfig();
                out.connected = manager.isWifiEnabled();
                out.dns = intToInetAddress(dhcpInfo.dns1);
                out.gw = intToInetAddress(dhcpInfo.gateway);
                out.ipaddr = intToInetAddress(dhcpInfo.ipAddress);
                out.netmask = intToInetAddress(dhcpInfo.netmask);
            }

        }
        return out;
    }

    public void prepairAudioOutput(){
        try {
            if (androidSettings!=null)
            {
                AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

                // The service records the codec as the output channel before the hidden
                // AudioManager methods switch the active device list.
                androidSettings.writeSystemString("audio_output_channel","AUDIO_CODEC");



                // These hidden methods are found with getDeclaredMethod; if any is absent the
                // exception is caught below and only printed.
                Method setDeviceActiveMethod=audioManager.getClass().getDeclaredMethod("setAudioDeviceActive", ArrayList.class, String.class);
                Method activeAudioDevicesMethod=audioManager.getClass().getDeclaredMethod("getActiveAudioDevices", String.class);
                ArrayList activeAudioDevices = (ArrayList) audioManager.getClass().getDeclaredMethod("getAudioDevices", String.class).invoke(audioManager, "audio_devices_out");
                // keep only the codec output active
                List<String> removeDevices = new ArrayList();
                for (String audioDevice : (ArrayList<String>) activeAudioDevices) {
                    if (!audioDevice.equals("AUDIO_CODEC"))
                        removeDevices.add(audioDevice);
                }
                // Names are first collected into a separate list because removing from
                // activeAudioDevices while iterating it would throw
                // ConcurrentModificationException.
                while (removeDevices.size() > 0) {
                    activeAudioDevices.remove(removeDevices.get(0));
                    removeDevices.remove(0);
                }
                setDeviceActiveMethod.invoke(audioManager,activeAudioDevices, "audio_devices_out_active");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns an empty string while unbound, the same as a command with no output.
     */
    public String su(String command) throws Exception {
        if (androidSettings!=null)
            return androidSettings.su(command);
        return "";
    }

    public String sh(String command)throws Exception {
        if (androidSettings!=null)
            return androidSettings.sh(command);
        return "";
    }

    public boolean setEthernetConfig(EthernetConfig config) throws Exception
    {
        if (androidSettings!=null)
            return androidSettings.setConfig(config);
        return false;
    }

    /**
     * Formats the hardware address as uppercase two-digit hex pairs joined by hyphens, e.g. bytes
     * 0x0A, 0x1B give "0A-1B".
     */
    public String getMacAddress(String interfaceName) throws SocketException {
        NetworkInterface intf = NetworkInterface.getByName(interfaceName);
        byte[] mac = intf.getHardwareAddress();
        StringBuilder buf = new StringBuilder("");
        for (int idx=0; idx < mac.length; idx++) {
            String hs = Integer.toHexString(mac[idx]  & 0xFF).toUpperCase();
            if (hs.length() < 2) {
                buf.append(0);
            }
            buf.append(hs).append("-");
        }
        // Drops the hyphen appended after the last byte.
        buf = new StringBuilder(buf.substring(0, buf.length() - 1));
        return buf.toString();
    }

    /**
     * Fills dev_name, dns, gw, netmask and ipaddr from the Ethernet LinkProperties, taking the
     * first IPv4 entry of each collection. Returns true even when no IPv4 address is found;
     * returns false on any reflection failure, possibly with config partly filled.
     */
    public boolean getEthernet(ConnectivityManager mConnMgr, EthernetConfig config)  {
        try {
            // LinkProperties is read through reflection
            Method getLP = mConnMgr.getClass().getMethod("getLinkProperties", int.class);
            Object p = getLP.invoke(mConnMgr, ConnectivityManager.TYPE_ETHERNET);

            Method m = p.getClass().getMethod("getInterfaceName");
            config.dev_name = m.invoke(p).toString();


            Collection myDnses;
            Collection myRoutes;
            Collection myLinkAddresses;
            Iterator iterator;
            Object routeInfo;
            Method mInfo;
            Inet4Address info;


            m = p.getClass().getMethod("getDnses");
            myDnses = (Collection) m.invoke(p);
            m = p.getClass().getMethod("getRoutes");
            myRoutes = (Collection) m.invoke(p);
            m = p.getClass().getMethod("getLinkAddresses");
            myLinkAddresses = (Collection) m.invoke(p);


            iterator = myDnses.iterator();
            // Only the first IPv4 DNS server is kept.
            while (iterator.hasNext()) {
                Object dns = iterator.next();
                info = dns instanceof Inet4Address ? (Inet4Address) dns : null;
                if (info != null) {
                    config.dns = info.getHostAddress().toString();
                    break;
                }
            }

            iterator = myRoutes.iterator();
            while (iterator.hasNext()) {
                routeInfo = iterator.next();
                mInfo = routeInfo.getClass().getMethod("getGateway");
                if (mInfo == null) continue;
                Object gw = mInfo.invoke(routeInfo);
                info = gw instanceof Inet4Address ? (Inet4Address) gw : null;
                if (info != null) {
                    config.gw = info.getHostAddress().toString();
                    break;
                }
            }

            iterator = myLinkAddresses.iterator();
            while (iterator.hasNext()) {
                routeInfo = iterator.next();
                mInfo = routeInfo.getClass().getMethod("getAddress");
                if (mInfo == null) continue;
                Object addr = mInfo.invoke(routeInfo);
                info = addr instanceof Inet4Address ? (Inet4Address) addr : null;
                if (info != null) {
                    NetworkInterface networkInterface = NetworkInterface.getByName(config.dev_name);
                    if (networkInterface!=null) {
                        java.util.List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
                        // The netmask is replaced only when mode is 1 and the interface has at
                        // least two addresses, using the second entry's prefix length, e.g. 24
                        // becomes 255.255.255.0.
                        if (list.size() > 1 && config.mode == 1)
                            config.netmask = intToIP(list.get(1).getNetworkPrefixLength());
                    }
                    // Stops at the first IPv4 link address.
                    config.ipaddr = info.getHostAddress().toString();
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    // converts a network prefix length to a dotted netmask
    private String intToIP(short mask) {
        int b[] = new int[4];
        // Shifting all ones left by the host bit count leaves the prefix bits set: mask 24 gives
        // -1 << 8 = 0xFFFFFF00, printed as 255.255.255.0.
        int netmaskIp = -1 << (32 - mask);
        b[0] = (byte) ((netmaskIp & 0xff000000) >> 24);
        b[1] = (byte) ((netmaskIp & 0x00ff0000) >> 16);
        b[2] = (byte) ((netmaskIp & 0x0000ff00) >> 8);
        b[3] = (byte) (netmaskIp & 0x000000ff);
        return Integer.toString(b[0] & 0xff) + "." + Integer.toString(b[1] & 0xff) + "." + Integer.toString(b[2] & 0xff) + "." + Integer.toString(b[3] & 0xff);
    }

    /**
     * The least significant byte becomes the first octet, as in DhcpInfo fields: 0x0100A8C0 gives
     * 192.168.0.1. Returns null if the address cannot be built.
     */
    public String intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24))};

        try {
            InetAddress inetAddress = InetAddress.getByAddress(addressBytes);
            return inetAddress.getHostAddress();
        } catch(Exception e) {
            return null;
        }
    }


}
