/*
 * Sends and receives SIP messages over one UDP socket bound to the local port. IOOpen binds the
 * socket and starts a daemon thread that loops on read and hands each parsed Message to IOReceive,
 * logging any exception so that one bad message does not end the loop. IOClose closes the socket,
 * which ends the blocked receive, and then waits for the thread. IOSend uses the same socket, so
 * it needs IOOpen first.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.message.Message;
import com.utils.log.IOLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * SIP over UDP: one socket on the local port; a thread reads each datagram as a Message and hands
 * it to IOReceive.
 */
public class UdpTransport extends Transport {

    private final int localPort;
    private DatagramSocket socket;
    private Thread receiveThread;

    public UdpTransport(int localPort) {
        this.localPort = localPort;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        socket = new DatagramSocket(localPort);
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once IOClose has closed the socket; read returns null both for
                // that last failed receive and for datagrams that do not parse, and both are
                // skipped.
                while (!socket.isClosed()) {
                    Message message = read();
                    if (message == null)
                        continue;
                    try {
                        IOReceive(message);
                    } catch (Exception e) {
                        IOLog.logE(e);
                    }
                }
            }
        }, "UdpTransport:" + localPort);
        // As a daemon, the thread does not keep the JVM running when IOClose is never called.
        receiveThread.setDaemon(true);
        receiveThread.start();
        return true;
    }

    @Override
    protected boolean IOClose() throws IOException {
        socket.close();
        try {
            // Waits for the loop to notice the closed socket; an interrupt just abandons the wait.
            receiveThread.join();
        } catch (InterruptedException e) {
        }
        return true;
    }

    @Override
    protected int IOSend(InetSocketAddress address, Message message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, address));
            // Returns the number of bytes sent, or -1 after logging a send failure.
            return data.length;
        } catch (IOException e) {
            IOLog.logE(e);
            return -1;
        }
    }

    /**
     * Waits for the next datagram; null when it is not a SIP message or the socket was closed.
     */
    @Override
    public Message read() {
        // 65535 is the largest size the 16-bit UDP length field allows, so no datagram is cut
        // short.
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
            return new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A receive that fails because IOClose closed the socket is expected and is not
            // logged.
            if (!socket.isClosed())
                IOLog.logE(e);
        } catch (RuntimeException e) {
            // Runtime errors here come from the Message parser, for example a start line whose
            // status code is not a number.
            IOLog.logE("UdpTransport: not a SIP message from " + packet.getSocketAddress());
        }
        return null;
    }
}
