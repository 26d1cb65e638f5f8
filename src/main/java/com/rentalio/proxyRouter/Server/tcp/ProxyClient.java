/*
 * Holds per-connection state for one proxied socket and reassembles its incoming byte stream into
 * framed packets. write buffers bytes in proxyStack until the length declared in the current
 * ProxySession header is reached. It finds target clients through ProxyWorker and forwards each
 * chunk by staging it in packetQueue, which sendPacket flushes into ProxyTcpServer.send. A session
 * must be set with setSession before write forwards anything, and bytes left after a complete
 * packet go back to ProxyWorker.process. The source and destination id/port pairs form the keys
 * used to look clients up.
 */
package com.rentalio.proxyRouter.Server.tcp;

import com.rentalio.proxyRouter.Utils.ListMap;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxyStack;

import java.nio.channels.SocketChannel;
import java.util.List;

public class ProxyClient {

    SocketChannel socket;
    private String dstId;
    private int dstPort;
    private int srcPort;
    private String srcId;
    private ProxySession session;
    /**
     * Bytes received from this client and not yet forwarded; reset clears them and each forward
     * pops them.
     */
    ProxyStack proxyStack = new ProxyStack(4096);
    /**
     * Running byte count for the current session, compared with dataLenght plus header size to
     * find the packet end; zeroed after each complete packet.
     */
    private long totalPacketSize = 0;
    /**
     * Set by the sending client just before it queues bytes for this one; sendPacket drops a
     * target whose stamp is more than 100 ms old.
     */
    long clientLastPacketTime = 0;
    long clientLastRegisterPacketTime = 0;


    /**
     * Bytes counted through addPacketSize; toString shows this value in kilobytes.
     */
    private long packetSize = 0;
    private byte clientType = 0;
    private long createdTime = System.currentTimeMillis();

    private ProxyWorker proxyWorker;
    private String hostAddress;


    /**
     * Per-target staging: each target gets its own ProxyStack here, and sendPacket empties and
     * removes the entries as it sends.
     */
    private ListMap<ProxyClient, ProxyStack> packetQueue = new ListMap<>();


    public ProxyClient(ProxyWorker proxyWorker, SocketChannel socket) {
        this.socket = socket;
        this.proxyWorker = proxyWorker;
        // Stored as a string once at construction, so getIpAddress and toString do not query the
        // socket again.
        this.hostAddress = socket.socket().getInetAddress().getHostAddress();
    }


    public ProxySession getSession() {
        return session;
    }

    public void setClientType(byte clientType) {
        this.clientType = clientType;
    }

