/*
 * Keeps one TCP link to a proxy router open for a source endpoint. A distributor lookup picks the
 * router host, the link registers the endpoint, and incoming bytes are cut into ProxySession
 * frames and passed to the abstract callbacks. start() launches a receive thread that owns the
 * connect, register and read loop, and that thread starts a transmit thread and a statistics
 * thread; close() stops all three through the shared started flag. Outgoing frames pass through
 * write(), which copies them into transmitList under transmitLock so the transmit thread sends
 * them in order. A failed read or write closes the socket, drops queued frames and sends the
 * receive thread back to look up a router, connect and register again.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Distributor.ProxyDistributorQuery;
import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.util.ArrayStack;
import com.rentalio.util.DateTimeHelper;
import com.rentalio.thread.ParameterRunnable;
import com.rentalio.thread.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * ցանցային կոմունիկատոր հանգույցի ստեղծելու համար
 *
 */

public abstract class ProxyClientConnector {

    /**
     * Host of the distributor. It is public and not final, so it can be changed, but it is read
     * when the receive thread starts, and again only while the distributor query object could not
     * yet be created. Once it is created, changing this has no effect on a running connector.
     */
    public static String DISRIBITOR_SERVER_HOST_NAME = "server.distributor.example";
    /**
     * Serves as both the size of the single read buffer and the largest chunk handed to one
     * output-stream write in __write__.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * Measured against DateTimeHelper.getTickCount differences. After a socket read timeout,
     * registration is resent only when no bytes have arrived for longer than this.
     */
    private static final long RECEIVE_TIMEOUT = 20000;
    /**
     * Every router connection uses this port, whatever host the distributor returns.
     */
    private static final int ROUTER_PORT = 9090;

    private String routerIp;
    private String routerHostName;
    private String publisherIpAddress;
    private Thread taskThread = null;
    /**
     * Set by start() and cleared by close(). The receive, transmit and statistics loops each test
     * it to know when to exit.
     */
    private volatile boolean started = false;
    /**
     * Replaced on each pass of the connect loop. socketClose shuts down whichever socket is
     * current.
     */
    private Socket socket = null;
    /**
     * Becomes true on a matching REGISTER_OK. write() refuses data while it is false, and
     * socketClose clears it.
     */
    private volatile boolean registeredSuccess = false;
    /**
     * Only the receive thread reads into this buffer, in register, unRegister and the main read
     * loop.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Incremented for every REGISTER or UNREGISTER frame sent, so a reply counts only if it
     * carries the id of the latest request.
     */
    private long sequenceId = 0;
    /**
     * Tick of the last read that returned bytes. socketClose resets it to 0, so the first timeout
     * on a new link already exceeds RECEIVE_TIMEOUT.
     */
    private long lastReceiveMessage = 0;
    /**
     * Flips to true after a socket connects and back to false in socketClose. Because only those
     * transitions fire onConnected and onDisconnected, each callback runs once per connection.
     */
    private volatile boolean connected = false;
    /**
     * Read only by the statistics report.
     */
    private boolean destinationActive = false;

    /**
     * Guards transmitList and is the monitor the transmit thread waits on.
     */
    private Object transmitLock = new Object();
    /**
     * FIFO of frame copies queued by write() and removed from the front by transmitRunnable.
     */
    private List<byte[]> transmitList = new ArrayList<byte[]>();

    /**
     * Fed by read() and __write__, and passed to onStatistics once per second.
     */
    private NetworkBandwidth receiveBandwidth = new NetworkBandwidth();
    private NetworkBandwidth transmitBandwidth = new NetworkBandwidth();

    /**
     * Thrown by process when the router answers NOT_REGISTERED. The read loop catches it and
     * registers again on the same socket.
     */
    class NotRegisteredException extends Exception {
    };

    /**
     * 
     * @return Router IP
     */
    public String getRouterIp() {
        return routerIp;
    }

    /**
     * 
     * @return Router host name
     */
    public String getRouterHostName() {
        return routerHostName;
    }

