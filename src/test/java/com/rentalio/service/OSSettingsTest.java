/*
 * Checks OSSettings under Robolectric in three ways: a display name built from Build's maker and
 * model, a device id hashed from ANDROID_ID plus the package name, and settings calls that travel
 * as Parcels through a binder with no local interface. The binder test swaps the singleton's
 * androidSettings field for a proxy and clears it afterwards.
 */
package com.rentalio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OSSettingsTest {

    @Test
    public void deviceNameJoinsMakerAndModelOnce() {
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setModel("HomePanel 7");
        assertEquals("Rockchip HomePanel 7", OSSettings.getInstance().getDeviceName());
        // When the model already starts with the maker, the maker is not added twice, so "rockchip
        // rk3288" gives "Rockchip rk3288". "HomePanel 7" above instead gets "Rockchip " put in
        // front.
        ShadowBuild.setModel("rockchip rk3288");
        assertEquals("Rockchip rk3288", OSSettings.getInstance().getDeviceName());
    }

    @Test
    public void deviceIdIsTheMd5OfAndroidIdAndPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // MD5 runs over the UTF-8 bytes of the id followed by the package name. BigInteger with
        // signum 1 reads the digest as unsigned and %032x zero-pads it, so a digest with leading
        // zero bytes still gives 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("a1b2c3d4e5f60718" + context.getPackageName()).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)),
                OSSettings.getInstance().getDeviceUUID(context));
    }

    @Test
    public void boundSettingsServiceAnswersThroughTheBinder() throws Exception {
        final List<String> calls = new ArrayList<>();
        final IAndroidSettings.Stub service = new IAndroidSettings.Stub() {
            public String su(String command) { calls.add("su " + command); return "done"; }
            public String sh(String command) { return null; }
            public void writeGlobalBoolean(String name, boolean value) { calls.add(name + "=" + value); }
            public boolean readGlobalBoolean(String name) { return name.equals(Settings.Global.AUTO_TIME); }
            public void writeSystemString(String name, String value) { }
            public EthernetConfig getConfig() { return null; }
            public boolean setConfig(EthernetConfig config) {
                calls.add(config.dev_name + " " + config.ipaddr + " " + config.mode);
                return true;
            }
        };
        // another process's binder: no local interface, every call goes through a Parcel
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        OSSettings settings = OSSettings.getInstance();
        // asInterface finds no local interface on this Binder, so it returns a proxy that marshals
        // every call. The field sits on the shared singleton, which is why finally puts null back.
        settings.androidSettings = IAndroidSettings.Stub.asInterface(remote);
        try {
            EthernetConfig config = new EthernetConfig();
            config.dev_name = "eth0";
            config.ipaddr = "192.0.2.20";
            config.mode = 0;
            assertTrue(settings.setEthernetConfig(config));
            assertEquals("done", settings.su("sync"));
            settings.enableAutoDateTime(false);
            // This is true although false was just written, because the stub's readGlobalBoolean
            // answers true for AUTO_TIME whatever was stored.
            assertTrue(settings.isAutoDateTime());
            assertEquals(Arrays.asList("eth0 192.0.2.20 0", "su sync", Settings.Global.AUTO_TIME + "=false"), calls);
        } finally {
            settings.androidSettings = null;
        }
    }
}
