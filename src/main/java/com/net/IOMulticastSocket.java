/*
 * Uses the same receive design as IOMulticastServerSocket, but the constructor chooses the group
 * and listening port, and each send names its destination port. Opening joins the group and starts
 * a thread that hands each datagram to the callback. Closing clears opened and closes the socket
 * so the thread ends. main relays every datagram it hears to a local UDP port.
 */
package com.net;

import com.prirotix.io.IONative;
import com.utils.log.IOLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class IOMulticastSocket extends IONative
{
    // The defaults are IOMulticastServerSocket's group and port.
    int SERVER_PORT = 15001;
    String MULTICAST_ADDR = "239.255.10.10";
    Random random = new SecureRandom();
    IOClientCallback listener;
    MulticastSocket server = null;
    ListenThread listenThread;

    /**
     * Keeps the default group and only replaces the port it binds and listens on.
     */
    public IOMulticastSocket(int listenServerPort)
    {
        this.SERVER_PORT = listenServerPort;
    }

    public IOMulticastSocket(String multicastAddress, int listenServerPort)
    {
        this.SERVER_PORT = listenServerPort;
        this.MULTICAST_ADDR = multicastAddress;
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        final DatagramSocket sender = new DatagramSocket();

        // Joins the group named by the first argument, or the default, on port 20001; the callback
        // is set before open, so no early datagram is skipped.
        IOMulticastSocket socket = new IOMulticastSocket(args.length > 0 ? args[0] : "224.0.2.13", 20001);

        socket.setIOClientCallbackListener(new IOClientCallback()
        {
            @Override
            public void onReceive(InetAddress address, byte[] bytes, int length)
            {
                try
                {

                    // Forwards each datagram unchanged to local port 35000, then prints its
                    // length.
                    DatagramPacket sendHttp = new DatagramPacket(bytes, 0, length, new InetSocketAddress("127.0.0.1", 35000));
                    sender.send(sendHttp);

                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                System.out.println(length);
            }
        });

        socket.open();

        // The main thread waits 100 seconds while the listen thread relays.
        Thread.sleep(100000);
    }

    public void setIOClientCallbackListener(IOClientCallback listener)
    {
        this.listener = listener;
    }

    /**
     * Targets the configured group, but on the given port, which need not be the one this socket
     * listens on.
     */
    public void send(byte[] buffer, int offset, int length, int port) throws IOException
    {
        server.send(new DatagramPacket(buffer, offset, length, InetAddress.getByName(MULTICAST_ADDR), port));
    }

    public void send(byte[] buffer, int offset, int length, String ipAddress, int port) throws IOException
    {
        server.send(new DatagramPacket(buffer, offset, length, InetAddress.getByName(ipAddress), port));
    }

    @Override
    protected boolean IOOpen() throws IOException
    {
        try
        {
            server = new MulticastSocket(SERVER_PORT);
            // Passing false keeps loopback enabled as a hint, so this host may receive its own
            // group sends.
            server.setLoopbackMode(false);

            InetAddress group = InetAddress.getByName(MULTICAST_ADDR);
            server.joinGroup(group);
            opened = true;
            listenThread = new ListenThread();
            listenThread.start();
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
        opened = false;
        // Closing unblocks the thread's receive; with opened already false, the thread exits and
        // join returns.
        server.close();
        try
        {
            listenThread.join();
        }
        catch (Exception e)
        {
        }

        return true;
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
            // The packet and buffer are reused for every receive, so callbacks must copy what they
            // keep; datagrams over 4096 bytes are truncated.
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
                    e.printStackTrace();
                }
            }
        }
    }
}
