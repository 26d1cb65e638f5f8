/*
 * Startup screen that makes sure the proxy service is running, registers the device's Firebase
 * push token with the server, handles the overlay and runtime permissions, and then tries to log
 * in to a saved device connection before opening MaestroMain. onCreate either waits for a
 * broadcast on FILTER or calls prepair directly. prepair uploads the token asynchronously and,
 * once the overlay question is settled, calls checkTelephoneState, which either requests
 * permissions (continued in onRequestPermissionsResult) or calls login. login picks a stored
 * connection, probes it on a background thread, and chains the login, getsettings and getsetting
 * requests. Most outcomes end by posting, through the main-thread handler, a start of MaestroMain
 * with an isLogin extra about a second later, or by showing the version-error dialog.
 */
package com.rentalio.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.service.EthernetConfig;
import com.rentalio.service.OSSettings;
import com.rentalio.utils.HttpHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The handler is created with the activity, on the main thread, so every Runnable the login thread
 * posts to it runs on the UI thread. notificationId is written by both the Firebase callback and
 * login, and the static isLogin and currentDeviceVersion keep the last results for other code to
 * read.
 */
public class SplashScreen extends Activity {
    /**
     * Request code for the overlay settings screen opened from showOverlayError; onActivityResult
     * matches on it to record that the user came back from that screen.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;
    /**
     * Compared with the reported version after its dots are removed, so "5.0.1" gives 501 and
     * passes while "4.9.9" gives 499 and is rejected.
     */
    final int MIN_VERSION = 501;
    /**
     * Set on each navigation to MaestroMain, true only on the successful settings path, and also
     * passed along as the isLogin extra.
     */
    static boolean isLogin;
    final Handler handler = new Handler();
    /**
     * Starts empty; login may replace it with the token stored in preferences, and the Firebase
     * callback replaces it whenever it delivers a different token.
     */
    String notificationId = "";
    /**
     * Holds the version digits as a number, written by the getsetting callback before the minimum
     * check, so it is set even when the version is rejected; it stays 0 until then.
     */
    static int currentDeviceVersion;

    public static int getCurrentDeviceVersion(){
        return currentDeviceVersion;
    }

