/*
 * Android service that holds the app's proxy state: a ProxyManager for the redirect to a home's
 * web service, a SIP proxy client built once in onCreate, and a Wi-Fi lock for calls. Other code
 * reaches it through the static instance, which is set in onCreate and cleared in onDestroy, so
 * getInstance returns null while the service isn't running. Start gets the source id from
 * getUniqueId and passes it with the serial number to the manager, and onDestroy closes the
 * redirect and releases the lock.
 */
package com.rentalio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.tools.Proxy.SIPProxyClient;
import com.rentalio.service.OSSettings;
import com.rentalio.utils.StringUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Keeps the proxy connections of the app. Announces itself with the broadcast
 * "<package>.ProxyService.START" once created.
 */
public class ProxyService extends Service {
    static ProxyService instance;
    static final int SIP_PORT = 5060;
    ProxyManager proxyManager = new ProxyManager();
    SIPProxyClient sipClient;
    WifiManager.WifiLock wifiLock;

    public static ProxyService getInstance() {
        return instance;
    }

    /**
     * Upper-case MD5 of the device UUID and the package name, as SIPProxyClient.getUniqueId.
     */
    public static String getUniqueId() throws NoSuchAlgorithmException {
        return StringUtils.getMD5(OSSettings.getInstance().getDeviceUUID(MaestroApp.getInstance()) + MaestroApp.getInstance().getPackageName()).toUpperCase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The ids are set for each call (SIPProxyClient.voipReceive).
        sipClient = new SIPProxyClient("", SIP_PORT, "", SIP_PORT, 7078);
        sendBroadcast(new Intent(getPackageName() + ".ProxyService.START"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is only set up on API 26 and above, where a channel is
        // needed; otherwise, or without the isForeground extra, the service stays a plain started
        // service.
        if (intent != null && intent.getBooleanExtra("isForeground", false) && Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("ProxyService", "MyHome", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "ProxyService").setSmallIcon(R.mipmap.ic_warning).build());
        }
        // START_STICKY lets the system recreate the service after killing it, and then
        // onStartCommand may get a null intent, which the check above allows.
        return START_STICKY;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public SIPProxyClient getSipClient() {
        return sipClient;
    }

    public void Start(String serialNumber) throws Exception {
        proxyManager.Start(getUniqueId(), serialNumber);
    }

    public void close() {
        proxyManager.close();
    }

    /**
     * Synchronized with releaseWifiLock so the lock is created only once; the isHeld check keeps
     * repeated calls from acquiring it twice.
     */
    public synchronized void holdWifiLock() {
        if (wifiLock == null)
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MAESTRO_VOIP");
        if (!wifiLock.isHeld())
            wifiLock.acquire();
    }

    public synchronized void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    @Override
    public void onDestroy() {
        close();
        releaseWifiLock();
        // Cleared after the connections are closed, so getInstance stops returning this service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
