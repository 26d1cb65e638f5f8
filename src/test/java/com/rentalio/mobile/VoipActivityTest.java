package com.rentalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.mobile.tools.Proxy.SIPProxyClient;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.sip.contact.Contact;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class VoipActivityTest {

    /** The SIP client with the router left out: what it would send through the router is kept. */
    static class SentCommands extends SIPProxyClient {
        /**
         * Each written message adds exactly one entry, either its command or the text of the parse
         * error; next reads it with a timeout.
         */
        final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

        SentCommands() {
            super("phone", 5060, "panel", 5060, 7078);
        }

        @Override
        protected void write(ProxySession session, byte[] data) {
            try {
                // The data is parsed as UTF-8 JSON and its "command" value is queued; a message
                // without a command queues "null".
                commands.add(String.valueOf(((JSONObject) new JSONParser().parse(new String(data, StandardCharsets.UTF_8))).get("command")));
            } catch (Exception e) {
                // A parse failure is queued as text, so the test sees a wrong value instead of
                // waiting out the timeout.
                commands.add(e.toString());
            }
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within 5 s, which then fails the assertEquals that
            // follows.
            return commands.poll(5, TimeUnit.SECONDS);
        }
    }

    static List<View> windows(Context context) {
        // All views added through the window manager, including overlays that an activity's own
        // view tree does not hold.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The microphone gives silence at its real pace: 640 bytes every 40 ms. */
    static void silentMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size / 16 ms, so 640 bytes take 40 ms, 16 bytes per millisecond; an
                    // interrupt only cuts the wait short.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                }
                Arrays.fill(buffer, offset, offset + size, (byte) 0);
                // Every read fills the whole requested range and reports it as read.
                return size;
            }
        });
    }

    static void idle(long ms) throws InterruptedException {
        // Runs the main looper's ready tasks at once and again after each 20 ms sleep until ms
        // have passed; with ms of 40 that is about two runs.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 60000)
    public void doorCallOverlayAcceptsWithTwoWayAudioOpensTheDoorAndRejects() throws Exception {
        silentMicrophone();
        final List<byte[]> played = new java.util.concurrent.CopyOnWriteArrayList<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        Application app = RuntimeEnvironment.getApplication();
        // Created but not started; its sipClient is replaced before the call opens, so commands go
        // to the queue.
        ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
        SentCommands client = new SentCommands();
        service.sipClient = client;

        // the door's end of the call audio, where Voip sends it
        try (DatagramSocket door = new DatagramSocket(7079, InetAddress.getByName("127.0.0.1"))) {
            // receive fails after 3 s if no audio arrives.
            door.setSoTimeout(3000);
            Contact contact = new Contact(2000, "Door 1", "127.0.0.1", 5060);
            contact.setApartmentName("A1");
            contact.setRoomName("5");
            SIPMessage call = new SIPMessage();
            call.setCommand("ack");
            call.setContact(contact);

            VoipActivity.openCallPage(call);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(VoipActivity.class.getName(), started.getComponent().getClassName());
            // An activity started outside an activity's task needs this flag.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            VoipActivity screen = Robolectric.buildActivity(VoipActivity.class, started).setup().get();
            assertFalse(screen.isFinishing());
            View overlay = null;
            for (View window : windows(app)) {
                if (window.findViewById(R.id.txtContactInfo) != null)
                    overlay = window;
            }
            // Apartment and room, then the contact name on a new line.
            assertEquals("A1 5\nDoor 1", ((TextView) overlay.findViewById(R.id.txtContactInfo)).getText().toString());
            View accept = overlay.findViewById(R.id.btnAccept);
            assertEquals(View.VISIBLE, accept.getVisibility());

            accept.performClick();
            assertEquals("accept", client.next());
            // Once accepted the accept button is hidden, after the accept command went out.
            assertEquals(View.GONE, accept.getVisibility());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // The first audio packet the phone sends after the accept; its source address is where
            // the replies go.
            door.receive(packet);
            // PCMU in RTP: 320 samples of silence
            assertEquals(12 + 320, packet.getLength());
            // The payload type in the low 7 bits of byte 1 is 0, which is PCMU.
            assertEquals(0, packet.getData()[1] & 0x7F);
            assertEquals((byte) 0xFF, packet.getData()[12]);
            // A reply of 160 payload bytes behind a version 2 header, sent to the phone's sending
            // address until the speaker plays it.
            byte[] answer = new byte[12 + 160];
            answer[0] = (byte) 0x80;
            Arrays.fill(answer, 12, answer.length, (byte) 0xCE);
            for (int i = 0; i < 50 && played.isEmpty(); i++) {
                door.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                idle(40);
            }
            assertFalse("the door's audio reaches the speaker", played.isEmpty());
            // The first two bytes of the first played buffer form a little-endian 16-bit sample.
            assertEquals(988, (short) ((played.get(0)[0] & 0xFF) | (played.get(0)[1] << 8)));

            // Open door is sent while the call stays up; reject then ends it.
            overlay.findViewById(com.ixrono.test.R.id.btnOpenDoor).performClick();
            assertEquals("openDoor", client.next());
            overlay.findViewById(R.id.btnReject).performClick();
            assertEquals("reject", client.next());
            // Removal of the overlay is checked only after 700 ms of main-looper runs.
            idle(700);
            assertFalse(windows(app).contains(overlay));
            assertTrue("the call's screen closes with it", screen.isFinishing());
        }
    }
}
