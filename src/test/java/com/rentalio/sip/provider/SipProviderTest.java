/*
 * Runs the intercom providers against sipp scenarios and reads the listener's callbacks in order.
 * Each test binds a provider to the first free UDP port from 5060 and starts sipp from the next
 * free port, with the provider as its target. The test then drives accept or reject and checks
 * both the callback sequence and sipp's exit code. @After stops the provider even when an
 * assertion fails.
 */
package com.rentalio.sip.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalio.sip.message.Message;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Door calls from sipp on loopback (UDP 5060-5079) answered by the intercom providers. */
public class SipProviderTest {

    /**
     * Callbacks arrive on the provider's threads, and this queue hands them to the test thread in
     * the order they were raised.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private SipSession accepted;
    private SipProvider provider;
    private final int port;

    public SipProviderTest() throws Exception {
        // JUnit builds a new instance for each test, so each test picks its port afresh.
        port = freePort(5060);
    }

    private final SipProvider.SipListener listener = new SipProvider.SipListener() {
        public void onIncomming(SipProvider p, SipSession session, Message msg) { events.add("incomming"); }
        public void onRinging(SipProvider p, SipSession session, Message msg) { events.add("ringing"); }
        public void onAccepted(SipProvider p, SipSession session, Message msg) { accepted = session; events.add("accepted"); }
        public void onBusy(SipProvider p, SipSession session, Message msg) { events.add("busy"); }
        public void onClosed(SipProvider p, SipSession session, Message msg, boolean user) { events.add("closed " + user); }
    };

    /**
     * Binds and at once closes a socket on each port in turn, returning the first one that binds.
     * If 5060 is taken and 5061 is free, it returns 5061.
     */
    private static int freePort(int from) throws Exception {
        for (int port = from; port < 5080; port++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return port;
            } catch (java.net.SocketException e) {
            }
        }
        throw new IllegalStateException("no free UDP port in 5060-5079");
    }

    private SipProvider open(SipProvider sipProvider) throws Exception {
        provider = sipProvider;
        provider.setOnSipListener(listener);
        assertTrue(provider.start());
        return provider;
    }

    private Process sipp(String scenario) throws Exception {
        String file = new File(getClass().getResource("/sip/" + scenario).toURI()).getPath();
        // sipp plays one call (-m 1) toward the provider's port, does not read the keyboard, and
        // stops after 20 seconds. Its output goes to target/sipp-<scenario>.log.
        return new ProcessBuilder("sipp", "-sf", file, "-i", "127.0.0.1", "-p", String.valueOf(freePort(port + 1)),
                "-m", "1", "-nostdin", "-timeout", "20s", "-timeout_error", "127.0.0.1:" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/sipp-" + scenario + ".log")).start();
    }

    private String next() throws InterruptedException {
        // Returns null after 20 seconds without an event, which then fails the assertEquals that
        // compares it.
        return events.poll(20, TimeUnit.SECONDS);
    }

    private static int exitCode(Process peer) throws InterruptedException {
        // The 25-second wait outlasts sipp's own 20-second timeout, so a stuck scenario ends
        // before this assertion gives up.
        assertTrue(peer.waitFor(25, TimeUnit.SECONDS));
        return peer.exitValue();
    }

    @After
    public void stop() throws Exception {
        if (provider != null)
            provider.stop();
    }

    @Test
    public void tcsProviderAnswersDoorCall() throws Exception {
        open(new TCSProvider(new UdpTransport(port), "127.0.0.1"));
        Process peer = sipp("tcs_accept.xml");
        assertEquals("incomming", next());
        assertTrue(provider.accept());
        assertEquals("accepted", next());
        // The test made no reject call, and onClosed reports its user flag as false.
        assertEquals("closed false", next());
        assertEquals(0, exitCode(peer));
    }

    @Test
    public void bticinoProviderAnswersAtOnceAndAcceptsWithItsOwnInvite() throws Exception {
        open(new BticinoProvider(new UdpTransport(port), "127.0.0.1"));
        Process peer = sipp("bticino_accept.xml");
        assertEquals("incomming", next());
        assertTrue(provider.accept());
        assertEquals("accepted", next());
        // the door's 200 carries its media: PCMU on 7090, JPEG (26, taken as 96) on 5052
        assertEquals(7090, accepted.getAudioCodecInfo().port);
        assertEquals("127.0.0.1", accepted.getAudioCodecInfo().ipAddress);
        assertEquals(96, accepted.getVideoCodecInfo().payloadType);
        assertEquals(5052, accepted.getVideoCodecInfo().port);
        assertEquals("closed false", next());
        assertEquals(0, exitCode(peer));
    }

    @Test
    public void secondCallGetsBusyAndRejectHangsUpTheRingingOne() throws Exception {
        open(new TCSProvider(new UdpTransport(port), "127.0.0.1"));
        Process ringing = sipp("tcs_reject.xml");
        assertEquals("incomming", next());
        // A second sipp call arrives while the first still rings. It must end with exit code 0,
        // and the provider stays busy with the first call.
        assertEquals(0, exitCode(sipp("busy.xml")));
        assertTrue(provider.isBusy());
        assertTrue(provider.reject(true));
        assertEquals("closed true", next());
        assertEquals(0, exitCode(ringing));
        // Once the rejected call has closed, the provider is no longer busy.
        assertFalse(provider.isBusy());
    }
}
