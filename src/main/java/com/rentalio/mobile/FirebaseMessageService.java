/*
 * Handles Firebase push messages. Each data message with a "msg" entry is parsed as JSON and
 * either turned into an alarm notification or handed to the running ProxyService's SIP client as a
 * VoIP message. Both paths first match the message against the connections saved in default
 * SharedPreferences and ignore it when no connection's device serial matches. onNewToken stores
 * refreshed tokens in a separate "FirebaseToken" preferences file.
 */
package com.rentalio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.mobile.tools.serialize.JsParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.utils.DateUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";
    /**
     * Starts empty and is never assigned in this class, so getTokenId returns an empty string
     * here; the token itself is persisted by onNewToken.
     */
    private static String tokenId = "";

    public static String getTokenId() {
        return tokenId;
    }

    @Override
    public void onNewToken(String token) {
        // commit writes synchronously, under key TokenId in the private (mode 0) "FirebaseToken"
        // preferences.
        MaestroApp.getInstance().getSharedPreferences("FirebaseToken", 0).edit().putString("TokenId", token).commit();


    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled, and messages without a "msg" key are dropped. Any
        // exception from parsing, building the notification or the VoIP dispatch is printed, not
        // rethrown.
        if (remoteMessage.getData().size() > 0) {
            String msg = "";
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("msg")) {
                msg = data.get("msg");
                Log.d("RENTALIO_VOIP", msg);

                try {
                    Notification notification = prepareNotification(this, msg);
                    if (notification != null) {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The small icon id, which prepareNotification always sets to
                        // ic_notification_logo, serves as the notification id, so a new alarm
                        // replaces an earlier one still shown; a null result from the VoIP path
                        // posts nothing.
                        manager.notify(notification.icon, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }
    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "OnDeletedMessages");
        super.onDeletedMessages();


    }
    /**
     * Returns a notification only for alarm messages, meaning those with a "type" key. VoIP
     * messages are dispatched as a side effect and yield null, as does any message whose serial
     * matches no saved connection. Parse errors or missing "message" or "time" keys throw to the
     * caller.
     */
    private Notification prepareNotification(Context context, String msg) throws Exception
    {
        Notification notification = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Connections is a JSON object mapping keys to Connection. The default "{}" yields an
        // empty map, so with nothing saved every message is ignored.
        String serialize = preferences.getString("Connections", "{}");

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        Type listType = new TypeToken<Map<String, Connection>>(){}.getType();
        Map<String , Connection> connections = gson.fromJson(serialize, listType);
        JSONParser parser = new JSONParser();
        JSONObject msgObj = (JSONObject) parser.parse(msg);

        if (msgObj.containsKey("type"))
        {
            String type = msgObj.get("type").toString();
            String message = msgObj.get("message").toString();
            // deviceSerial is optional, but without it name stays null and the message is dropped
            // below.
            String deviceSn = msgObj.containsKey("deviceSerial") ? msgObj.get("deviceSerial").toString() : null;
            String name = null;
            if (deviceSn != null)
            {
                // The first connection whose serial equals deviceSerial supplies the name shown in
                // the title.
                for (String k : connections.keySet() )
                {
                    Connection c = connections.get(k);
                    if (c.getDeviceSerial() != null && deviceSn.equals(c.getDeviceSerial()))
                    {
                        name = c.getConnectionName();
                        break;
                    }
                }
            }
            if (name == null)
                return null;
            // time becomes the notification timestamp, which setWhen takes as milliseconds since
            // the epoch.
            long time = Long.parseLong(msgObj.get("time").toString());
            // The large icon depends on type: thief, fire, gas and flooding each have their own
            // drawable, and any other type keeps the logo.
            int icon = R.drawable.ic_notification_logo;
            if (type.equals("thief"))
                icon = R.drawable.ic_notification_thief;
            if (type.equals("fire"))
                icon = R.drawable.ic_notification_fire;
            if (type.equals("gas"))
                icon = R.drawable.ic_notification_gas;
            if (type.equals("flooding"))
                icon = R.drawable.ic_notification_foolding;

            //Setting up Notification sound
            Uri alarmSound = Uri.parse("android.resource://com.rentalio.inspinia/2131558400");
            NotificationManager manager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8.0 and later, sound and importance belong to the channel, which is
            // created on every alarm with the same id and settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                int importance = android.app.NotificationManager.IMPORTANCE_MAX;
                NotificationChannel mChannel = new NotificationChannel("MyHome_channel_1", "MyHome", importance);
                mChannel.setSound(alarmSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                manager.createNotificationChannel(mChannel);
            }


            // Tapping opens SplashScreen with isAlarm and the serial. FLAG_UPDATE_CURRENT makes
            // these extras replace those of a still-pending intent with request code 0.
            Intent intent = new Intent(context, SplashScreen.class);
            intent.putExtra("isAlarm", true);
            intent.putExtra("deviceSerial", deviceSn);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = context.getString(com.ixrono.test.R.string.app_name);
            NotificationCompat.Builder builder1 = new NotificationCompat.Builder(context).setVisibility(2);

            // Before 8.0 there are no channels, so the sound is set on the notification itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder1.setChannelId("MyHome_channel_1");
            else
                builder1.setSound(alarmSound);

            builder1
            .setLights(Color.BLUE, 100, 6000)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentText(message)
                    .setContentTitle(title + "(" + name + ")")
                    .setWhen(time)
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                    .setContentIntent(pendingIntent);

            notification = builder1.build();
            // Auto-cancel removes the notification when tapped. DEFAULT_VIBRATE adds the default
            // vibration.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

        }
        else
        {
            // Messages without "type" are handled only when messageType is "voip". Their "message"
            // holds nested JSON that JsParser turns into a SIPMessage.
            if (msgObj.containsKey("messageType") && msgObj.get("messageType").equals("voip"))
            {
                JsParser p = new JsParser();
                JSONObject messageObj = (JSONObject) parser.parse(msgObj.get("message").toString());

                SIPMessage message = (SIPMessage) p.deserialize(
                        messageObj.toJSONString(), SIPMessage.class);
                if (message != null)
                {
                    boolean hasClient = false;
                    // A connection with a null serial makes equals throw; that exception is
                    // printed and the loop moves on to the next connection.
                    for (Connection c : connections.values())
                    {
                        try {
                            if (c.getDeviceSerial().equals(message.getClientId()) )
                            {
                                hasClient = true;
                                break;
                            }
                        }catch (Exception ignored){
                            ignored.printStackTrace();
                        }
                    }
                    if (!hasClient) return null;

                    Log.d("RENTALIO_VOIP", "Service status:" + (ProxyService.getInstance() != null));
                    Intent serviceIntent = null;
                    // If the service is not running, it is started, as a foreground service on 8.0
                    // and later, with isForeground set. The thread then sleeps 500 ms before
                    // polling for its instance.
                    if (ProxyService.getInstance() == null)
                    {
                        Log.d("RENTALIO_VOIP", "Service Starting");
                        serviceIntent = new Intent(context, ProxyService.class);
                        serviceIntent.putExtra("isForeground", true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.startForegroundService(serviceIntent);
                        else
                            context.startService(serviceIntent);

                        Thread.sleep(500);
                        Log.d("RENTALIO_VOIP", "Service Started");
                    }
                    long max = DateUtils.getTickCount();
                    // wait up to 10 seconds for the SIP client to come up
                    while ((ProxyService.getInstance() == null || ProxyService.getInstance().getSipClient() == null)
                            && max + 10000 > DateUtils.getTickCount())
                    {
                        Thread.sleep(50);
                    }
                    // All waiting runs on the thread that called onMessageReceived, so it can
                    // block for about 10.5 seconds: 500 ms plus the 10000 ms deadline. If the SIP
                    // client never appears, a service this call started is stopped again, while
                    // one already running is left alone.
                    if (ProxyService.getInstance() != null && ProxyService.getInstance().getSipClient() != null)
                    {
                        ProxySession session = new ProxySession();
                        session.sequenceId = message.getSequenceId(); // простановка нового номера последовательности
                        ProxyService.getInstance().getSipClient().voipReceive(session, message);
                    }
                    else
                        if (serviceIntent != null)
                            context.stopService(serviceIntent);

                }
            }

        }


        return notification;
    }
}
