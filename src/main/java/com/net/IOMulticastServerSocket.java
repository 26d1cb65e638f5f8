/*
 * Joins a fixed multicast group on a fixed port and, once opened, runs a background thread that
 * receives datagrams and passes each one to the registered callback. Sending goes either to the
 * group or to a single host, always on the same port. The socket exists only after open, so send
 * must follow it. The listen thread shares the socket and the inherited opened flag with IOClose,
 * which clears the flag and closes the socket to stop the thread.
 */
package com.net;

import com.prirotix.io.IONative;
import com.utils.log.IOLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class IOMulticastServerSocket extends IONative
{
    static final Random random = new SecureRandom();
    final static int WS_DISCOVERY_PORT = 15001;
    /**
     * Used both as the group joined on open and as the destination of the send overload that takes
     * no address.
     */
    final static String WS_DISCOVERY_ADDRESS_IPv4 = "239.255.10.10";
    MulticastSocket server = null;
    ListenThread listenThread;

    IOClientCallback listener;

    public static void main(String[] args) throws IOException, InterruptedException
    {
        test(1, 1);
    }

    /**
     * Opens the socket, prints each datagram as UTF-8, and sends one JSON announcement carrying a
     * new uniqueId and the current alarmTime. It then sleeps forever so the listener keeps
     * running. Datagrams that arrive before the callback is set are dropped, because the listen
     * thread skips them while listener is null.
     */
    private static void test(int i, int t) throws IOException, InterruptedException
    {
        IOMulticastServerSocket socket = new IOMulticastServerSocket();

        socket.open();

        socket.setIOClientCallbackListener(new IOClientCallback()
        {
            @Override
            public void onReceive(InetAddress address, byte[] bytes, int length)
            {
                try
                {
                    System.out.println(new String(bytes, 0, length, "utf-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        });

        UUID.randomUUID().toString();
        String uuid = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        String message =
                "{\"roomName\":\"room-0\", \"dateTime\":1503905245279 , \"apartmentName\":\"Daire-" + String.format("%02d", 0) + "\", \"type\":\"Console\",\"uniqueId\":\"" + uuid + "\",\"ipAddress\":\"192.168.1.4\",\"description\":\"192.168.1.4\",\"name\":\"Test-0\",\"port\":5060,\"userId\":2000,\"alarms\":{\"hirsiz\":true,\"yangin\":false,\"gaz\":false,\"suBaskini\":false,\"alarmTime\":" + time + "}}";
        byte[] buffer = message.getBytes();
        socket.send(buffer, 0, buffer.length);

        while (true)
        {
            Thread.sleep(1000);
        }
    }

    @Override
    protected boolean IOOpen() throws IOException
    {
        try
        {
            server = new MulticastSocket(WS_DISCOVERY_PORT);
            // The argument disables loopback when true, so false asks to keep it on, letting this
            // host receive its own group sends; the platform may ignore the hint.
            server.setLoopbackMode(false);

            InetAddress group = InetAddress.getByName(WS_DISCOVERY_ADDRESS_IPv4);
            server.joinGroup(group);
            // Set before the thread starts, because its loop ends as soon as it sees opened false.
            opened = true;
            listenThread = new ListenThread();
            listenThread.start();
            IOLog.logD("IOMulticastServerSocket opened");
            return true;
        }
        catch (Exception e)
        {
            IOLog.logE(e);
            if (server != null)
            {
                server.close();
            }
            return false;
        }
    }

    @Override
    protected boolean IOClose() throws IOException
    {
        // Clearing opened and then closing the socket makes the blocked receive throw, so the
        // thread leaves its loop and join returns; after that no callback runs.
        opened = false;
        try
        {
            server.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            listenThread.join();
        }
        catch (Exception e)
        {
        }
        IOLog.logD("IOMulticastServerSocket closed");

        return true;
    }

    public void setIOClientCallbackListener(IOClientCallback listener)
    {
        this.listener = listener;
    }

    public void send(byte[] buffer, int offset, int length) throws IOException
    {
        server.send(new DatagramPacket(buffer, offset, length, InetAddress.getByName(WS_DISCOVERY_ADDRESS_IPv4), WS_DISCOVERY_PORT));
    }

    public void send(byte[] buffer, int offset, int length, String ipAddress) throws IOException
    {
        server.send(new DatagramPacket(buffer, offset, length, InetAddress.getByName(ipAddress), WS_DISCOVERY_PORT));
    }

    public interface IOClientCallback
    {
        void onReceive(InetAddress address, byte[] bytes, int length);
    }

    class ListenThread extends Thread
    {
        @Override
        public void run()
        {
            // One packet and one 4096-byte array serve every receive, so a callback must copy any
            // bytes it keeps; longer datagrams are cut to 4096.
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);

            while (opened)
            {
                try
                {
                    server.receive(packet);

                    if (listener != null && packet.getLength() > 0)
                    {
                        listener.onReceive(packet.getAddress(), packet.getData(), packet.getLength());
                    }
                }
                catch (Exception e)
                {
                    // Errors are printed and the loop carries on while opened is true.
                    e.printStackTrace();
                }
            }
        }
    }
}