    /*
     * @return ակտիվ կապի վիճակ
     */
    public boolean isConnected() {
        return connected;
    }

    /*
     * @return հեռավոր օրեկն գտնվելու երկրի IP հասցեն
     */
    public String getPublisherIpAddress() {
        return publisherIpAddress;
    }

    /**
     * Synchronized so that frames from the transmit thread and register frames from the receive
     * thread never interleave on the stream. The data is sent in chunks of at most BUFFER_SIZE,
     * with a flush and a 10 ms pause after each: 2.5 MiB goes out as 1 MiB, 1 MiB and 0.5 MiB. The
     * loop stops early if connected turns false. data.length is recorded once, after the loop.
     */
    private synchronized void __write__(byte[] data) throws IOException {
        try {
            int _sendlen = BUFFER_SIZE;
            int _pos = 0;
            int _len = data.length;

            while (_len > 0 && connected) {
                _sendlen = Math.min(BUFFER_SIZE, _len);
                socket.getOutputStream().write(data, _pos, _sendlen);
                socket.getOutputStream().flush();
                _pos += _sendlen;
                _len -= _sendlen;
                ThreadUtils.sleep(10);
            }
            transmitBandwidth.packetFrame(data.length);

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown so the transmit thread can close the socket, or so a
            // failed register aborts the connect attempt.
            throw e;
        }
    }

    /**
     * These identity fields are copied into every ProxySession header that register and unRegister
     * build. A blank dstId selects server mode in the receive loop.
     */
    protected String srcId;
    protected int srcPort;
    protected String dstId;
    protected int dstPort;

    /**
     * Ստեղծում է կոմունիկատոր
     * 
     * @param srcId
     *            Օրեկի հասցեն <br>
     *            Օրինակ <p>
     *            <ul>
     *            <li>*:8050</li>
     *            <li>*:8050</li>
     *            <li>
     *            616:120 <br>
     *            , որտեղ 616-ը օրեկ թողարկողի կոդն է</li>
     *            </ul>
     * @param srcPort
     *            Օրեկի պորտը
     * @param dstId
     *            Նպատակակետ հանգույցի կոդը
     * @param dstPort
     *            Նպատակակետ հանգույցի պորտը
     */
    public ProxyClientConnector(String srcId, int srcPort, String dstId, int dstPort) {
        // Only stores the endpoints. Nothing connects until start().
        this.srcId = srcId;
        this.srcPort = srcPort;
        this.dstId = dstId;
        this.dstPort = dstPort;
    }

    /**
     * Ստեղծում է կոմունիկատոր
     * 
     * @param srcId
     *            Օրեկի հասցեն <br>
     *            Օրինակ <p>
     *            <ul>
     *            <li>*:8050</li>
     *            <li>*:8050</li>
     *            <li>
     *            616:120 <br>
     *            , որտեղ 616-ը օրեկ թողարկողի կոդն է</li>
     *            </ul>
     * @param srcPort
     *            Օրեկի պորտը
     */
    public ProxyClientConnector(String srcId, int srcPort) {
        // A null dstId and port 0 make the receive loop call registerServerByHostName instead of
        // queryDestination.
        this(srcId, srcPort, null, 0);
    }

    /**
     * Եթե register-ի կապակցվածությունը ստացվի, և հետագա գործողությունները թողարկվում են կանխավ, ապա սկզբում պետք
     * է ստուգվի register-ի կարգավիճակը
     * 
     * @return ՌԵԳԻՍՏՐԱՑԻԱՅԻ վիճակ
     */
    public boolean isRegisteredSuccess() {
        return registeredSuccess;
    }

