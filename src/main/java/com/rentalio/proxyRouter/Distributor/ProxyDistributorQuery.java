/*
 * Client side of a UDP request/reply exchange with a distributor on port 22101: it looks up
 * destination ids and registers servers by id or by host name. Each request method takes the lock
 * and first drains stale datagrams from the one shared socket. It then sends a ProxySession header
 * carrying a command, waits for a reply from the distributor's address, and reads the text that
 * follows the header. Because the lock makes requests run strictly one at a time, one call cannot
 * consume another call's reply.
 */
package com.rentalio.proxyRouter.Distributor;

import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ProxyDistributorQuery {

    /**
     * Held for a whole request, from draining through reading the reply, because all requests
     * share one socket.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Copied into every ProxySession this class sends; it is zero unless the constructor gives
     * another value.
     */
    byte sessionExtraCommand = 0x00;

    /**
     * The socket field's initializer runs before this body, so the socket already exists here;
     * creating it is what can throw SocketException.
     */
    public ProxyDistributorQuery(String server,byte sessionExtraCommand) throws SocketException {
        socket.setReuseAddress(true);
        this.server = server;
        this.sessionExtraCommand = sessionExtraCommand;
    }

    /**
     * Returns true only when a QUERY_OK reply for the same dstId arrives in time, and false for an
     * unparsable or mismatched reply. Send failures and a receive timeout propagate as
     * IOException, and the lock is still released.
     */
    public boolean isConnected(String dstId,int dstPort,int timeout) throws IOException {
        try {
            lock.lock();

            byte[] tmp = new byte[1024];
            DatagramPacket packet = new DatagramPacket(tmp, 0, tmp.length);


            // Drains leftover datagrams, such as late replies to earlier requests: receiving
            // repeats until the 50 ms timeout throws and is caught, or until a zero-length
            // datagram arrives.
            try {
                socket.setSoTimeout(50);
                do{
                    socket.receive(packet);
                } while (!(packet.getLength() <= 0));
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The caller's timeout governs the reply wait; a timeout of zero makes receive block
            // with no limit.
            socket.setSoTimeout(timeout);


            // The source fields are empty with port 0; the destination id and port name what is
            // being looked up.
            ProxySession session = new ProxySession("", 0, dstId, dstPort,sessionExtraCommand);
            session.command = ProxySession.COMMAND.QUERY_DST;

            byte[] tmp2 = session.toData();
            InetSocketAddress address = new InetSocketAddress(server, 22101);
            DatagramPacket packetSend = new DatagramPacket(tmp2, 0, tmp2.length, address);
            socket.send(packetSend);

            receiveFrom(address, packet);


            ProxySession session2 = ProxyParser.parse(packet.getData());
            // A reply carrying a different id, for example one left over from an earlier query,
            // counts as not connected.
            if(session2 == null || session2.command != ProxySession.COMMAND.QUERY_OK || !dstId.equals(new String(session2.dstId))){
                return false;
            }

            String dstIp  = new String(tmp , ProxySession.getSize() , packet.getLength() - ProxySession.getSize());

        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Same exchange as isConnected, but any failure, including a timeout, yields null, and a
     * success yields the reply text after the header.
     */
    public String queryDestination(String dstId, int dstPort,int timeout){
        try {
            lock.lock();

            byte[] tmp = new byte[1024];
            DatagramPacket packet = new DatagramPacket(tmp, 0, tmp.length);


            try {
                socket.setSoTimeout(50);
                do{
                    socket.receive(packet);
                } while (!(packet.getLength() <= 0));
            } catch (Exception e) {

            }

            // If setting the timeout fails, the error is ignored and the 50 ms drain timeout stays
            // in force for the reply wait.
            try {
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {

            }

            ProxySession session = new ProxySession("", 0, dstId, dstPort,sessionExtraCommand);
            session.command = ProxySession.COMMAND.QUERY_DST;

            byte[] tmp2 = session.toData();
            InetSocketAddress address = new InetSocketAddress(server, 22101);
            DatagramPacket packetSend = new DatagramPacket(tmp2, 0, tmp2.length, address);
            try {
                socket.send(packetSend);

                receiveFrom(address, packet);


                ProxySession session2 = ProxyParser.parse(packet.getData());
                if(session2 != null){
                    if(session2.command == ProxySession.COMMAND.QUERY_OK && dstId.equals(new String(session2.dstId))){
                        // The payload starts right after the fixed header: with a 40-byte header
                        // and a 55-byte reply, the 15 bytes from offset 40 are decoded using the
                        // platform charset.
                        return new String(tmp , ProxySession.getSize() , packet.getLength() - ProxySession.getSize());
                    }
                }
            }catch (Exception e){
                return null;
            }


        } finally {
            lock.unlock();
        }

        return null;
    }

    /**
     * Uses a 2000 ms reply timeout.
     */
    public String queryDestination(String dstId, int dstPort){
        return queryDestination(dstId, dstPort, 2000);
    }

    /**
     * Any exception from closing is swallowed; after this, requests on this instance fail because
     * the socket is closed.
     */
    public void close(){
        try {
            socket.close();
        }catch (Exception e){

        }
    }

    /**
     * Registers a server id and port and returns the reply text of a QUERY_SERVER_OK answer. It
     * returns null on timeout, on any other reply or on any error, and the reply wait is fixed at
     * 5000 ms.
     */
    public String registerServer(String serverId,int serverPort){
        try {
            lock.lock();

            byte[] tmp = new byte[1024];
            DatagramPacket packet = new DatagramPacket(tmp, 0, tmp.length);


            try {
                socket.setSoTimeout(50);
                do{
                    socket.receive(packet);
                } while (!(packet.getLength() <= 0));
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                socket.setSoTimeout(5000);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            // Both the source and the destination carry the server's own id and port.
            ProxySession session = new ProxySession(serverId, serverPort, serverId, serverPort,sessionExtraCommand);
            session.command = ProxySession.COMMAND.REGISTER_SERVER;

            byte[] tmp2 = session.toData();

            try{
                InetSocketAddress address = new InetSocketAddress(server, 22101);
                DatagramPacket packetSend = new DatagramPacket(tmp2, 0, tmp2.length, address);
                socket.send(packetSend);
                receiveFrom(address, packet);

                ProxySession session2 = ProxyParser.parse(packet.getData());

                if(session2 != null){
                    // Only the command is checked, so any QUERY_SERVER_OK reply from the
                    // distributor's address is accepted.
                    if(session2.command == ProxySession.COMMAND.QUERY_SERVER_OK){
                        return new String(tmp,ProxySession.getSize(),packet.getLength() - ProxySession.getSize());
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Result of registerServerByHostName; as a non-static inner class, each instance is tied to a
     * ProxyDistributorQuery.
     */
    public class ServerInfo{
        public String serverIp;
        /**
         * Stays null when the reply JSON has no serverHostName key.
         */
        public String serverHostName;
    }

    /**
     * Registers by host name and parses the reply payload as a JSON object. It returns null on
     * timeout, on a reply other than QUERY_SERVER_OK, on invalid JSON, or when serverIp is absent.
     */
    public ServerInfo registerServerByHostName(String serverHostName,int serverPort,int timeout){

        ServerInfo serverInfo = null;
        try {
            lock.lock();

            byte[] tmp = new byte[1024];
            DatagramPacket packet = new DatagramPacket(tmp, 0, tmp.length);


            try {
                socket.setSoTimeout(50);
                do{
                    socket.receive(packet);
                } while (!(packet.getLength() <= 0));
            } catch (IOException e) {

            }

            try {
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            ProxySession session = new ProxySession(serverHostName, serverPort, serverHostName, serverPort,sessionExtraCommand);
            session.command = ProxySession.COMMAND.REGISTER_SERVER_BY_HOSTNAME;

            byte[] tmp2 = session.toData();

            try{
                InetSocketAddress address = new InetSocketAddress(server, 22101);
                DatagramPacket packetSend = new DatagramPacket(tmp2, 0, tmp2.length, address);
                socket.send(packetSend);
                receiveFrom(address, packet);

                ProxySession session2 = ProxyParser.parse(packet.getData());

                if(session2 != null){
                    if(session2.command == ProxySession.COMMAND.QUERY_SERVER_OK){
                        String json = new String(tmp,ProxySession.getSize(),packet.getLength() - ProxySession.getSize());

                        JSONParser parser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) parser.parse(json);

                        serverInfo = new ServerInfo();
                        // serverIp is required: when it is missing, get returns null and toString
                        // throws, and the catch below turns that into a null result.
                        serverInfo.serverIp = jsonObject.get("serverIp").toString();

                        if(jsonObject.get("serverHostName") != null){
                            serverInfo.serverHostName = jsonObject.get("serverHostName").toString();
                        }

                        return serverInfo;
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Same as the three-argument form with a 2000 ms reply timeout.
     */
    public ServerInfo registerServerByHostName(String serverHostName,int serverPort){
        return registerServerByHostName(serverHostName, serverPort, 2000);
    }

    /**
     * Host name or address of the distributor; each request builds a new InetSocketAddress from
     * it, which resolves it again.
     */
    String server;
    /**
     * Bound to an ephemeral local port when the instance is created, and shared by every request
     * under the lock.
     */
    DatagramSocket socket = new DatagramSocket();

    /**
     * Blocks until a datagram from exactly this resolved IP and port arrives, discarding datagrams
     * from other senders. A SocketTimeoutException from receive ends the wait and propagates to
     * the caller.
     */
    private void receiveFrom(InetSocketAddress address, DatagramPacket packet) throws IOException {
        do {
            socket.receive(packet);
        } while (!address.equals(packet.getSocketAddress()));
    }

    /**
     * Queries a fixed destination id on port 8080 with a 100 ms timeout in an endless loop,
     * printing each result or "null".
     */
    public static void main(String args[]) throws IOException {
        ProxyDistributorQuery proxyDistributorQuery = new ProxyDistributorQuery("distributor.example",(byte) 0);

        while (true) {
            String url = proxyDistributorQuery.queryDestination("78FF2D6288B53AA400B8B4570B2AC579", 8080,100);
            if (url != null) {
                System.out.println(url);
            } else {
                System.out.println("null");
            }
        }
    }


}
