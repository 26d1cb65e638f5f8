/*
 * One panel web service, one proxy router and one registered PanelCall serve the whole class:
 * startRouterAndPanel starts them once and stopRouterAndPanel stops them. Each test only saves its
 * homes into the "Connections" preference, then feeds Firebase intents to FirebaseMessageService
 * or runs the splash, and closeApp tears the app and any ProxyService down afterwards. Because
 * results land on the main looper, waitFor polls a value while running the main thread's tasks.
 * The panel's recorded requests and the call's command and audio queues are shared between tests,
 * so a test clears or polls what it reads.
 */
package com.rentalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.pages.Security;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.panel.PanelCall;
import com.rentalio.panel.PanelWebService;
import com.rentalio.proxyRouter.ProxyRouter;
import com.rentalio.sip.contact.Contact;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Push messages and cloud homes: the proxy router as ProxyRouter.main starts it, with the panel
 * stand-in's web service (on a port of 28400-28499) behind the panel's end of the HTTP tunnel and
 * its door-call part registered as the panel's serial.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndCloudTest {
    /** The panel's serial, as stubs/panel/panel.json gives it. */
    static final String SERIAL = "PNL0001";
    static PanelWebService panel;
    /**
     * The port the panel bound, also given to the router as the panel's address.
     */
    static int panelPort;
    /**
     * The panel's end of door calls, registered with the router under SERIAL; its commands queue
     * receives each command the phone sends and its audio queue the phone's audio packets.
     */
    static PanelCall call;

    @BeforeClass
    public static void startRouterAndPanel() throws Exception {
        panel = new PanelWebService(new File("stubs/panel/panel.json"));
        // Tries 28400 upward and keeps the first port that binds; a BindException on 28499 is
        // rethrown, so the class fails when the whole range is taken.
        for (panelPort = 28400; ; panelPort++) {
            try {
                panel.start(panelPort);
                break;
            } catch (BindException e) {
                if (panelPort == 28499)
                    throw e;
            }
        }
        // Arguments are name=value pairs; the panel entry joins serial, host and port with commas.
        ProxyRouter.main(new String[]{"bind=127.0.0.1", "panel=" + SERIAL + ",127.0.0.1," + panelPort});
        // Number 2000, name, address and SIP port; the apartment and room set next become the "A1
        // 5" line the call overlay shows.
        Contact door = new Contact(2000, "Door 1", "127.0.0.1", 5060);
        door.setApartmentName("A1");
        door.setRoomName("5");
        call = new PanelCall(SERIAL, door);
        call.prepair();
    }

    @AfterClass
    public static void stopRouterAndPanel() {
        // Stops in the reverse of the start order.
        call.close();
        ProxyRouter.stop();
        panel.stop();
    }

    @After
    public void closeApp() {
        AppRunner.finish();
        // Destroys a ProxyService left running, so the next test's push has to start one anew.
        if (ProxyService.getInstance() != null)
            ProxyService.getInstance().onDestroy();
    }

    /**
     * Builds a logged-in home whose internal and external addresses are both loopback with the
     * given port; the serial number is empty, and deviceSerial may be null, as for the cloud home.
     */
    static Connection home(String name, String deviceSerial, int port) {
        Connection home = new Connection();
        home.setConnectionName(name);
        home.setUserName("admin");
        home.setPassword("1234");
        home.setInternalIp("127.0.0.1");
        home.setExternalIp("127.0.0.1");
        home.setPort(port + "");
        home.setSerialNumber("");
        home.setDeviceSerial(deviceSerial);
        home.setLogin(true);
        return home;
    }

    static void save(Connection... homes) {
        // Insertion order is kept, so the JSON lists the homes in argument order; homes with the
        // same toId() replace one another.
        Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
        for (Connection home : homes)
            connections.put(home.toId(), home);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Connections", new Gson().toJson(connections)).commit();
    }

    static Intent push(String msg) {
        // The "from" and "msg" extras carry the Firebase message, with msg holding the JSON
        // payload.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "push").putExtra("msg", msg);
    }

    static String alarm(String type, String deviceSerial) {
        // Every alarm has the same message and time; only type and deviceSerial vary.
        JSONObject alarm = new JSONObject();
        alarm.put("type", type);
        alarm.put("message", "Fire in the kitchen");
        alarm.put("deviceSerial", deviceSerial);
        alarm.put("time", 1700000000000L);
        return alarm.toJSONString();
    }

    /** Waits up to 15 s for a value, running the main thread's tasks meanwhile. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        // The value is read once before any wait, so a ready value returns at once. Null and FALSE
        // count as not ready, and after 15 s the last value is returned as it is, which is why
        // callers assert on it. Each round sleeps 10 ms before running the main looper.
        T result = value.call();
        for (long end = System.currentTimeMillis() + 15000; (result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end; result = value.call()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void anAlarmForASavedHomeIsNotifiedAndItsTapLogsIntoThatHome() throws Exception {
        // A port freed at once gives the office an address where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // the office comes first: the home logged into when no alarm names one
        save(home("Office", "PNL0002", closed.getLocalPort()), home("My Home", SERIAL, panelPort));
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only created here; each push then arrives with its own start id through startCommand.
        ServiceController<FirebaseMessageService> service = Robolectric.buildService(FirebaseMessageService.class).create();

        // an alarm for a serial no saved home has, then a new token: the alarm is dropped
        service.withIntent(push(alarm("fire", "PNL0009"))).startCommand(0, 1);
        service.withIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2")).startCommand(0, 2);
        // The token pushed after the alarm is stored in the "FirebaseToken" preferences under
        // "TokenId", and the notification count is checked only once it is there.
        assertEquals("token-2", waitFor(() -> app.getSharedPreferences("FirebaseToken", 0).getString("TokenId", null)));
        assertEquals(0, shadowOf(manager).size());

        // The same alarm, now for the serial of My Home.
        service.withIntent(push(alarm("fire", SERIAL))).startCommand(0, 3);
        assertTrue(waitFor(() -> shadowOf(manager).size() == 1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The channel id is the home name with its space left out, and the title wraps the home
        // name in "Maestro(...)".
        assertEquals("MyHome_channel_1", notification.getChannelId());
        assertEquals("Maestro(My Home)", shadowOf(notification).getContentTitle());
        assertEquals("Fire in the kitchen", shadowOf(notification).getContentText());
        // The channel's sound is a resource URI whose last segment is a resource id; that entry is
        // alarm_sound, and its first four bytes are the RIFF header of a WAV file.
        Uri sound = manager.getNotificationChannel("MyHome_channel_1").getSound();
        assertEquals("alarm_sound", app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
        byte[] wave = new byte[4];
        app.getResources().openRawResource(Integer.parseInt(sound.getLastPathSegment())).read(wave);
        assertEquals("RIFF", new String(wave));

        // The notification's pending intent holds the intent a tap would send; the splash run with
        // it must pick My Home, not the office saved first, and open the Security page.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MaestroMain main = (MaestroMain) AppRunner.runSplash(new ArrayList<Activity>(), tap);
        assertEquals("My Home", main.getCurrentConnection().getConnectionName());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lyContent) instanceof Security);
    }

    @Test(timeout = 90000)
    public void aDoorCallThroughTheRelayIsAcceptedWithAudioBothWaysAndEndsWhenThePanelHangsUp() throws Exception {
        // The microphone gives timed silence and every buffer the speaker plays is captured, so
        // audio can be checked in both directions.
        VoipActivityTest.silentMicrophone();
        final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        save(home("My Home", SERIAL, panelPort));
        final Application app = RuntimeEnvironment.getApplication();
        // The call must be registered with the router before the push can be routed to it.
        assertTrue(waitFor(() -> call.isRegistered()));
        // Clears the service singleton so the push has to start a new ProxyService.
        ProxyService.instance = null;

        // the push starts ProxyService in the foreground, which the system creates
        Robolectric.buildService(FirebaseMessageService.class).create().withIntent(push(call.incomingCall())).startCommand(0, 1);
        // Robolectric records a started service without creating it, so the test builds
        // ProxyService from the recorded intent, which must ask for the foreground.
        Intent service = waitFor(() -> shadowOf(app).getNextStartedService());
        assertTrue(service.getBooleanExtra("isForeground", false));
        Robolectric.buildService(ProxyService.class, service).create().startCommand(0, 1);

        // The phone's first command to the panel is sync; only then does the call screen start.
        assertEquals("sync", call.commands.poll(15, TimeUnit.SECONDS));
        Intent screen = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(VoipActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(VoipActivity.class, screen).setup();
        View overlay = null;
        // The overlay is a separate window added through the window manager; the last window
        // holding txtContactInfo is taken.
        for (View window : VoipActivityTest.windows(app)) {
            if (window.findViewById(R.id.txtContactInfo) != null)
                overlay = window;
        }
        // Apartment and room on the first line, the contact name on the second.
        assertEquals("A1 5\nDoor 1", ((TextView) overlay.findViewById(R.id.txtContactInfo)).getText().toString());

        overlay.findViewById(R.id.btnAccept).performClick();
        assertEquals("accept", call.commands.poll(5, TimeUnit.SECONDS));
        // the phone's audio at the panel: PCMU in RTP, 320 samples of silence
        byte[] fromPhone = call.audio.poll(5, TimeUnit.SECONDS);
        // Empty packets are skipped, with up to ten more polls of 5 s each.
        for (int i = 0; i < 10 && fromPhone.length == 0; i++)
            fromPhone = call.audio.poll(5, TimeUnit.SECONDS);
        // 12 RTP header bytes and 320 payload bytes; 0xFF is the PCMU code for silence.
        assertEquals(12 + 320, fromPhone.length);
        assertEquals((byte) 0xFF, fromPhone[12]);
        // A packet towards the phone: 0x80 in byte 0 is an RTP version 2 header, followed by 160
        // payload bytes of 0xCE.
        byte[] toPhone = new byte[12 + 160];
        toPhone[0] = (byte) 0x80;
        Arrays.fill(toPhone, 12, toPhone.length, (byte) 0xCE);
        // Sent every 40 ms of main-looper time, at most 50 times, until the speaker plays
        // something.
        for (int i = 0; i < 50 && played.isEmpty(); i++) {
            call.sendAudio(toPhone);
            VoipActivityTest.idle(40);
        }
        assertFalse("the panel's audio reaches the speaker", played.isEmpty());
        // The first two played bytes form a little-endian 16-bit sample, expected to be 988 for
        // the 0xCE bytes sent.
        assertEquals(988, (short) ((played.get(0)[0] & 0xFF) | (played.get(0)[1] << 8)));

        // The panel ends the call; the overlay must leave the window list, and the phone must send
        // no further command.
        call.hangUp();
        final View shown = overlay;
        assertTrue(waitFor(() -> !VoipActivityTest.windows(app).contains(shown)));
        assertNull(call.commands.poll());
    }

    @Test(timeout = 90000)
    public void aDoorCallRejectedOrOpenedWhileItRingsReachesThePanel() throws Exception {
        save(home("My Home", SERIAL, panelPort));
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(waitFor(() -> call.isRegistered()));
        ProxyService.instance = null;
        // Two rounds, reject and then open door; btnOpenDoor comes from another R class.
        for (int button : new int[]{R.id.btnReject, com.ixrono.test.R.id.btnOpenDoor}) {
            Robolectric.buildService(FirebaseMessageService.class).create().withIntent(push(call.incomingCall())).startCommand(0, 1);
            // A ProxyService left running from the first round is reused, so only a round without
            // one builds it from the recorded start intent.
            if (ProxyService.getInstance() == null)
                Robolectric.buildService(ProxyService.class, waitFor(() -> shadowOf(app).getNextStartedService())).create().startCommand(0, 1);
            assertEquals("sync", call.commands.poll(15, TimeUnit.SECONDS));
            VoipActivity screen = Robolectric.buildActivity(VoipActivity.class, waitFor(() -> shadowOf(app).getNextStartedActivity())).setup().get();
            View overlay = null;
            for (View window : VoipActivityTest.windows(app)) {
                if (window.findViewById(R.id.txtContactInfo) != null)
                    overlay = window;
            }
            overlay.findViewById(button).performClick();
            // Reject ends the call from the phone, so only after opening the door does the panel
            // hang up to end it.
            assertEquals(button == R.id.btnReject ? "reject" : "openDoor", call.commands.poll(5, TimeUnit.SECONDS));
            if (button != R.id.btnReject)
                call.hangUp();
            final View shown = overlay;
            assertTrue(waitFor(() -> !VoipActivityTest.windows(app).contains(shown)));
            // The call screen finishes together with its overlay.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aCloudHomeLogsInThroughTheRelayAndShowsItsMenus() throws Exception {
        // A cloud home: no addresses, port 0 and no device serial, only the panel serial number
        // for the relay to look up.
        Connection home = home("Cloud Home", null, 0);
        home.setCloud(true);
        home.setSerialNumber(SERIAL);
        home.setInternalIp(null);
        home.setExternalIp(null);
        save(home);
        // Clears requests from earlier tests, so the login check sees only this test's.
        panel.requests.clear();

        MaestroMain main = (MaestroMain) AppRunner.runSplash(new ArrayList<Activity>());
        ListView lstMenu = main.findViewById(R.id.lstMenu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lstMenu.getAdapter().getCount(); i++)
            titles.add(((Menu) lstMenu.getAdapter().getItem(i)).getText());
        // The titles go into the failure message.
        assertTrue(titles.toString(), titles.contains("Security") && titles.contains("Settings"));
        assertEquals(SERIAL, main.getCurrentConnection().getDeviceSerial());
        // the home has no address of its own: the relay found the panel and tells where it is
        assertEquals("127.0.0.1", main.getCurrentConnection().getExternalIp());
        // The login reached the panel through the relay with the saved credentials; the deviceId
        // value is not checked.
        assertTrue(panel.requests.toString(), panel.requests.toString().contains("GET /service/login?userName=admin&password=1234&deviceId="));
    }
}