    /**
     * Returns false without queuing when the connector is not started or not registered. The data
     * is copied, so the caller may reuse its array. The queue size is sampled once after adding.
     * If it then holds more than 10 frames, the caller sleeps in 20 ms steps until the queue
     * empties or the connector stops or loses registration. The method returns true in every case
     * where it queued the frame.
     */
    public boolean write(byte[] data) {
        if (!started || !registeredSuccess) {
            return false;
        }

        // notifyAll wakes the transmit thread if it is waiting on an empty queue.
        synchronized (transmitLock) {
            try {
                byte[] _data = new byte[data.length];
                System.arraycopy(data, 0, _data, 0, data.length);
                transmitList.add(_data);
                transmitLock.notifyAll();
            } catch (Exception e) {
            }
        }

        int _listSize = transmitList.size();
        while (started && registeredSuccess && _listSize > 10) {
            ThreadUtils.sleep(20);
            if (transmitList.size() == 0) {
                return true;
            }
        }
        return true;
    }

    private ParameterRunnable transmitRunnable = new ParameterRunnable() {
        @Override
        public void run() {
            while (started) {
                synchronized (transmitLock) {
                    try {
                        // When the queue is empty, sleeps until write(), close() or the end of
                        // run() calls notifyAll. It then drains the whole queue in order.
                        if (transmitList.isEmpty() && started) {
                            transmitLock.wait();
                        }
                    } catch (Exception e) {
                    }
                }
                // Each frame is removed under the lock but written outside it, so write() callers
                // are not blocked during socket I/O. On a write failure, socketClose clears the
                // queue. The receive thread's next read on the closed socket then throws, which
                // sends it back to the connect loop.
                while (transmitList.size() > 0 && started) {
                    byte[] _data = null;
                    synchronized (transmitLock) {
                        // This second check is needed because socketClose or close may clear the
                        // list between the size test and the removal.
                        if (transmitList.isEmpty()) {
                            break;
                        }
                        _data = transmitList.remove(0);
                    }
                    try {
                        __write__(_data);
                    } catch (Exception _exp) {
                        socketClose();
                        break;
                    }
                }
            }
        }
    };

