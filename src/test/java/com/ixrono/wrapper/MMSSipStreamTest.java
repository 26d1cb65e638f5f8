/*
 * Runs an MMSSipStream's audio against a plain UDP socket on loopback. 16-bit PCM written to the
 * stream must leave as a PCMU RTP packet, and a PCMU packet sent back must come out of the track
 * read as PCM. The peer's 3 s timeout turns a missing packet into a failure rather than a hang.
 */
package com.ixrono.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMSSipStreamTest {

    @Test
    public void audioGoesBothWaysAsPcmuRtp() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket peer = new DatagramSocket(0, loopback)) {
            peer.setSoTimeout(3000);
            int localPort;
            // Binding port 0 yields a free port, and closing the probe at once lets the stream
            // bind that same port.
            try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
                localPort = probe.getLocalPort();
            }
            // the door call's stream as Voip makes it: local port, remote port, address
            MMSSipStream stream = new MMSSipStream(MMSAudioCodec.PCM_MULAW, 8000, 1, localPort, peer.getLocalPort(),
                    MMSVideoCodec.H264, MMSPixelFormat.YUV420P, -1, -1, "127.0.0.1");
            stream.open();
            byte[] frame = new byte[640];
            // Nothing has arrived yet, so a track read yields no data.
            assertTrue(stream.readAudioTrack(frame) <= 0);

            // Each sample is 1000 in little-endian order: the low byte (byte) 1000, then 1000 >> 8
            // = 3. This gives 320 samples in the 640-byte frame.
            for (int i = 0; i < frame.length; i += 2) {
                frame[i] = (byte) 1000;
                frame[i + 1] = (byte) (1000 >> 8);
            }
            assertTrue(stream.writeAudioFrame(frame));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            peer.receive(packet);
            // The 320 samples become 320 one-byte PCMU codes after the 12-byte RTP header. 0x80 is
            // RTP version 2 with no padding, extension or CSRC, and payload type 0 is PCMU.
            assertEquals(12 + 320, packet.getLength());
            assertEquals(0x80, packet.getData()[0] & 0xFF);
            assertEquals(0, packet.getData()[1] & 0x7F);
            byte[] payload = Arrays.copyOfRange(packet.getData(), 12, packet.getLength());
            byte[] pcmu = new byte[320];
            // μ-law codes the sample 1000 as 0xCE.
            Arrays.fill(pcmu, (byte) 0xCE);
            assertArrayEquals(pcmu, payload);

            // the peer answers with 160 samples: the track read takes what came, the frame read
            // waits for a whole frame
            byte[] answer = new byte[12 + 160];
            answer[0] = (byte) 0x80;
            Arrays.fill(answer, 12, answer.length, (byte) 0xCE);
            peer.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            byte[] heard = new byte[640];
            int size = 0;
            // Polls for up to about a second, until readAudioTrack returns the 160 answered
            // samples as 320 PCM bytes.
            for (int i = 0; i < 100 && size <= 0; i++) {
                Thread.sleep(10);
                assertFalse(stream.readAudioFrame(heard));
                size = stream.readAudioTrack(heard);
            }
            assertEquals(320, size);
            // 0xCE decodes to 988, not 1000, because μ-law keeps only part of the precision. The
            // first and last of the 160 samples are checked.
            assertEquals(988, (short) ((heard[0] & 0xFF) | (heard[1] << 8)));
            assertEquals(988, (short) ((heard[318] & 0xFF) | (heard[319] << 8)));

            stream.close();
            // Once closed, the stream refuses further writes.
            assertFalse(stream.writeAudioFrame(frame));
            stream.release();
        }
    }
}
