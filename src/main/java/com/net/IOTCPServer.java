/*
 * Accepts TCP connections on one port and gives each its own IOClient stream with a reader thread,
 * which passes incoming data to every registered callback. In buffered mode the thread gathers
 * bytes into chunks of up to CLIENT_BUFFER_SIZE and hands each callback a copy. Otherwise it only
 * signals that data is available and lets the callbacks read it. A client idle longer than
 * CLIENT_CONNECT_TIMEOUT, or whose peer ended the stream, is closed and dropped from clients.
 * Closing the server stops the accept loop and closes every listed client.
 */
package com.net;

import com.rentalio.utils.DateUtils;
import com.prirotix.io.IOStream;
import com.utils.log.IOLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IOTCPServer extends IOStream
{
    /**
     * Gap, in tick units, that ends a buffered read batch: gathering stops when a read attempt
     * returns no data more than this long after it began.
     */
    static int CLIENT_TIMEOUT = 20;

    /**
     * Size of each client's receive buffer, and so the largest chunk a single onReceive gets.
     */
    static int CLIENT_BUFFER_SIZE = 2048;

    /**
     * Idle limit, in tick units, since a client's last received data; zero or less turns the check
     * off. It is shared by all clients and read on every pass.
     */
    long CLIENT_CONNECT_TIMEOUT = 10000;

    int port;
    ServerSocket serverSocket = null;

    /**
     * Copy-on-write, so callbacks can be added or removed while client threads iterate over it.
     */
    List<IOClientCallback> listener = new CopyOnWriteArrayList<IOClientCallback>();

    /**
     * Filled by IOClient.IOOpen and emptied by IOClient.IOClose, which run on different threads.
     */
    List<IOClient> clients = Collections.synchronizedList(new ArrayList<IOClient>());

    /**
     * Read on every pass of each client loop, so switching it affects clients that are already
     * connected.
     */
    boolean isBufferedReceive = true;

    /**
     * Prints each received chunk as hex and runs until a byte arrives on standard input.
     */
    public static void main(String[] args) throws IOException
    {
        IOTCPServer tcpServer = new IOTCPServer(33500);

        tcpServer.addCallbackHandler(new IOClientCallback()
        {
            @Override
            public void onReceive(IOClient client, byte[] bytes)
            {
                try
                {
                    String x = "";
                    int count = bytes.length;
                    for (int i = 0; i < count; i++)
                    {
                        x += String.format("%02X", bytes[i]);
                    }
                    System.out.println(x);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAvailableReceive(IOClient client)
            {

            }
        });
        tcpServer.open();

        System.in.read();
    }

    public IOTCPServer(int port)
    {
        this.port = port;
    }

    public IOTCPServer(int port, long timeoutMilliseconds)
    {
        this.port = port;
        this.CLIENT_CONNECT_TIMEOUT = timeoutMilliseconds;
    }

    public void setClientTimeout(long timeoutMillisesconds)
    {
        this.CLIENT_CONNECT_TIMEOUT = timeoutMillisesconds;
    }

    public void addCallbackHandler(IOClientCallback callback)
    {
        listener.add(callback);
    }

    public void removeCallbackHandler(IOClientCallback callback)
    {
        listener.remove(callback);
    }

    @Override
    protected boolean IOOpen() throws IOException
    {
        try
        {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
        }
        catch (Exception e)
        {
            IOLog.logE(e);
            return false;
        }

        new Thread(doTask).start();

        return true;
    }

    @Override
    protected boolean IOClose() throws IOException
    {
        try
        {
            serverSocket.close();
        }
        catch (Exception e)
        {
        }

        // Each client's IOClose removes it from clients, which is what lets this loop end.
        while (clients.size() > 0)
        {
            clients.get(0).close();
        }

        return true;
    }

    Runnable doTask = new Runnable()
    {
        @Override
        public void run()
        {
            while (isOpened())
            {
                try
                {
                    // Closing serverSocket makes accept throw; the error is dropped and the loop
                    // checks isOpened again.
                    Socket socket = serverSocket.accept();

                    // open registers the client and starts its reader thread, so this loop returns
                    // to accept at once.
                    new IOClient(socket).open();
                }
                catch (Exception e)
                {
                }
            }
        }
    };

    public class IOClient extends IOStream
    {
        Socket socket;
        InputStream inStream;
        OutputStream outStream;

        /**
         * Reused on every pass; callbacks receive copies.
         */
        byte[] buffer = new byte[CLIENT_BUFFER_SIZE];

        public IOClient(Socket socket) throws IOException
        {
            this.socket = socket;
            inStream = socket.getInputStream();
            outStream = new BufferedOutputStream(socket.getOutputStream());
            // Reads wait at most 100 ms, so the reader loop regains control to check the server
            // state and the timeouts even on a silent connection.
            socket.setSoTimeout(100);
            socket.setReceiveBufferSize(200 * 1024);
            socket.setSendBufferSize(200 * 1024);
            socket.setKeepAlive(true);
        }

        @Override
        protected int IOAvailable() throws IOException
        {
            return this.inStream.available();
        }

        @Override
        protected int IOFlush(FlushMode mode) throws IOException
        {
            if (mode == FlushMode.OUT || mode == FlushMode.IN_OUT)
                outStream.flush();

            // Drops only the bytes already available.
            if (mode == FlushMode.IN || mode == FlushMode.IN_OUT)
                inStream.skip(inStream.available());

            return 1;
        }

        @Override
        protected int IORead(int timeoutMilliseconds) throws IOException
        {
            return inStream.read();
        }

        @Override
        protected int IORead(byte[] buffer, int offset, int length, int timeoutMilliseconds) throws IOException
        {
            return inStream.read(buffer, offset, length);
        }

        @Override
        protected int IOWrite(byte[] data, int offset, int count) throws IOException
        {
            outStream.write(data, offset, count);
            // Output is buffered, so each write is flushed to send its data now.
            outStream.flush();

            return count;
        }

        Runnable doTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Declared outside the loop so the end-of-stream result and the byte count reach
                // the close and delivery checks after the try.
                int readed = 0, read = 0;
                long lastReceiveTime = DateUtils.getTickCount(), lastSucceedReceiveTime = DateUtils.getTickCount();
                // A client thread stops when the server closes, the idle timeout below fires or
                // the client's stream ends.
                while (IOTCPServer.this.isOpened())
                {
                    try
                    {
                        if (isBufferedReceive)
                        {
                            // For example, 3000 bytes arriving together give 2048 in this batch,
                            // since a full buffer ends the loop, and the other 952 in the next
                            // batch.
                            readed = 0;
                            // keep reading until a single read takes longer than CLIENT_TIMEOUT
                            do
                            {
                                try
                                {
                                    lastReceiveTime = DateUtils.getTickCount();
                                    // Fills the free tail of buffer; -1 means the peer closed its
                                    // side.
                                    read = inStream.read(buffer, readed, buffer.length - readed);
                                    if (read > 0)
                                    {
                                        readed += read;
                                        lastSucceedReceiveTime = lastReceiveTime = DateUtils.getTickCount();
                                    }
                                }
                                catch (SocketTimeoutException e)
                                {

                                }
                            }
                            while (read >= 0 && readed < buffer.length && (lastReceiveTime + CLIENT_TIMEOUT) > DateUtils.getTickCount());
                        }
                        else
                        {
                            // Callbacks are told that data is waiting and read it themselves
                            // through the client stream.
                            int available = inStream.available();
                            if (available > 0)
                            {
                                lastSucceedReceiveTime = DateUtils.getTickCount();

                                for (IOClientCallback callback : listener)
                                {
                                    try
                                    {
                                        callback.onAvailableReceive(IOClient.this);
                                    }
                                    catch (Exception e)
                                    {
                                        IOLog.logE(e);
                                    }
                                }

                                // If no callback consumed anything, the bytes are skipped so the
                                // same data is not announced again on every 20 ms pass.
                                if (available == inStream.available())
                                {
                                    // skip
                                    inStream.skip(available);
                                }
                            }
                            try
                            {
                                Thread.sleep(20);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Any I/O error sets the last success to -1, so with a positive limit the
                        // check below closes the client once the tick count exceeds the limit
                        // minus one.
                        lastSucceedReceiveTime = -1;
                    }

                    // For example, with CLIENT_CONNECT_TIMEOUT at 10000 and the last success at
                    // tick 50000, the client is closed at tick 60001 or later. At end of stream the
                    // bytes read are delivered below first, and the next pass closes the client.
                    if ((read < 0 && readed == 0) || CLIENT_CONNECT_TIMEOUT > 0 && (CLIENT_CONNECT_TIMEOUT + lastSucceedReceiveTime) < DateUtils.getTickCount())
                    {
                        try
                        {
                            close();
                        }
                        catch (IOException e)
                        {
                            IOLog.logE(e);
                        }
                        finally
                        {
                            // Ends this reader thread whether or not close threw.
                            break;
                        }
                    }

                    if (readed > 0)
                    {
                        // A right-sized copy, because buffer is overwritten on the next pass.
                        byte[] result = new byte[readed];

                        System.arraycopy(buffer, 0, result, 0, readed);

                        for (IOClientCallback callback : listener)
                        {
                            try
                            {
                                callback.onReceive(IOClient.this, result);
                            }
                            catch (Exception e)
                            {
                                // A failing callback is logged, and the remaining callbacks still
                                // get the chunk.
                                IOLog.logE(e);
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected boolean IOOpen()
        {
            // Added before the thread starts so the server's IOClose can find and close it.
            clients.add(this);

            new Thread(doTask).start();

            return true;
        }

        @Override
        protected boolean IOClose() throws IOException
        {
            try
            {
                // Each step is guarded separately, so one failure still lets the socket close and
                // the client leave clients.
                this.socket.shutdownInput();
            }
            catch (Exception e2)
            {

            }

            try
            {
                this.socket.shutdownOutput();
            }
            catch (Exception e2)
            {

            }

            try
            {
                this.socket.close();
            }
            catch (Exception e)
            {

            }

            clients.remove(this);

            return true;
        }

        @Override
        public int directRead(byte[] buffer, int offset, int length, int timeoutMilliseconds)
        {
            return 0;
        }
    }

    public void setBufferedReceive(boolean isBufferedReceive)
    {
        this.isBufferedReceive = isBufferedReceive;
    }

    public boolean isBufferedReceive()
    {
        return isBufferedReceive;
    }

    @Override
    protected int IOAvailable()
    {
        return 0;
    }

    @Override
    protected int IOFlush(FlushMode mode)
    {
        return 0;
    }

    @Override
    protected int IORead(int timeout)
    {
        return 0;
    }

    @Override
    protected int IORead(byte[] buffer, int offset, int length, int timeout)
    {
        return 0;
    }

    @Override
    protected int IOWrite(byte[] buffer, int offset, int length)
    {
        return 0;
    }

    @Override
    public int directRead(byte[] buffer, int offset, int length, int timeoutMilliseconds)
    {
        return 0;
    }

    /**
     * onAvailableReceive is called only while buffered receive is off; onReceive gets a fresh copy
     * of the bytes gathered by buffered reads.
     */
    public interface IOClientCallback
    {
        void onAvailableReceive(IOClient client);

        void onReceive(IOClient client, byte[] bytes);
    }
}