    /**
     * The Firebase listener runs later, while the overlay check at the end runs at once, so login
     * can start before a new token arrives and then uses the token saved by an earlier callback.
     */
    private void prepair(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.d("RENTALIO_VOIP","TokenId:"+instanceIdResult.getToken());
                        // Returns early when the token equals the one already held, for example
                        // the stored token that login copied into notificationId, so an unchanged
                        // token is not uploaded again.
                        if(instanceIdResult.getToken().equals(notificationId))
                            return;
                        notificationId=instanceIdResult.getToken();
                        // commit writes synchronously, so the next login call, in this or a later
                        // start, reads the new token from FirebaseToken/TokenId.
                        SharedPreferences sharedPreferences = MaestroApp.getInstance().getSharedPreferences("FirebaseToken", 0);
                        SharedPreferences.Editor editor=sharedPreferences.edit();
                        editor.putString("TokenId",notificationId);
                        editor.commit();

                        try {
                            // Builds the same device description as login, without
                            // operationSystem, and sends it as the deviceId query value; the
                            // response and any error are ignored, and exceptions here, such as a
                            // missing contentVersion meta-data entry, are only printed.
                            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                            Log.d(app.packageName,"Token Id:"+notificationId);
                            Object contentVersion = app.metaData.get("contentVersion");
                            JSONObject json = new JSONObject();
                            json.put("deviceName", OSSettings.getInstance().getDeviceName());
                            json.put("deviceId", ProxyService.getUniqueId());
                            json.put("contentVersion", contentVersion.toString());
                            json.put("notificationId", notificationId);
                            // The hex text contains only 0-9 and A-F, so it can go into the query
                            // string without URL encoding.
                            String deviceId = toHex(json.toJSONString());
                            WebService.getInstance().getRequestAsync("/service/updatenotificationid?deviceId=" + deviceId, new HttpHelper.ResponseListener<String>() {
                                @Override
                                public void onResponse(String response, HashMap<String, List<String>> headers) {
                                }
                                @Override
                                public void onError(int resultCode, HashMap<String, List<String>> headers) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Continues straight away when overlays may be drawn or the user has already chosen to
        // continue (flag 2); otherwise the dialog asks first and its buttons decide how the flow
        // resumes.
        if (checkPermission() || MaestroApp.getInstance().isShowedOverlayDialog==2)
           checkTelephoneState();
        else
        {
            showOverlayError();
        }
    }

    /**
     * Broadcast action built in onCreate from the package name plus ".ProxyService.START"; it is
     * used only for the receiver's filter.
     */
    String FILTER;
    /**
     * Receives the FILTER broadcast registered in onCreate when the service had no instance yet.
     */
    BroadcastReceiver serviceStarted=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            prepair();
            // Unregistering inside onReceive makes the receiver fire once, so a repeated broadcast
            // does not start the token and login flow a second time.
            context.unregisterReceiver(serviceStarted);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_splashscree);

        ImageView imgLogo =  findViewById(R.id.imgSplashLogo);
        imgLogo.setImageResource(R.drawable.ic_splashscreen_logo_myhome);

        FILTER = this.getPackageName() + ".ProxyService.START";
        // The receiver is registered before startService so a broadcast sent while the service
        // starts is not missed; with an existing instance the flow starts immediately.
        if (null == ProxyService.getInstance()) {
            registerReceiver(serviceStarted, new IntentFilter(FILTER));
            Intent serviceIntent = new Intent(this, ProxyService.class);
            this.startService(serviceIntent);
        }
        else{
            prepair();
        }
    }

    /**
     * Two uppercase hex digits per ASCII char, for example "{" becomes "7B". Any other char is
     * sent as the hex of its six-char JSON escape, which the JSON text reads back as that char.
     */
    public static String toHex(String arg) {
        // Appends to a String in the loop. For a non-ASCII char such as U+00E9 it recurses on the
        // escape text (backslash, u, 00e9, lowercase from %04x) and yields 5C7530306539, twelve
        // hex digits for one char; a char outside the basic plane arrives as two surrogate chars
        // and becomes two escapes.
        String text="";
        for(int i=0;i<arg.length();i++)
        {
            char c = arg.charAt(i);
            // The (byte) cast is exact because c is below 0x80 on this branch, so %02X never sees
            // a negative value.
            text+= c < 0x80 ? String.format("%02X", (byte)c) : toHex(String.format("\\u%04x", (int)c));
        }
        return text;
    }

    /**
     * Filled at the start of login from the Wi-Fi settings; it stays null when reading them
     * throws.
     */
    EthernetConfig localIpConfig = null;
    private boolean isLocalNetwork(InetAddress localAddress, InetAddress cidr, InetAddress mask) {
        return ((localAddress.getAddress()[0] & mask.getAddress()[0] & cidr.getAddress()[0]) == cidr.getAddress()[0]) &&
                ((localAddress.getAddress()[1] & mask.getAddress()[1] & cidr.getAddress()[1]) == cidr.getAddress()[1]);
    }
    /**
     * Chooses a saved connection, repairs its map keys, and for a connection flagged as logged in
     * runs reachability checks and the login request chain on a new thread; otherwise it opens
     * MaestroMain logged out. It clears isLogin first so an earlier success is not reported while
     * this attempt runs.
     */
    private void login() throws UnsupportedEncodingException, PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        isLogin=false;
        SharedPreferences sharedPreferences = MaestroApp.getInstance().getSharedPreferences("FirebaseToken", 0);
        // Picks up the token stored by a Firebase callback, which may not have run yet for this
        // start; with nothing stored, notificationId keeps its current value.
        String token=sharedPreferences.getString("TokenId",null);
        if(token!=null)
        {
            notificationId=token;
        }
        ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        Object contentVersion = app.metaData.get("contentVersion");
        JSONObject json = new JSONObject();
        json.put("deviceName", OSSettings.getInstance().getDeviceName());
        json.put("deviceId", ProxyService.getUniqueId());
        json.put("contentVersion", contentVersion.toString());
        json.put("notificationId", notificationId);
        json.put("operationSystem", "ANDROID");
        Log.d("MyHome", json.toJSONString());
        // deviceId is fixed here, before the thread starts, and is what the login request carries.
        String deviceId = toHex(json.toJSONString());

        try
        {
            localIpConfig = OSSettings.getInstance().getWifiConfig(SplashScreen.this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Connections are stored as one Gson map from key to Connection; with nothing saved the
        // default "{}" gives an empty map, so no connection is chosen and the final else opens
        // MaestroMain logged out.
        String data = prefs.getString("Connections", "{}");
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Map<String, Connection>>() {}.getType();
        Map<String, Connection> connections = gson.fromJson(data,type);
        String connectionId = null;
        // A deviceSerial extra selects the connection whose stored serial matches it; the id taken
        // here equals that connection's key after the re-keying below.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("deviceSerial"))
        {
            String deviceSerial =  getIntent().getExtras().get("deviceSerial").toString();
            for(String key: connections.keySet())
            {
                Connection c = connections.get(key);
                if(c.getDeviceSerial() != null && deviceSerial.equals(c.getDeviceSerial()))
                {
                    connectionId = c.getId();
                    break;
                }
            }
        }

        // Re-key connections whose map key differs from their id
        List<String> removeKeys = new ArrayList<>();
        // Keys are collected first and moved afterwards because removing and putting while
        // iterating keySet would throw ConcurrentModificationException. If two entries carry the
        // same id, the one moved last replaces the other.
        for(String key: connections.keySet())
        {
            if(!key.equals(connections.get(key).getId()))
                removeKeys.add(key);
        }
        boolean changed=false;
        while(removeKeys.size()>0)
        {
            Connection c=connections.get(removeKeys.get(0));
            connections.remove(removeKeys.get(0));
            connections.put(c.getId(), c);
            removeKeys.remove(0);
            changed=true;
        }
        // Writes the map back only when at least one key moved, so an already consistent store is
        // not rewritten.
        if (changed) {
            String connectionsJson = gson.toJson(connections);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Connections", connectionsJson);
            editor.commit();
        }
        // Without a matching serial, the first connection flagged as logged in is used, in the
        // map's iteration order.
        if (connectionId == null) {
            for (String key : connections.keySet()) {
                Connection c = connections.get(key);
                if (c.isLogin()) {
                    connectionId = key;
                    break;
                }
            }
        }

        // get with a null id returns no connection.
        final Connection connection = connections.get(connectionId);

        // connectionId is tested first so connection is never dereferenced when no id was chosen;
        // only a connection already flagged as logged in gets the background login.
        if (connectionId != null && connection.isLogin()) {
            // Sockets, polling and requests run off the main thread; results reach the UI only
            // through handler posts.
            new Thread(new Runnable() {

                // A field of this Runnable, not a local, so the nested callbacks can set it and
                // the settings callback can read it afterwards.
                boolean isVersionError = false;

                @Override
                public void run() {
                    try {
                        Thread.currentThread().setName("LOGIN_THREAD");
                        Log.d("MAESTRO_LOG", "Thread START");

                        boolean isConnected = false;

                        // Cloud connections keep this local redirect address; direct connections
                        // replace it with whichever address answered the probe.
                        String server = "http://127.0.0.1:" + ProxyManager.REDIRECT_PORT;
                        // Closes the service's current proxy before a cloud connection starts a
                        // new one for its serial number.
                        ProxyService.getInstance().close();
                        if (connection.isCloud()) {
                            // A blank or missing serial number leaves isConnected false, which
                            // leads to the unreachable path.
                            if (connection.getSerialNumber() != null && !connection.getSerialNumber().trim().equals("")) {
                                ProxyService.getInstance().Start(connection.getSerialNumber());
                                // With 100 ms sleeps the loop checks the redirect client roughly
                                // 100 times before the deadline passes; an interrupt only cuts one
                                // sleep short.
                                long started = System.currentTimeMillis();
                                // Wait up to 10 seconds for the redirect client to connect
                                while (!ProxyService.getInstance().getProxyManager().redirectClient.isConnected() && (started + 10000) > System.currentTimeMillis()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }//endtry
                                }//endwhile
                                isConnected = ProxyService.getInstance().getProxyManager().redirectClient.isConnected();
                                if (isConnected) {
                                    // The remote address is kept on the in-memory connection and
                                    // reaches storage only when the getsetting callback saves the
                                    // map.
                                    connection.setExternalIp(ProxyService.getInstance().getProxyManager().redirectClient.getRemoteIpAddress());
                                }else {
                                    Log.d("MAESTRO_LOG", "NOT CONNECTED");
                                }//endif
                            }//endif
                        } else {
                            // The internal address is tried only while Wi-Fi reports connected,
                            // with a 1000 ms connect timeout; the socket is only a probe and is
                            // closed in finally whatever the outcome.
                            Socket socket = new Socket();
                            try {
                                ConnectivityManager cm = (ConnectivityManager) SplashScreen.this.getSystemService(Context.CONNECTIVITY_SERVICE);

                                NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                boolean isWIFI = activeNetwork != null && activeNetwork.isConnected();
                                if (isWIFI) {
                                    socket.connect(new InetSocketAddress(connection.getInternalIp(), ProxyManager.DEVICE_PORT), 1000);
                                    server = "http://" + connection.getInternalIp() + ":" + ProxyManager.DEVICE_PORT;
                                    isConnected = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (null != socket)
                                    try {
                                        socket.close();
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                            }
                            // Integer.parseInt throws for a missing or non-numeric port, which the
                            // catch treats like an unreachable external address.
                            if (!isConnected) {
                                // Check External IP
                                try {
                                    socket = new Socket();
                                    socket.connect(new InetSocketAddress(connection.getExternalIp(), Integer.parseInt(connection.getPort())), 1000);
                                    server = "http://" + connection.getExternalIp() + ":" + connection.getPort();
                                    isConnected = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (null != socket)
                                        try {
                                            socket.close();
                                        } catch (Exception ex) {
                                            // ignore
                                        }//endif
                                }//endtry
                            }
                        }
                        if (!isConnected) {
                            // Device could not be reached
                            SplashScreen.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SplashScreen.this, R.string.str_loginerror, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // A toast first, then MaestroMain logged out after 1000 ms; the
                            // failure branches below follow the same pattern with their own
                            // message.
                            SplashScreen.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(SplashScreen.this, MaestroMain.class);
                                    isLogin = false;
                                    i.putExtra("isLogin", isLogin);
                                    startActivity(i);
                                    finish();
                                }
                            }, 1000);
                        } else {
                            // Try to Login
                            try {
                                // The host is set before login so every following request goes to
                                // the server that answered. User name and password are URL-encoded
                                // as UTF-8; deviceId is already hex.
                                WebService.getInstance().setHost(server);
                                WebService.getInstance().login("/service/login?userName=" + URLEncoder.encode(connection.getUserName(), "UTF-8") + "&password=" + URLEncoder.encode(connection.getPassword(), "UTF-8") + "&deviceId=" + deviceId, new HttpHelper.ResponseListener<String>() {
                                    @Override
                                    public void onResponse(String responseLogin, HashMap<String, List<String>> header) {
                                        Log.d("MAESTRO_LOG", "LOGIN RESPONSE");
                                        // Runs only after a successful login response; the
                                        // settings text fetched here is what gets passed to
                                        // MaestroMain.
                                        WebService.getInstance().getRequestAsync("/service/getsettings", new HttpHelper.ResponseListener<String>() {
                                            @Override
                                            public void onResponse(String response, HashMap<String, List<String>> header) {
                                                System.out.println("Setting Size:" + response.length());
                                                // Reads the device serial and version; its callback
                                                // decides whether a version error stops the flow.
                                                WebService.getInstance().getRequest("/service/getsetting", new HttpHelper.ResponseListener<String>() {
                                                    @Override
                                                    public void onResponse(String result, HashMap<String, List<String>> header) {
                                                        try {
                                                            JSONObject returnData = (JSONObject) new JSONParser().parse(result);
                                                            // A missing deviceSerial or version key makes
                                                            // toString throw, and the catch below turns that
                                                            // into a version error.
                                                            String deviceSerial = returnData.get("deviceSerial").toString();
                                                            String webVersion = returnData.get("version").toString();
                                                            if (webVersion == null || webVersion.trim().equals("")) {
                                                                isVersionError = true;
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showVersionError();
                                                                    }
                                                                });
                                                            } else {
                                                                // The version digits are joined into one number, so
                                                                // "6.0.0" gives 600; any character other than digits
                                                                // and dots throws NumberFormatException, which ends
                                                                // in the version-error dialog.
                                                                currentDeviceVersion = new Integer(webVersion.replaceAll("\\.", ""));
                                                                if (new Integer(webVersion.replaceAll("\\.", "")) < MIN_VERSION) {
                                                                    isVersionError = true;
                                                                    handler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            showVersionError();
                                                                        }
                                                                    });
                                                                }//endif
                                                            }//endif
                                                            // The whole map is saved, so the re-keyed entries
                                                            // and any external IP found for a cloud connection
                                                            // are stored together with the new serial, login
                                                            // time and version flag.
                                                            connection.setDeviceSerial(deviceSerial);
                                                            connection.setLastLogin(System.currentTimeMillis());
                                                            connection.setVersionError(isVersionError);

                                                            // The map is serialized before setLogin(true), so
                                                            // the stored login flag keeps its earlier value,
                                                            // which was true for this connection.
                                                            String json = gson.toJson(connections);
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            editor.putString("Connections", json);
                                                            if (!isVersionError) {
                                                                // Connection is set to login
                                                                connection.setLogin(true);
                                                            }
                                                            editor.commit();

                                                            if (isVersionError) {
                                                                return;
                                                            }//endif
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                            isVersionError = true;
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showVersionError();
                                                                }
                                                            });
                                                        }//endtry
                                                    }

                                                    // Any failure of the getsetting request is shown as
                                                    // a version error rather than a connection error.
                                                    @Override
                                                    public void onError(int resultCode, HashMap<String, List<String>> header) {
                                                        // Version Error View
                                                        isVersionError = true;
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showVersionError();
                                                            }
                                                        });
                                                    }
                                                });

                                                // This check sees only a version error that the
                                                // getsetting callback had already flagged by the
                                                // time getRequest returned.
                                                if (isVersionError) {
                                                    return;
                                                }

                                                json.put("notificationId", notificationId);
                                                // After 1000 ms the main screen opens in a fresh
                                                // task, clearing the splash screen from the back
                                                // stack; isAlarm is true only when the extra exists
                                                // and is true.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent i = new Intent(SplashScreen.this, MaestroMain.class);
                                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        isLogin = true;
                                                        boolean isAlarm = getIntent().getExtras() != null && getIntent().getExtras().containsKey("isAlarm") && getIntent().getExtras().getBoolean("isAlarm");
                                                        connection.setLogin(true);
                                                        // The main screen gets the connection's toId value,
                                                        // the alarm flag, the login flag and the settings
                                                        // text.
                                                        i.putExtra("connectionId", connection.toId());
                                                        i.putExtra("isAlarm", isAlarm);
                                                        i.putExtra("isLogin", isLogin);
                                                        try {
                                                            // Drop logo images from page controls before passing the settings on
                                                            JSONObject settingsJSON = (JSONObject) new JSONParser().parse(response);
                                                            // Pages without controls, a null controls value and
                                                            // control entries that are not JSON objects are left
                                                            // untouched.
                                                            if (settingsJSON.containsKey("pageList")) {
                                                                JSONArray pageList = (JSONArray) settingsJSON.get("pageList");
                                                                for (Object pageObject : pageList) {
                                                                    JSONObject pageJSON = (JSONObject) pageObject;
                                                                    if (pageJSON.containsKey("controls")) {
                                                                        JSONArray controls = (JSONArray) pageJSON.get("controls");
                                                                        if (controls == null)
                                                                            continue;
                                                                        for (Object control : controls) {
                                                                            if (control instanceof JSONObject) {
                                                                                ((JSONObject) control).remove("logoImage");
                                                                            }//endif
                                                                        }//endfor
                                                                    }//endif
                                                                }//endfor
                                                            }//endif

                                                            // On success the stripped settings are
                                                            // re-serialized; the raw response is used only when
                                                            // parsing or casting fails.
                                                            i.putExtra("settings", settingsJSON.toJSONString());
                                                        } catch (Exception e) {
                                                            // Fall back to the raw settings
                                                            i.putExtra("settings", response);
                                                        }
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                }, 1000);
                                            }

                                            @Override
                                            public void onError(int resultCode, HashMap<String, List<String>> header) {
                                                // A 401 from getsettings is reported as a login
                                                // error; any other code as a connection error. Both
                                                // open MaestroMain logged out after 1000 ms.
                                                if (resultCode == 401) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(SplashScreen.this, R.string.str_loginerror, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                                            isLogin = false;
                                                            intent.putExtra("isLogin", isLogin);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }, 1000);
                                                } else {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(SplashScreen.this, R.string.str_connectionerror, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                                            isLogin = false;
                                                            intent.putExtra("isLogin", isLogin);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }, 1000);
                                                }//endif
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int resultCode, HashMap<String, List<String>> header) {
                                        // Same split for the login request itself: 401 means the
                                        // credentials were refused, other codes are treated as a
                                        // connection failure.
                                        if (resultCode == 401) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SplashScreen.this, R.string.str_loginerror, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                                    isLogin = false;
                                                    intent.putExtra("isLogin", isLogin);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 1000);
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SplashScreen.this, R.string.str_connectionerror, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                                    isLogin = false;
                                                    intent.putExtra("isLogin", isLogin);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 1000);
                                        }//endif
                                    }
                                });
                            } catch (Exception ex) {
                                // Exceptions while building or sending the login request, for
                                // example from encoding a missing user name, end like a connection
                                // error.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SplashScreen.this, R.string.str_connectionerror, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                        isLogin = false;
                                        intent.putExtra("isLogin", isLogin);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 1000);
                            }//endtry
                        }//endif

                    } catch (Exception ex) {
                        // Any other exception in the thread, such as from the proxy calls, also
                        // ends in a connection-error toast and a logged-out MaestroMain.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SplashScreen.this, R.string.str_connectionerror, Toast.LENGTH_SHORT).show();
                            }
                        });
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                                isLogin = false;
                                intent.putExtra("isLogin", isLogin);
                                startActivity(intent);
                                finish();
                            }
                        }, 1000);
                    }//endtry
                }
            }).start();
        } else {
            // No usable connection: MaestroMain opens logged out after the same 1000 ms delay used
            // elsewhere.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                    isLogin = false;
                    intent.putExtra("isLogin", isLogin);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    /**
     * Not cancelable, so OK is the only way out, and it opens MaestroMain logged out. It is always
     * reached through handler posts because a dialog must be shown on the UI thread.
     */
    private void showVersionError(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreen.this);
        dialog.setCancelable(false);
        dialog.setIcon(R.mipmap.ic_error);
        dialog.setTitle(R.string.str_version_error);
        dialog.setMessage(R.string.str_version_errormessage);
        dialog.setPositiveButton(R.string.str_dialogmessage_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(SplashScreen.this, MaestroMain.class);
                isLogin = false;
                intent.putExtra("isLogin", isLogin);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Continue records flag 2 and goes on without the permission; OK opens the system overlay
     * settings for this package with the request code that onActivityResult looks for.
     */
    private void showOverlayError(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreen.this);
        dialog.setCancelable(false);
        dialog.setIcon(R.mipmap.ic_warning);
        dialog.setTitle("Voip Dialog");
        dialog.setMessage("You must allow display over other app");
        dialog.setNegativeButton(R.string.str_dialogmessage_contiune, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MaestroApp.getInstance().isShowedOverlayDialog=2;
                checkTelephoneState();
            }
        });
        dialog.setPositiveButton(R.string.str_dialogmessage_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(myIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        });
        dialog.show();
    }
    /**
     * Adds nothing to the default resume behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flag 1 means the user came back from the overlay settings; it is moved to 2 first so
        // later onStart calls do not run the permission and login flow again.
        if (MaestroApp.getInstance().isShowedOverlayDialog == 1) {
            MaestroApp.getInstance().isShowedOverlayDialog = 2;
            checkTelephoneState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * On API 23 and above all four permissions are requested together whenever any one is missing,
     * with request code 2 handled in onRequestPermissionsResult; below 23 they are granted at
     * install and login runs directly. Exceptions from login are only printed, leaving the splash
     * screen open.
     */
    private void checkTelephoneState(){
        try {
            if(Build.VERSION.SDK_INT >= 23){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.CAMERA,Manifest.permission.MODIFY_AUDIO_SETTINGS,Manifest.permission.RECORD_AUDIO},2 /* Request Code*/);

                }else{
                    login();
                }
            }else{
                login();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 overlays need no runtime grant, so the result is true; a true result also sets
     * flag 2 so later checks skip the dialog.
     */
    public boolean checkPermission()
    {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.canDrawOverlays(this))
            {
                permission = false;
            }
        }
        if (permission)
            MaestroApp.getInstance().isShowedOverlayDialog = 2;
        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Only the first result is checked, which is READ_PHONE_STATE as the first entry
                // of the request array; an empty array, as when the request is interrupted, counts
                // as denied and closes the screen.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    Toast.makeText(SplashScreen.this,R.string.str_permissionerror,Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    try {
                        // Only the three checked exceptions are caught here; other exceptions from
                        // login propagate to the framework.
                        login();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                // Request codes other than 2 are left to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the overlay settings screen sets flag 1; the permission is not
        // checked here, and onStart turns the flag into 2 and continues with checkTelephoneState.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            MaestroApp.getInstance().isShowedOverlayDialog = 1;
        }
    }
}
