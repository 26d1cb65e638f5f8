/*
 * Runs a single-threaded NIO selector loop that accepts TCP connections, reads their bytes for a
 * ProxyWorker and writes queued outbound data. Other threads call send, which appends to a
 * per-socket queue in pendingData, records an OP_WRITE change in pendingChanges and wakes the
 * selector. The loop applies those changes before each select, and write later drains the queue.
 * Building the selector binds the port and starts the worker and statistics threads. close shuts
 * down the worker's sockets, notifies the distribution server over UDP and closes the server
 * channel and selector, which ends run.
 */
package com.rentalio.proxyRouter.Server.tcp;

import com.rentalio.proxyRouter.Utils.ProxySession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyTcpServer implements Runnable {

    /**
     * Host of the distribution server for UDP notices; the constructor replaces this default.
     */
    String DIST_SERVER = "proxy-distributor.example";

    // Trafik istatistikleri icin kullanilabilir
    long totalIncommingPacketSize = 0;
    long totalOutgoingPacketSize = 0;
    /**
     * Byte rates for the statistics display: incoming is fed on each read, outgoing on each fully
     * written event.
     */
    NetworkBandwidth inCommingFps = new NetworkBandwidth();
    NetworkBandwidth outgoingFps = new NetworkBandwidth();


    // The buffer into which we'll read data when it's available
    private ByteBuffer readBuffer = ByteBuffer.allocate(8096);

    private ServerSocketChannel serverChannel;
    private Selector selector;

    // Pending interest-op changes, and for each connected client
    // a list of pending data packets that should be sent
    private List pendingChanges = new LinkedList();
    /**
     * Guarded by its own monitor. Each queue keeps events in send order, and write removes them
     * from the front only once they are fully written.
     */
    private HashMap<SocketChannel, List<ProxyTCPDataEvent>> pendingData = new HashMap<>();

    private InetAddress hostAddress;
    private int port;
    private String hostName;
    private ProxyWorker worker;
    /**
     * Unconnected UDP socket created in initSelector and used by writeDisributorSocket and close.
     */
    DatagramSocket distributorSocket;

    long incommingTime;

    public ProxyTcpServer(String hostName, String distServer, InetAddress hostAddress, int port) throws IOException {

        this.hostName = hostName;
        this.hostAddress = hostAddress;
        this.port = port;
        this.DIST_SERVER = distServer;

        // The worker must exist before initSelector, which starts its thread.
        this.worker = new ProxyWorker(this);
        this.selector = this.initSelector();

    }


    public String getDistributeServer() {
        return DIST_SERVER;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Loops until close closes the selector. Each pass first applies queued interest changes, then
     * blocks in select and sends each ready key to accept, read or write.
     */
    @Override
    public void run() {
        while (this.selector.isOpen()) {
            try {
                // Process any pending changes
                synchronized (this.pendingChanges) {
                    Iterator changes = this.pendingChanges.iterator();
                    while (changes.hasNext()) {
                        ProxySocketChangeRequest change = (ProxySocketChangeRequest) changes.next();
                        // Type 2 requests switch the channel's interest ops. If the channel is
                        // closed or key lookup fails, its queued data is discarded instead.
                        if (change.type == 2) {
                            try {
                                SelectionKey key = change.socket.keyFor(this.selector);

                                if (key.channel().isOpen()){
                                    key.interestOps(change.ops);
                                } else {
                                    synchronized (this.pendingData) {
                                        this.pendingData.remove(change.socket);
                                    }
                                }
                            }catch (Exception e){
                                synchronized (this.pendingData) {
                                    this.pendingData.remove(change.socket);
                                }
                            }
                        }
                    }
                    // Cleared while the lock is still held, so no request added by send is lost
                    // between iterating and clearing.
                    this.pendingChanges.clear();
                }
                // Wait for an event one of the registered channels
                this.selector.select();

                // Iterate over the set of keys for which events are available
                Iterator selectedKeys = this.selector.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    try {
                        // Removed first so the key is not handled again after the next select.
                        selectedKeys.remove();

                        if (!key.isValid()) {
                            closeChannel(key);
                            continue;
                        }

                        // Check what event is available and deal with it
                        if (key.isAcceptable()) {
                            accept(key);
                        } else if (key.isReadable()) {
                            read(key);
                        } else if (key.isWritable()) {
                            write(key);
                        }
                    } catch (Exception e) {
                        // Catching per key means one broken channel is closed without stopping the
                        // loop for the others.
                        e.printStackTrace();
                        closeChannel(key);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Tells the worker before dropping queued data and closing the channel; any exception ends the
     * cleanup silently.
     */
    private void closeChannel(SelectionKey key) {
        try {
            worker.close((SocketChannel) key.channel());
            synchronized (pendingData) {
                pendingData.remove(key.channel());
            }
            key.cancel();
            key.channel().close();
        } catch (Exception e) {
        }
    }


    private void accept(SelectionKey key) throws IOException {
        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        // Non-blocking mode is required before registering. The channel starts with read interest
        // only and gains OP_WRITE later through send.
        socketChannel.configureBlocking(false);

        // Register the new SocketChannel with our Selector, indicating
        // that we'd like to be notified when there's data waiting to be read
        socketChannel.register(this.selector, SelectionKey.OP_READ);

        worker.onConnected(socketChannel);
    }

    /**
     * Reads at most 8096 bytes per call into the shared buffer and passes the backing array and
     * count to the worker. Only the first numRead bytes are new; the rest are left from earlier
     * reads.
     */
    private void read(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        ((Buffer) this.readBuffer).clear();


        // Attempt to read off the channel
        int numRead = 0;
        try {
            numRead = socketChannel.read(this.readBuffer);
        } catch (IOException e) {
            // The remote forcibly closed the connection, cancel
            // the selection key and close the channel.
            closeChannel(key);
            return;
        }

        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. Do the
            // same from our end and cancel the channel.
            closeChannel(key);
            return;
        }

        // Hand the data off to our worker thread

        byte[] temp = this.readBuffer.array();
        this.totalIncommingPacketSize += (long) numRead;

        inCommingFps.packetFrame((long) numRead);

        // Runs on the selector thread; the next read overwrites this same array.
        this.worker.process(this, socketChannel, temp, numRead);

    }


    /**
     * Callable from any thread. Locks pendingChanges then pendingData, the same order run uses,
     * and queues the event and an OP_WRITE request. The wakeup makes a blocked select return so
     * the request is applied promptly.
     */
    public void send(ProxyTCPDataEvent proxyTCPDataEvent) {
        // Indicate we want the interest ops set changed
        synchronized (this.pendingChanges) {
            synchronized (this.pendingData) {
                // And queue the data we want written
                List<ProxyTCPDataEvent> queue = this.pendingData.get(proxyTCPDataEvent.dstSocket);
                if (queue == null) {
                    queue = new ArrayList<>();
                    this.pendingData.put(proxyTCPDataEvent.dstSocket, queue);
                }
                queue.add(proxyTCPDataEvent);
            }

            this.pendingChanges.add(new ProxySocketChangeRequest(proxyTCPDataEvent.dstSocket, 2, SelectionKey.OP_WRITE));
        }

        selector.wakeup();
    }

    /**
     * Order matters: worker sockets close first, then a REMOVE_SERVER session with empty ids goes
     * to the distribution server. Next the UDP socket, the server channel and the selector are
     * closed, and closing the selector ends the run loop.
     */
    public void close() {

        ConcurrentHashMap<String, SocketChannel> sockets = worker.getRegistedSockets();

        List<SocketChannel> allSocket = new ArrayList<>();

        for (SocketChannel socket : sockets.values()) {
            allSocket.add(socket);
        }

        // Errors from the worker are ignored so that every socket is still tried.
        while (allSocket.size() > 0) {
            try {
                worker.close(allSocket.get(0));
            } catch (Exception e) {

            }
            allSocket.remove(0);
        }


        ProxySession proxySession = new ProxySession("", 0, "", 0, (byte) 0);
        proxySession.command = ProxySession.COMMAND.REMOVE_SERVER;
        byte[] data = proxySession.toData();


        writeDisributorSocket(data, 0, data.length);
        distributorSocket.close();


        try {
            serverChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // closing the selector lets the channel go and frees its port
        try {
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes queued events in order. After a partial write, the same ByteBuffer stays as the key
     * attachment and the method returns, so the next writable event resumes from its position.
     * Counters and queue removal happen only after an event is fully sent, and an empty queue
     * switches the key back to read interest.
     */
    private void write(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        synchronized (this.pendingData) {
            List<ProxyTCPDataEvent> queue = this.pendingData.get(socketChannel);

            // Write until there's not more data ...
            while (queue.size() > 0) {
                ProxyTCPDataEvent dataEvent = queue.get(0);
                try {
                    // An attachment exists only after an earlier partial write, and it belongs to
                    // the event at the head of the queue.
                    ByteBuffer buffer = key.attachment() != null ? (ByteBuffer) key.attachment() : ByteBuffer.wrap(dataEvent.data);
                    socketChannel.write(buffer);
                    if (buffer.remaining() > 0) {
                        // socket buffer is full; continue when writable again
                        key.attach(buffer);
                        return;
                    }
                    key.attach(null);

                } catch (Exception e) {
                    closeChannel(key);
                    return;
                }
                totalOutgoingPacketSize += dataEvent.data.length;
                outgoingFps.packetFrame((long) dataEvent.data.length);

                queue.remove(0);
            }


        }

        // We wrote away all data, so we're no longer interested
        // in writing on this socket. Switch back to waiting for
        // data.
        key.interestOps(SelectionKey.OP_READ);
    }

    /**
     * Binds the server channel with a 1024*1024-byte receive buffer, registers it for accept,
     * opens the UDP socket and starts the worker thread. It also starts a statistics thread that
     * prints every second while statistics is on and the server channel is open.
     */
    private Selector initSelector() throws IOException {
        // Create a new selector
        AbstractSelector socketSelector = SelectorProvider.provider().openSelector();

        // Create a new non-blocking server socket channel
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.configureBlocking(false);

        // Bind the server socket to the specified address and port
        InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
        this.serverChannel.setOption(StandardSocketOptions.SO_RCVBUF, 1024 * 1024);
        this.serverChannel.socket().bind(isa);

        // Register the server socket channel, indicating an interest in
        // accepting new connections
        this.serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);


        distributorSocket = new DatagramSocket();

        new Thread(this.worker).start();


        System.out.println(this.getClass().getName() + " Server Started");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The statistics thread ends once close shuts the server channel.
                while (serverChannel.isOpen()) {
                    if (statistics) {
                        clearScreen();
                        try {
                            String out = "Server Name:" + hostName + "\n";
                            out += "Connection Count        :" + worker.getRegistedSockets().size() + "\n";
                            out += "Incomming Packet Size   :" + round(totalIncommingPacketSize / 1024.0) + " kbyte\n";
                            out += "Incomming Packet Rate   :" + getBitInfo(inCommingFps.getStatistic()) + "\n\n";
                            out += "Outgoing Packet Rate    :" + getBitInfo(outgoingFps.getStatistic()) + "\n";
                            System.out.println(out);


                            System.out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }).start();

        return socketSelector;
    }


    /**
     * Dividing kilobytes by 125 approximates megabits, since 125 KB is 1000 kbit. Example: 250000
     * bytes/s is 244.14 KB, and /125 gives 1.953, rounded to 1.95 Mbit/s. 64000 bytes/s gives 0.5,
     * shown as 500.0 Kbit/s.
     */
    String getBitInfo(double byteLen) {
        double bytesPerSecond = byteLen;

        double kilobytesPerSecond = bytesPerSecond / 1024;
        double megabytesPerSecond = round(kilobytesPerSecond / 125);
        String info = "";

        if (megabytesPerSecond < 1) {
            info += megabytesPerSecond * 1000 + " Kbit/s";
        } else {
            info += megabytesPerSecond + " Mbit/s";
        }
        return info;
    }

    private double round(double d) {

        return (double) Math.round(d * 100) / 100;
    }


    private static void clearScreen() {
        // ANSI escapes that move the cursor home and clear the terminal.
        System.out.print("\033[H\033[2J");
    }


    /**
     * Sends one datagram to DIST_SERVER port 22101, resolving the host name on each call, then
     * pauses the calling thread 5 ms. Failures are printed, not thrown.
     */
    public void writeDisributorSocket(byte[] data, int offset, int len) {

        DatagramPacket dp = new DatagramPacket(data, offset, len, new InetSocketAddress(DIST_SERVER, 22101));
        try {

            distributorSocket.send(dp);
            Thread.sleep(5);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    boolean statistics = false;

    public void showStatistics(boolean status) {
        statistics = status;
    }

    /**
     * Returns the first client the worker lists under this key, or null when there is none.
     */
    public ProxyClient searchSourceId(String srcId) {

        List<ProxyClient> list = worker.getClient(srcId);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Matches on getDstId alone, exact and ignoring port; clients with no destination are skipped.
     */
    public List<ProxyClient> searchDestination(String dstId) {


        List<ProxyClient> result = new ArrayList<>();

        Collection<ProxyClient> lists = worker.getClients();

        for (ProxyClient proxyClient : lists) {


            if (proxyClient.getDstId() != null && proxyClient.getDstId().equals(dstId)) {
                result.add(proxyClient);
            }


        }
        return result;
    }

    public Collection<ProxyClient> getRegisteredClients() {
        return worker.getClients();
    }


    public ProxyWorker getWorker() {
        return worker;
    }


    /**
     * Averages bytes over recent windows. packetFrame adds to the current window and, once at
     * least one second has passed, stores that window's total as a sample, keeping the latest
     * four.
     */
    class NetworkBandwidth {

        long startTime = System.currentTimeMillis();
        Long frames = 0L;

        ArrayList list = new ArrayList();


        public NetworkBandwidth() {
        }

        public synchronized void packetFrame(long len) {
            frames += len;
            if (System.currentTimeMillis() - startTime >= 1000) {

                // Removing at size 4 before adding keeps at most four samples.
                if (list.size() > 3) {
                    list.remove(0);
                }

                list.add(frames);
                frames = 0L;
                startTime = System.currentTimeMillis();

            }

        }

        public synchronized double getStatistic() {
            // Adding 0 bytes still closes a window older than a second, so an idle window is
            // stored before averaging.
            packetFrame(0);// kontrol edilmesi icin

            double total = 0;

            for (Object long1 : list) {
                total += (long) long1;
            }

            int l = 0;
            try {
                l = list.size();
            } catch (Exception e) {
                return 0;
            }

            return (total / (double) l);

        }

    }

}
