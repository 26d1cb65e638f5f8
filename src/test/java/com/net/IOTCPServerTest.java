/*
 * Opens an IOTCPServer on loopback and checks what its receive callback gets. Chunks sent close
 * together arrive as one string, a burst larger than the read buffer still arrives whole across
 * callbacks, and a client that shuts its output sees the server close the connection. Each test
 * collects callback strings in received and closes its server in finally, so the next test can
 * bind the port again.
 */
package com.net;

import static org.junit.Assert.assertEquals;

import com.utils.AndroidMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IOTCPServerTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    /**
     * Holds at most 10 strings; add throws once the queue is full.
     */
    final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

    /** A server on this port that hands what each burst brings to received. */
    IOTCPServer open(int port) throws Exception {
        IOTCPServer server = new IOTCPServer(port);
        server.addCallbackHandler(new IOTCPServer.IOClientCallback() {
            @Override
            public void onAvailableReceive(IOTCPServer.IOClient client) {
            }

            @Override
            public void onReceive(IOTCPServer.IOClient client, byte[] bytes) {
                // The bytes are decoded with the platform charset, which is enough for the ASCII
                // the tests send.
                received.add(new String(bytes));
            }
        });
        server.open();
        return server;
    }

    @Test
    public void chunksArrivingWithinOneBurstReachTheCallbackTogether() throws Exception {
        IOTCPServer server = open(35023);
        try (Socket socket = new Socket("127.0.0.1", 35023)) {
            // With Nagle off, "ABC" leaves as its own segment and the 10 ms pause keeps "DEFG"
            // apart. A single "ABCDEFG" therefore shows the server joining them.
            socket.setTcpNoDelay(true);
            OutputStream out = socket.getOutputStream();
            out.write("ABC".getBytes());
            Thread.sleep(10);
            out.write("DEFG".getBytes());
            assertEquals("ABCDEFG", received.poll(2, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }

    @Test
    public void aBurstLongerThanTheReadBufferIsDelivered() throws Exception {
        IOTCPServer server = open(35023);
        try (Socket socket = new Socket("127.0.0.1", 35023)) {
            socket.getOutputStream().write(new String(new char[5000]).replace('\0', 'A').getBytes());
            int n = 0;
            // Sums lengths over however many callbacks the 5000 bytes take. A 2 s gap with nothing
            // arriving ends the loop early, and the count then falls short.
            for (String s; n < 5000 && (s = received.poll(2, TimeUnit.SECONDS)) != null; ) {
                n += s.length();
            }
            assertEquals(5000, n);
        } finally {
            server.close();
        }
    }

    @Test
    public void aClientThatEndsItsStreamIsDeliveredAndClosed() throws Exception {
        int port;
        // Port 0 gives a free port, which is released before the server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        IOTCPServer server = open(port);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("AB".getBytes());
            // Half-closing sends end of stream while the input stays open to see what the server
            // does.
            socket.shutdownOutput();
            assertEquals("AB", received.poll(2, TimeUnit.SECONDS));
            socket.setSoTimeout(2000);
            // -1 means the server closed its side. A socket left open would instead time out after
            // 2 s and fail the test.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            server.close();
        }
    }
}
