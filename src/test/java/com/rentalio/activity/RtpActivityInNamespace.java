/*
 * Runs RtpActivity and the contact discovery classes under Robolectric against real sockets. sipp
 * plays a door that calls, is answered and hangs up, a plain UDP socket receives the RTP stream,
 * and multicast announcements are sent from 127.0.0.2. Because the UI reacts on the main looper,
 * idleUntil runs queued work while waiting for a condition. The last test checks that a destroyed
 * screen releases its SIP port and its discovery thread.
 */
package com.rentalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ixrono.test.R;
import com.net.IOMulticastSocket;
import com.rentalio.sip.contact.Contact;
import com.rentalio.sip.contact.Message;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * RtpActivity and contact discovery multicast on 239.255.10.10:15001, so these run only inside
 * the network namespace that RtpActivityTest makes for them.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpActivityInNamespace {

    /**
     * Checks the condition every 20 ms, idling the main looper between checks so posted UI work
     * runs. Fails with the given message once 20 s have passed.
     */
    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static long discoveryThreads() {
        // Counts live threads named "Discovery", to see whether a screen's discovery thread has
        // ended.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Discovery")).count();
    }

    /** A peer on 127.0.0.2 announces itself to the group. */
    static void announce(String json) throws Exception {
        try (MulticastSocket peer = new MulticastSocket(new InetSocketAddress("127.0.0.2", 0))) {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.10.10"), 15001));
        }
    }

    static String contact(String ipAddress) {
        // className carries Contact's canonical name; the name Door, port 5060 and userId 2 are
        // fixed, and only the address varies.
        return "{\"className\":\"" + Contact.class.getCanonicalName() + "\",\"name\":\"Door\",\"ipAddress\":\""
                + ipAddress + "\",\"port\":5060,\"userId\":2,\"visible\":true}";
    }

    @Test
    public void answersTheDoorsCallAndStreamsAudioToTheRemoteAddress() throws Exception {
        RtpActivity activity = Robolectric.buildActivity(RtpActivity.class).setup().get();
        // A fresh screen shows both volumes at 100.
        assertEquals("PVolume:100\r\n\r\nCVolume:100", ((TextView) activity.findViewById(R.id.lblInfo)).getText().toString());
        Button btnSip = activity.findViewById(R.id.btnSip), btnAccept = activity.findViewById(R.id.btnAccept);
        Button btnClose = activity.findViewById(R.id.btnClose);
        try (DatagramSocket remote = new DatagramSocket(23002, InetAddress.getByName("127.0.0.1"))) {
            remote.setSoTimeout(3000);
            btnSip.performClick();
            assertEquals("Stop Sip", btnSip.getText().toString());
            // the door calls 127.0.0.1:5060, is answered, and hangs up
            Process door = new ProcessBuilder("sipp", "-sf", new File(getClass().getResource("/sip/tcs_accept.xml").toURI()).getPath(),
                    "-i", "127.0.0.1", "-p", "5062", "-m", "1", "-nostdin", "-timeout", "20s", "-timeout_error", "127.0.0.1:5060")
                    .redirectErrorStream(true).redirectOutput(new File("target/sipp-rtpactivity.log")).start();
            idleUntil("the call rings", btnAccept::isEnabled);
            btnAccept.performClick();
            idleUntil("the door hangs up", () -> !btnClose.isEnabled());
            // 25 s leaves room for sipp's own 20 s timeout, and exit value 0 means the scenario
            // ran to its end.
            assertTrue(door.waitFor(25, TimeUnit.SECONDS));
            assertEquals(0, door.exitValue());
            // A second click stops SIP before the stream test.
            btnSip.performClick();

            activity.findViewById(R.id.btnStart).performClick();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            remote.receive(packet);
            // half a 20 ms capture frame as PCMU in RTP
            assertEquals(12 + 80, packet.getLength());
            assertEquals(0, packet.getData()[1] & 0x7F);
            activity.findViewById(R.id.btnStop).performClick();
            // Stopping the stream re-enables Start.
            assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        }
    }

    @Test
    public void contactDiscoveryAddsAPeerFromItsAnnouncement() throws Exception {
        RtpActivity activity = Robolectric.buildActivity(RtpActivity.class).setup().get();
        for (int i = 0; i < 100 && !activity.contactDiscovery.getContactList().containsKey("127.0.0.2"); i++) {
            // an announcement naming another address than its sender's is not taken
            announce(contact("127.0.0.9"));
            announce(contact("127.0.0.2"));
            Thread.sleep(100);
        }
        assertEquals("[127.0.0.2]", activity.contactDiscovery.getContactList().keySet().toString());
        assertEquals("Door", activity.contactDiscovery.findContact("2").getName());
    }

    @Test
    public void sipContactDiscoveryPassesMessagesOnAndListsContacts() throws Exception {
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
        // The listener keeps only messages; the other callbacks are ignored here.
        com.rentalio.sip.contact.ContactDiscovery discovery = new com.rentalio.sip.contact.ContactDiscovery(
                new com.rentalio.sip.contact.ContactDiscovery.ContactDiscoveryListener() {
                    public void onReceiveMessage(Message message) { messages.add(message); }
                    public void onUpdateContact(Contact contact) { }
                    public void onUpdatedContactList(int index) { }
                    public void onUpdateIpAddress(String address) { }
                }, false);
        assertTrue(discovery.open());
        Message message = null;
        // Message and contact announcements are repeated until a message arrives, for up to 100
        // rounds with a 100 ms poll each.
        for (int i = 0; i < 100 && message == null; i++) {
            announce("{\"className\":\"" + Message.class.getCanonicalName() + "\"}");
            announce(contact("127.0.0.2"));
            message = messages.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(message != null);
        // The contact may be listed after the message arrives, so this waits up to 5 s for it.
        for (int i = 0; i < 100 && !discovery.getContactList().containsKey("127.0.0.2"); i++)
            Thread.sleep(50);
        assertEquals("Door", discovery.getContactList().get("127.0.0.2").getName());
        discovery.close();
    }

    @Test
    public void aMulticastSocketGivenOnlyItsPortJoinsTheDefaultGroup() throws Exception {
        // Only the success of open is checked.
        IOMulticastSocket socket = new IOMulticastSocket(20001);
        assertTrue(socket.open());
        socket.close();
    }

    @Test
    public void aSecondScreenStartsSipOnceTheFirstIsDestroyed() throws Exception {
        ActivityController<RtpActivity> first = Robolectric.buildActivity(RtpActivity.class).setup();
        first.get().findViewById(R.id.btnSip).performClick();
        // Clicking Sip opens the screen's SIP provider.
        assertTrue(first.get().sipProvicer.isOpened());
        long discoveryThreads = discoveryThreads();
        // The count is taken right after destroy, so destroy must end the discovery thread before
        // it returns.
        first.pause().stop().destroy();
        assertEquals("the screen's discovery thread ends with it", discoveryThreads - 1, discoveryThreads());
        try {
            // The second screen can open SIP only if the first one freed port 5060.
            RtpActivity second = Robolectric.buildActivity(RtpActivity.class).setup().get();
            second.findViewById(R.id.btnSip).performClick();
            assertTrue(second.sipProvicer.isOpened());
            // A second click stops SIP so this screen leaves the port free.
            second.findViewById(R.id.btnSip).performClick();
        } finally {
            // a first screen that still holds 5060 would fail the other tests too
            if (first.get().sipProvicer.isOpened())
                first.get().sipProvicer.stop();
        }
    }
}