    public byte getClientType() {
        return clientType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void addPacketSize(int packetSize) {
        this.packetSize += packetSize;
    }

    public long getPacketSize() {
        return packetSize;
    }


    /**
     * Drops the current session and any buffered bytes, so the next write waits for a new header.
     */
    public void reset() {
        totalPacketSize = 0;
        session = null;
        proxyStack.clear();
    }



    /**
     * Sends the current session's bytes to its targets: all children for REDIRECT_ALL, otherwise
     * the clients registered under dstId:dstPort. Bytes are pushed and counted. Once the count
     * reaches dataLenght plus header size, only this packet's bytes are popped and sent; before
     * that, everything buffered goes out as a partial chunk. With no target, an UNREACHABLE header
     * with the same sequenceId and zero length is returned to this socket and the state is reset.
     */
    public void write(ProxyTcpServer proxyTcpServer, byte[] data) {
        if (session == null) {
            // a header cut short by the read is held for the next one
            if (data.length < ProxySession.getSize())
                proxyStack.push(data);
            return;
        }

        // A negative declared length cannot frame a packet, so the session and buffer are
        // discarded.
        if (session.dataLenght < 0) {
            reset();
            return;
        }


        List<ProxyClient> chields = null;

        if (session.command == ProxySession.COMMAND.REDIRECT_ALL) {
            chields = proxyWorker.getChields(this);
        } else {
            chields = proxyWorker.getClient(this.session.dstId + ":" + this.session.dstPort);
        }


        if (chields == null || chields.size() == 0) {
            ProxySession proxySession = new ProxySession(srcId, srcPort, session.dstId, session.dstPort, session.extraCommand);
            proxySession.command = ProxySession.COMMAND.UNREACHABLE;
            proxySession.sequenceId = session.sequenceId;
            proxySession.dataLenght = 0;
            proxyTcpServer.send(new ProxyTCPDataEvent(getSocket(), proxySession.toData()));
            reset();
            return;
        }


        proxyStack.push(data);
        totalPacketSize += proxyStack.count();


        if (totalPacketSize >= session.dataLenght + ProxySession.getSize()) {

            // Takes only the bytes up to the packet end. Example: if the end is at N and
            // totalPacketSize reaches N+20, sizeToGet is count-20, leaving those 20 bytes in
            // proxyStack as the start of the next packet.
            int sizeToGet = (int) (proxyStack.count() - (totalPacketSize - (session.dataLenght + ProxySession.getSize())));

            byte[] packet = proxyStack.pop(sizeToGet);

            for (ProxyClient proxyClient : chields) {

                ProxyStack toClientStack = packetQueue.get(proxyClient);

                if (toClientStack == null) {
                    toClientStack = new ProxyStack(4096);
                    packetQueue.put(proxyClient, toClientStack);
                }


                // Stamped just before the push so that the 100 ms check in sendPacket passes for
                // this target.
                proxyClient.clientLastPacketTime = System.currentTimeMillis();
                toClientStack.push(packet);

                sendPacket(proxyTcpServer);
                packetQueue.remove(proxyClient);

            }

            // The packet is complete, so the bytes that follow must begin with a fresh header.
            totalPacketSize = 0;
            session = null;
        } else {

            byte[] packet = proxyStack.popAll();

            for (ProxyClient proxyClient : chields) {
                ProxyStack toClientStack = packetQueue.get(proxyClient);

                if (toClientStack == null) {
                    toClientStack = new ProxyStack(4096);
                    packetQueue.put(proxyClient, toClientStack);
                }

                toClientStack.push(packet);
                proxyClient.clientLastPacketTime = System.currentTimeMillis();
                sendPacket(proxyTcpServer);

            }

        }

        // Leftover bytes hold the start of the next packet; hand them back for processing
        if (proxyStack.count() >= ProxySession.getSize()) {
            byte[] allData = proxyStack.popAll();
            proxyWorker.process(proxyTcpServer, socket, allData, allData.length);
        }


    }

    /**
     * Sends every queued stack in packetQueue in key order and removes each entry; each popAll
     * becomes one ProxyTCPDataEvent. Targets stamped more than 100 ms ago are dropped unsent.
     */
    private void sendPacket(ProxyTcpServer proxyTcpServer) {

        while (packetQueue.size() > 0) {

            ProxyClient currentClient = packetQueue.getKeys().get(0);

            if (currentClient.clientLastPacketTime + 100 < System.currentTimeMillis()) {
                packetQueue.remove(currentClient);
                System.out.println("packetTimeOut");
                continue;
            }


            ProxyStack proxyStack = packetQueue.get(currentClient);

            while (proxyStack.count() > 0) {
                byte[] data = proxyStack.popAll();
                proxyTcpServer.send(new ProxyTCPDataEvent(currentClient.getSocket(), data));
            }
            packetQueue.remove(currentClient);
        }
    }

    public SocketChannel getSocket() {
        return socket;
    }

    public void setSrcId(String id) {
        this.srcId = id;
    }

    public String getSrcId() {
        return srcId;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public String getDstId() {
        return dstId;
    }

    public void setSrcPort(int srcPort) {
        this.srcPort = srcPort;
    }

    public void setDstId(String dstId) {
        this.dstId = dstId;
    }

    public void setDstPort(int dstPort) {
        this.dstPort = dstPort;
    }

    public void setSession(ProxySession session) {
        this.session = session;
    }

    public String getSrcUniqueId() {
        return srcId + ":" + srcPort;
    }

    public String getDstUniqueId() {
        // Reports no destination when the id is null or blank or the port is 0, so callers get
        // null rather than a half-formed key.
        if (dstId == null || dstId.trim().equals("") || dstPort == 0) {
            return null;
        }
        return dstId + ":" + dstPort;
    }


    @Override
    public String toString() {
        return "    srcId:" + (getSrcUniqueId()) + "    dstId:" + (getDstUniqueId()) + " packet:" + round(packetSize / 1024.0) + " kbyte    ipAddress:" + hostAddress;
    }


    public String getIpAddress() {
        return hostAddress;
    }

    /**
     * Rounds to two decimals: 1536 bytes / 1024 = 1.5, then Math.round(150) / 100 = 1.5 kbyte.
     */
    private double round(double d) {
        return (double) Math.round(d * 100) / 100;
    }

}