    private ParameterRunnable receiveRunnable = new ParameterRunnable() {

        // Pairs a parsed header with a copy of its payload.
        class ReceiveData {
            ProxySession session;
            byte[] data;

            ReceiveData(ProxySession session, byte[] data) {
                this.session = session;
                this.data = data;
            }
        };

        // Accumulates raw bytes across reads until whole frames can be popped. A frame may span
        // several reads, and one read may hold several frames.
        ArrayStack receiveStack = new ArrayStack(80);
        ArrayStack transmitStack = new ArrayStack(80);

        // Counts bytes and updates lastReceiveMessage only when the read returned data. A return
        // of -1 means end of stream. A SocketTimeoutException after the 5000 ms socket timeout
        // propagates to the caller.
        private int read(byte[] buffer, int offset, int length) throws IOException {
            int _readLen = socket.getInputStream().read(buffer, offset, length);
            if (_readLen > 0) {
                receiveBandwidth.packetFrame(_readLen);
                lastReceiveMessage = DateTimeHelper.getTickCount();
            }
            return _readLen;
        }

        // Clears leftover bytes, then sends a header-only REGISTER frame and reads one chunk per
        // attempt, using a fresh sequenceId each time. It parses every complete frame in the chunk
        // and drops those with another id or command. A matching REGISTER_OK sets
        // registeredSuccess, calls onRegistered and returns. A matching UNREACHABLE waits 1 s,
        // reports the destination and resends. A read timeout or I/O error propagates to the
        // caller.
        private void register() throws IOException {
            ProxySession session = new ProxySession(srcId, srcPort, dstId, dstPort, (byte) 0);
            session.command = ProxySession.COMMAND.REGISTER;
            session.dataLenght = 0;
            receiveStack.clear();
            while (started && socket.isConnected()) {
                session.sequenceId = sequenceId++;
                __write__(session.toData());
                int _readLen = read(buffer, 0, buffer.length);
                // An empty read sends a new REGISTER with the next sequence id.
                if (_readLen <= 0) {
                    continue;
                }
                __process__(buffer, 0, _readLen);
                while (started) {
                    ReceiveData _receiveData = pop();
                    if (_receiveData == null) {
                        break;
                    }
                    if (_receiveData.session.sequenceId == session.sequenceId
                            && _receiveData.session.command == ProxySession.COMMAND.REGISTER_OK) {
                        registeredSuccess = true;
                        ProxyClientConnector.this.onRegistered();
                        return;
                    } else if (_receiveData.session.sequenceId == session.sequenceId
                            && _receiveData.session.command == ProxySession.COMMAND.UNREACHABLE) {
                        ThreadUtils.sleep(1000);
                        ProxyClientConnector.this.onUnreachable(dstId, dstPort);
                        break;
                    }
                }
            }
        }

        // Performs the same handshake as register, but with UNREGISTER. A matching UNREGISTER_OK
        // calls onUnregistered and returns.
        private void unRegister() throws IOException {
            ProxySession session = new ProxySession(srcId, srcPort, dstId, dstPort, (byte) 0);
            session.command = ProxySession.COMMAND.UNREGISTER;
            session.dataLenght = 0;
            receiveStack.clear();
            while (started && socket.isConnected()) {
                session.sequenceId = sequenceId++;
                __write__(session.toData());
                int _readLen = read(buffer, 0, buffer.length);
                if (_readLen <= 0) {
                    continue;
                }
                __process__(buffer, 0, _readLen);
                while (true) {
                    ReceiveData _receiveData = pop();
                    if (_receiveData == null) {
                        break;
                    }
                    if (_receiveData.session.sequenceId == session.sequenceId
                            && _receiveData.session.command == ProxySession.COMMAND.UNREGISTER_OK) {
                        registeredSuccess = true;
                        ProxyClientConnector.this.onUnregistered();
                        return;
                    } else if (_receiveData.session.sequenceId == session.sequenceId
                            && _receiveData.session.command == ProxySession.COMMAND.UNREACHABLE) {
                        ThreadUtils.sleep(1000);
                        ProxyClientConnector.this.onUnreachable(dstId, dstPort);
                        break;
                    }
                }
            }
        }

        void __process__(byte[] buffer, int offset, int length) {
            receiveStack.push(buffer, offset, length);
        }

        // Returns the next complete frame, or null. The header is parsed from the start of the
        // buffer. An unparsable header, or a payload length outside 0 to Integer.MAX_VALUE minus
        // the header size, discards everything buffered; that range check keeps the int casts
        // below from overflowing.
        ReceiveData pop() {
            ProxySession _session = null;
            byte[] _receiveBuffer = receiveStack.getBuffer();
            if (receiveStack.count() < ProxySession.getSize()) {
                // A header cut short by the read stays buffered until the rest arrives.
                return null;
            } else if ((_session = ProxyParser.parse(_receiveBuffer, 0, receiveStack.count())) == null) {
                receiveStack.clear();
                return null;
            } else if (_session.dataLenght < 0
                    || _session.dataLenght > (long) Integer.MAX_VALUE - ProxySession.getSize()) {
                receiveStack.clear();
                return null;
            } else if (receiveStack.count() >= (_session.dataLenght + ProxySession.getSize())) {
                byte[] _temp = receiveStack.pop((int) (_session.dataLenght + ProxySession.getSize()));
                byte[] _data = new byte[(int) _session.dataLenght];
                System.arraycopy(_temp, ProxySession.getSize(), _data, 0, (int) _session.dataLenght);
                return new ReceiveData(_session, _data);
            }
            return null;
        }

        // REDIRECT and REDIRECT_ALL frames go to onReceive. UNREACHABLE is reported; for a
        // destination client it then throws UnresolvedAddressException, which the read loop's
        // outer catch turns into a reconnect. NOT_REGISTERED throws so the loop registers again.
        // Other commands are ignored.
        void process(ReceiveData _receiveData) throws NotRegisteredException {
            if (_receiveData.session.command == ProxySession.COMMAND.REDIRECT
                    || _receiveData.session.command == ProxySession.COMMAND.REDIRECT_ALL) {
                ProxyClientConnector.this.onReceive(_receiveData.session, _receiveData.data);
            } else if (_receiveData.session.command == ProxySession.COMMAND.UNREACHABLE) {
                ProxyClientConnector.this.onUnreachable(_receiveData.session.dstId, _receiveData.session.dstPort);
                if (dstId != null && !dstId.trim().equals("")) {
                    throw new UnresolvedAddressException();
                }
            } else if (_receiveData.session.command == ProxySession.COMMAND.NOT_REGISTERED) {
                throw new NotRegisteredException();
            }
        }

        @Override
        public void run() {
            Thread _transmitThread = ThreadUtils.asyncInvoke(transmitRunnable);
            Thread _statisticsThread = ThreadUtils.asyncInvoke(new ParameterRunnable() {
                @Override
                public void run() {
                    while (started) {
                        try {
                            ProxyClientConnector.this.onStatistics(receiveBandwidth, transmitBandwidth);
                        } catch (Exception e) {
                        } finally {
                            ThreadUtils.sleep(1000);
                        }
                    }
                }
            });

            // Creating the distributor query may fail with SocketException. In that case it is
            // retried at the top of each loop pass until it succeeds.
            ProxyDistributorQuery proxyDistributorQuery = null;
            try {
                proxyDistributorQuery = new ProxyDistributorQuery(DISRIBITOR_SERVER_HOST_NAME, (byte) 0);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            while (started) {
                try {
                    if (proxyDistributorQuery == null) {
                        proxyDistributorQuery = new ProxyDistributorQuery(DISRIBITOR_SERVER_HOST_NAME, (byte) 0);
                    }
                    // Closes the previous link before each attempt. On the first pass socket is
                    // null, and each step inside socketClose swallows its exception.
                    socketClose();

                    /*
                     * Server Connection query
                     */
                    if (dstId == null || dstId.trim().equals("")) {
                        ProxyDistributorQuery.ServerInfo _serverInfo = proxyDistributorQuery.registerServerByHostName(srcId, srcPort, 2000);
                        if (_serverInfo == null) {
                            ThreadUtils.sleep(1000);
                            continue;
                        }
                        routerHostName = _serverInfo.serverHostName;
                        routerIp = _serverInfo.serverIp;
                        destinationActive = true;
                    } else {
                        String _serverResponse = proxyDistributorQuery.queryDestination(dstId, dstPort, 2000);
                        if (_serverResponse == null) {
                            ThreadUtils.sleep(1000);
                            continue;
                        }
                        // A parse error, or a missing key whose toString throws, is handled by the
                        // catch below, which sleeps 1 s and retries.
                        Object _responseObj = new JSONParser().parse(_serverResponse);
                        if (_responseObj != null) {
                            JSONObject _responseJSONObject = (JSONObject) _responseObj;
                            routerIp = _responseJSONObject.get("serverHostName").toString();
                            publisherIpAddress = _responseJSONObject.get("ipAddress").toString();
                            destinationActive = true;
                        }
                    }

                    // The connect has a 5 s limit. The 5 s read timeout set here drives the
                    // SocketTimeoutException branch of the read loop.
                    InetSocketAddress _addressPort = new InetSocketAddress(routerIp, ROUTER_PORT);
                    socket = new Socket();
                    socket.setReuseAddress(true);
                    socket.setKeepAlive(false);
                    socket.connect(_addressPort, 5000);
                    socket.setSoTimeout(5000);
                    socket.setReceiveBufferSize(1024 * 1024);
                    socket.setSendBufferSize(1024 * 1024);
                    // onConnected fires only on a transition, because socketClose resets connected
                    // before each attempt.
                    if (!connected) {
                        connected = true;
                        onConnected();
                    }
                    // A register that times out or fails falls into the catch. The next pass then
                    // closes this socket and starts over from the lookup.
                    register();
                } catch (Exception e) {
                    ThreadUtils.sleep(1000);
                    continue;
                }

                // Each chunk read is appended to receiveStack, and every complete frame in it is
                // dispatched. End of stream, or any exception other than the two caught inside,
                // breaks to the outer loop to reconnect.
                while (started && socket.isConnected()) {
                    try {
                        try {
                            int _readLen = read(buffer, 0, buffer.length);
                            if (_readLen > 0) {
                                __process__(buffer, 0, _readLen);
                                while (true) {
                                    ReceiveData _receiveData = pop();
                                    if (_receiveData == null) {
                                        break;
                                    }
                                    process(_receiveData);
                                }
                            } else if (_readLen == -1) {
                                throw new Exception("Connection Error");
                            }
                        } catch (NotRegisteredException _notRegisteredException) {
                            register();
                        } catch (SocketTimeoutException e) {
                            if ((DateTimeHelper.getTickCount() - lastReceiveMessage) > RECEIVE_TIMEOUT) {
                                try {
                                    register();
                                } catch (Exception e1) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }

            // Once started is false, the transmit thread is woken in case it is waiting, and then
            // both helper threads are joined.
            try {
                synchronized (transmitLock) {
                    transmitLock.notifyAll();
                }
            } catch (Exception e) {
            }
            try {
                _transmitThread.join();
            } catch (Exception e) {
            }
            try {
                _statisticsThread.join();
            } catch (Exception e) {
            }
        }
    };

    /**
     * TCP Session start
     */
    public void start() {
        // A second call while started is ignored. started is set before the thread is spawned so
        // its loops run.
        if (started) {
            return;
        }
        started = true;
        taskThread = ThreadUtils.asyncInvoke(receiveRunnable);
    }

    /**
     * Called by the transmit thread after a write failure, by the receive loop before each
     * connect, and by close(). Each step has its own try so one failure does not skip the rest.
     * Queued frames are dropped, and onDisconnected fires once per connection.
     */
    private void socketClose() {
        registeredSuccess = false;
        this.lastReceiveMessage = 0;
        try {
            socket.shutdownInput();
        } catch (Exception e) {
        }
        try {
            socket.shutdownOutput();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        synchronized (transmitLock) {
            transmitList.clear();
        }

        if (connected) {
            onDisconnected();
            connected = false;
        }
        destinationActive = false;
    }

    /**
     * TCP Session կանգնեցնելու համար
     */
    public void close() {
        // Clears started and wakes the transmit thread. It then closes the socket so a blocked
        // read ends promptly, and joins the receive thread, which in turn joins both helpers.
        if (!started) {
            return;
        }
        started = false;
        synchronized (transmitLock) {
            transmitLock.notifyAll();
        }
        this.socketClose();
        try {
            taskThread.join();
        } catch (Exception e) {
        }
        connected = false;
        registeredSuccess = false;
    }

    /**
     * Կոչվում է ՌԵԳԻՍՏՐԱՑԻԱՅԻ գործխողության հաջողության դեպքում
     */
    protected abstract void onRegistered();

    /**
     * Կոչվում է, երբ նպատակակետ հանգույցը հասանելի չէ
     */
    protected abstract void onUnreachable(String dstId, int dstPort);

    /**
     * Սերվերի ակտիվացման դեպքում կոչվում է այս ֆունկցիան
     */
    protected abstract void onConnected();

    /**
     * Սերվերի ապակտիվացման դեպքում են կոչվում է այս ֆունկցիան
     */
    protected abstract void onDisconnected();

    /**
     * նպատակակետ օրեկ կատարած հրամանի ժամանակ կոչվում է այս ֆունկցիան
     * 
     * @param session
     *            օրեկի հետ փոխանակվածության սեսիայի կարգավիճակի տվյալները
     * @param bytes
     *            օրեկի գործողության պատասխանի տվյալներ
     */
    protected abstract void onReceive(ProxySession session, byte[] bytes);

    /**
     * Բոլոր լուծելիությունից օրեկի հեռացնելու հրամանի կատարելու դեպքում կոչվում է այս ֆունկցիան
     */
    protected abstract void onUnregistered();

    /**
     * Ամեն վայրկյանին կոչվում է այս ֆունկցիան
     * 
     * @param receiveBandwidth
     * @param transmitBandwidth
     */
    protected void onStatistics(NetworkBandwidth receiveBandwidth, NetworkBandwidth transmitBandwidth) {

        // The default report redraws the console each second. The Destination line appears only
        // when a destination is configured.
        clearScreen();
        try {
            String _str = "";

            _str += "Connected               :" + connected + "\n";
            if (dstId != null && !dstId.trim().equals("")) {
                _str += "Destination             :" + destinationActive + "\n";
            }

            _str += "Receive Packet Size     :" + getBitSizeInfo(receiveBandwidth.getTotalPackage()) + "\n";
            _str += "Receive Packet Rate     :" + getBitInfo(receiveBandwidth.getStatistic()) + "\n";
            _str += "Transmit Packet Size    :" + getBitSizeInfo(transmitBandwidth.getTotalPackage()) + "\n";
            _str += "Transmit Packet Rate    :" + getBitInfo(transmitBandwidth.getStatistic()) + "\n";

            System.out.println(_str);
            System.out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rounds to two decimals: 1.23456 becomes 123.456, then 123, then 1.23.
     */
    private double round(double value) {
        return (Math.round(value * 100) / 100.0d);
    }

    private static void clearScreen() {
        System.out.print("\033\133\110\033\133\062\112");
    }

    /**
     * value is divided by 1024 and then by 125. 64000 gives 0.5, which is below 1, so it prints
     * 500.0 Kbit/s. 256000 gives 2.0 Mbit/s.
     */
    String getBitInfo(double value) {
        double _value = round(value / 1024.0 / 125);
        if (_value < 1) {
            return _value * 1000 + " Kbit/s";
        }
        return _value + " Mbit/s";
    }

    /**
     * The thresholds are strict. 1536 prints 1.5 Kbyte, while exactly 1024 prints 1024 Byte.
     */
    String getBitSizeInfo(double value) {
        if (value > 1024.0 * 1024.0 * 1024.0) {
            return round(value / 1024.0 / 1024.0 / 1024.0) + " Gbyte";
        } else if (value > 1024.0 * 1024.0) {
            return round(value / 1024.0 / 1024.0) + " Mbyte";
        } else if (value > 1024) {
            return round(value / 1024.0) + " Kbyte";
        } else {
            return Double.valueOf(value).intValue() + " Byte";
        }
    }

    /**
     * Expects a source id in args[0] and a destination id in args[1], both on port 8080. Once
     * registered, it queues a header-only REDIRECT frame every 50 ms, and the loop never ends.
     */
    public static void main(String args[]) {

        ProxyClientConnector proxyClientConnector = new ProxyClientConnector(args[0], 8080, args[1], 8080) {
            @Override
            protected void onRegistered() {
                System.out.println("onRegistered");

            }

            @Override
            protected void onUnreachable(String dstId, int dstPort) {
            }

            @Override
            protected void onConnected() {
                System.out.println("onConnected");

            }

            @Override
            protected void onDisconnected() {
                System.out.println("onDisconnected");
            }

            @Override
            protected void onReceive(ProxySession session, byte[] bytes) {
            }

            @Override
            protected void onUnregistered() {
            }
        };
        int _sequenceId = 0;
        proxyClientConnector.start();
        while (true) {
            if (proxyClientConnector.isRegisteredSuccess()) {
                ProxySession _session = new ProxySession(args[0], 8080, args[1], 8080, (byte) 0);
                // Pre-increment makes the first id 1.
                _session.sequenceId = ++_sequenceId;
                _session.command = ProxySession.COMMAND.REDIRECT;
                _session.dataLenght = 0;
                proxyClientConnector.write(_session.toData());
            }
            ThreadUtils.sleep(50);
        }
    }
}
