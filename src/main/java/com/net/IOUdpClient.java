/*
 * Sends and receives UDP datagrams as an IOStream: open makes a socket on a free local port, each
 * write sends one datagram to the stored host and port, and each read waits for one datagram from
 * any sender. main is a separate echo server that replies to each datagram with its text
 * upper-cased.
 */
package com.net;

import com.prirotix.io.IOStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IOUdpClient extends IOStream
{
    DatagramSocket clientSocket;

    int port;
    String ipAddress;

    public static void main(String[] args) throws Exception
    {
        DatagramSocket sock = new DatagramSocket(1001);
        byte[] buf = new byte[1024];
        while (true)
        {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            sock.receive(dp);
            String str = new String(dp.getData(), 0, dp.getLength());
            System.out.println("RECEIVED: " + str);
            InetAddress ia = dp.getAddress();
            int port = dp.getPort();
            // Upper-cases with the default locale and encodes with the default charset, then
            // echoes to the sender's address and port.
            byte[] bytesToSend = str.toUpperCase().getBytes();
            sock.send(new DatagramPacket(bytesToSend, bytesToSend.length, ia, port));
        }
    }

    public IOUdpClient(String hostname, int port)
    {
        this.ipAddress = hostname;
        this.port = port;
    }

    @Override
    protected int IORead(byte[] buffer, int offset, int length, int timeout) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(buffer, offset, length);
        // A timeout of 0 waits forever; otherwise receive throws SocketTimeoutException when the
        // time passes. A longer datagram is cut to length.
        clientSocket.setSoTimeout(timeout);
        clientSocket.receive(packet);

        // Counts the datagram's bytes placed after offset.
        return packet.getLength();
    }

    @Override
    protected int IOWrite(byte[] buffer, int offset, int length) throws IOException
    {
        // The host is resolved again on every write.
        InetAddress IPAddress = InetAddress.getByName(this.ipAddress);
        DatagramPacket packet = new DatagramPacket(buffer, offset, length, IPAddress, port);
        clientSocket.send(packet);
        return length;
    }

    @Override
    protected boolean IOOpen() throws IOException
    {
        // Replies sent back to this socket's port arrive here for IORead.
        clientSocket = new DatagramSocket();
        return true;
    }

    @Override
    protected boolean IOClose() throws IOException
    {
        try
        {
            clientSocket.close();
        }
        catch (Exception e)
        {
        }
        return true;
    }

    @Override
    protected int IOAvailable() throws IOException
    {
        return 0;
    }

    @Override
    protected int IOFlush(FlushMode mode) throws IOException
    {
        return 0;
    }

    @Override
    protected int IORead(int timeout) throws IOException
    {
        return 0;
    }

    @Override
    public int directRead(byte[] buffer, int offset, int length, int timeoutMilliseconds)
    {
        return 0;
    }
}
