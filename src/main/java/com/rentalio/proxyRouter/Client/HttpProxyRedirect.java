/*
 * Answers each local TCP connection by forwarding its request through the proxy link and writing
 * back the matching reply. onAccept runs on the listener thread: it waits for registration, reads
 * the request, sends it as one REDIRECT session with a fresh sequence id, and then polls the
 * shared packets queue. onReceive queues REDIRECT, UNREGISTER and UNREACHABLE packets only while
 * isActiveQuery is set. The queue is guarded by its own lock and is emptied when each connection
 * ends.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.util.DateTimeHelper;
import com.rentalio.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class HttpProxyRedirect extends HttpProxyClient {
    /**
     * Raised once per forwarded query; a queued reply whose id differs, such as a late reply to
     * query 1 while query 2 waits, is discarded.
     */
    long sequenceId = 0;
    /**
     * Set only while onAccept waits for a reply, so packets arriving between queries are not
     * queued.
     */
    volatile boolean isActiveQuery = false;
    /**
     * In milliseconds; used both for the wait for registration and for the wait for a reply.
     */
    private static int RECEIVE_TIMEOUT = 20000;
    @Override
    public void prepair() {
        start();
    }

    public HttpProxyRedirect(String ipAddress, int port, String dstId, int dstPort, boolean autoReconnect, int autoReconnectInterval) {
        super(ipAddress, port, dstId, dstPort, autoReconnect, autoReconnectInterval);
    }

    @Override
    public final void bind(int port) throws IOException {
        super.bind(port);
    }

    public void setDestinationId(String destinationId) {
        this.dstId = destinationId;
    }

    public void setSourceId(String sourceId) {
        srcId = sourceId;
    }


    @Override
    protected void onReceive(ProxySession tcpSession, byte[] data, int offset, int length) {
        Thread.currentThread().setName("HttpProxyRedirect");
        if (isActiveQuery) {
            if (tcpSession.command == ProxySession.COMMAND.UNREGISTER || tcpSession.command == ProxySession.COMMAND.REDIRECT  || tcpSession.command == ProxySession.COMMAND.UNREACHABLE) {
                Packet response = new Packet(tcpSession);
                response.write(data, offset, length);
                pushPacket(response);
            }
        }
    }

    private void pushPacket(Packet packet) {
        synchronized (packets) {
            packets.add(packet);
        }
    }

    /**
     * Returns the oldest queued packet and removes it, or returns null when the queue is empty.
     */
    private Packet popPacket() {
        Packet packet = null;
        synchronized (packets) {
            if (packets.size() > 0) {
                packet = packets.get(0);
                packets.remove(0);
            }
        }
        return packet;
    }

    List<Packet> packets = new ArrayList<Packet>();
    /**
     * Pairs a session header with its payload bytes, which are accumulated in memory.
     */
    class Packet {
        public Packet(ProxySession tcpSession) {
            this.session = tcpSession;
        }

        public ProxySession session;
        public ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        public void write(byte[] data, int offset, int length) {
            outputStream.write(data, offset, length);
        }

        public byte[] toArray() {
            return outputStream.toByteArray();
        }

        public void dispose() {
            outputStream.reset();
            outputStream = null;
            session = null;
        }
    }

    @Override
    protected void onAccept(Socket clientSocket) {

        try {
            Thread.currentThread().setName("ProxyRedirect Accept");

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();
            InputStream inputStream = clientSocket.getInputStream();
            OutputStream outputStream = clientSocket.getOutputStream();

            int lenght = 0;
            // The first read may block for up to 10 seconds waiting for the client's request.
            clientSocket.setSoTimeout(10000);
            long receiveStart = DateTimeHelper.getTickCount();

            // Polls every 100 ms for up to RECEIVE_TIMEOUT, until the link is registered or the
            // listener is closed.
            while (isBinded && DateTimeHelper.getTickCount() - receiveStart < RECEIVE_TIMEOUT && !isRegistered()) {
                ThreadUtils.sleep(100);
            }

            if (!isRegistered()) {
                // When registration never arrives, the client socket is closed in finally without
                // any reply.
                throw new Exception(new ProxyClientConnector.NotRegisteredException());
            }

            try {
                // a short read timeout after the first chunk marks the end of the query
                do {
                    lenght = inputStream.read(buffer);
                    if (lenght > 0) {
                        // After data arrives the timeout drops to 100 ms, so a pause of that
                        // length ends the request with a SocketTimeoutException, which is caught
                        // below as its end. A request sent in pieces with longer gaps is cut at
                        // the first gap.
                        clientSocket.setSoTimeout(100);
                        tmpBuffer.write(buffer, 0, lenght);
                    } else if (lenght == -1) {
                        // A client that closes before the end is reported as SocketException,
                        // which skips forwarding and closes the socket.
                        throw new SocketException();
                    }
                } while (lenght > 0 && isBinded && isRegistered());
            } catch (SocketTimeoutException endOfQuery) {
            }


            if (tmpBuffer.size() > 0 && isBinded && isRegistered()) {
                isActiveQuery = true;
                // The whole buffered request goes out as one session, whose dataLenght is the
                // request size.
                ProxySession tcpSession = new ProxySession(srcId, srcPort, dstId, dstPort, (byte) 0);
                tcpSession.command = ProxySession.COMMAND.REDIRECT;
                tcpSession.dataLenght = tmpBuffer.size();
                tcpSession.sequenceId = (++sequenceId);
                write(tcpSession, tmpBuffer.toByteArray());
                receiveStart = DateTimeHelper.getTickCount();
                // Each popped packet restarts the timeout. UNREACHABLE or UNREGISTER ends the wait
                // without writing anything, a packet with this query's sequence id is written to
                // the client and ends the wait, and any other packet is dropped.
                while (DateTimeHelper.getTickCount() - receiveStart < RECEIVE_TIMEOUT && isBinded && isRegistered()) {
                    if (packets.size() > 0) {
                        receiveStart = System.currentTimeMillis();
                        Packet packet = popPacket();
                        if (packet.session.command == ProxySession.COMMAND.UNREACHABLE || packet.session.command == ProxySession.COMMAND.UNREGISTER) {
                            break;
                        }
                        if (packet.session.sequenceId == tcpSession.sequenceId) {
                            byte[] response = packet.toArray();
                            outputStream.write(response);
                            break;
                        }
                    }
                    // Polls the queue every 10 ms.
                    Thread.sleep(10);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Clearing the flag stops further queuing, and emptying the queue drops replies
                // left over from this query.
                synchronized (packets) {
                    isActiveQuery = false;
                    packets.clear();
                }
                clientSocket.close();
            } catch (IOException e) {

            }
        }


    }

}
