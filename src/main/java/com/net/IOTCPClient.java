/*
 * Wraps a TCP connection in the IOStream interface: open connects to the stored host and port, and
 * reads and writes go straight to the socket's streams. Timeout arguments on reads are not
 * applied, so reads block until data arrives or the stream ends. When autoConnection is on, a
 * failed write reconnects instead of throwing.
 */
package com.net;

import com.prirotix.io.IOStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IOTCPClient extends IOStream
{
    int port;
    String ipAddress;
    boolean autoConnection = true;
    Socket socket = null;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * A negative value makes open wait 5000 ms for the connect; 0 means no limit, per
     * Socket.connect.
     */
    int connectionTimeout = -1;

    public IOTCPClient(String ipAddress, int port)
    {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isAutoConnection()
    {
        return autoConnection;
    }

    public void setAutoConnection(boolean autoConnection)
    {
        this.autoConnection = autoConnection;
    }

    @Override
    protected int IOAvailable() throws IOException
    {
        return inputStream.available();
    }

    @Override
    protected int IOFlush(FlushMode mode) throws IOException
    {
        // IN_OUT only flushes output; any other mode discards input that is already available, not
        // bytes still in transit.
        if (mode == FlushMode.OUT || mode == FlushMode.IN_OUT)
        {
            outputStream.flush();
        }
        else
        {
            inputStream.skip(inputStream.available());
        }

        return 1;
    }

    @Override
    protected int IORead(int timeout) throws IOException
    {
        // Returns one byte as 0 to 255, or -1 at end of stream.
        return inputStream.read();
    }

    @Override
    protected int IORead(byte[] buffer, int offset, int length, int timeout) throws IOException
    {
        try
        {
            return inputStream.read(buffer, offset, length);
        }
        catch (IOException e)
        {
            throw e;
        }
    }

    @Override
    protected int IOWrite(byte[] buffer, int offset, int length) throws IOException
    {
        try
        {
            outputStream.write(buffer, offset, length);
        }
        catch (IOException e)
        {
            // With autoConnection, the stream is closed and reopened and length is returned;
            // otherwise the error goes to the caller.
            if (autoConnection)
            {
                close();
                open();
            }
            else
                throw e;
        }
        return length;
    }

    @Override
    protected boolean IOOpen() throws IOException
    {
        socket = new Socket();
        socket.connect(new InetSocketAddress(ipAddress, port), connectionTimeout < 0 ? 5000 : connectionTimeout);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        return true;
    }

    public Socket getSocket()
    {
        return socket;
    }

    @Override
    protected boolean IOClose() throws IOException
    {
        try
        {
            // Shutting down output sends end of stream to the peer before the socket is released.
            socket.shutdownInput();
            socket.shutdownOutput();
        }
        catch (IOException e)
        {
            // The connection may already be broken; the socket is still closed below.
        }
        socket.close();
        return true;
    }

    @Override
    public int directRead(byte[] buffer, int offset, int length, int timeoutMilliseconds)
    {
        return 0;
    }
}
