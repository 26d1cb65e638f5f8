package com.rentalio.proxyRouter.Client;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HttpSocketTest {

    @Test(timeout = 10000)
    public void returnsAtTheTimeoutWhenTheServerKeepsTheConnectionOpen() throws Exception {
        try (final ServerSocket server = new ServerSocket(18081, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket socket = server.accept();
                        socket.getInputStream().read(new byte[1024]);
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                        out.flush();
                        Thread.sleep(8000);
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }).start();

            long start = System.currentTimeMillis();
            byte[] reply = HttpSocket.request("127.0.0.1", 18081, "GET / HTTP/1.1\r\n\r\n".getBytes(), 1000);

            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", new String(reply));
            assertEquals(true, System.currentTimeMillis() - start < 3000);
        }
    }
}
