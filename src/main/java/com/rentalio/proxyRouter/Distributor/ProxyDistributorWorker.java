/*
 * Keeps a registry of proxy routers, keyed by the host address each router sends from, with each
 * router holding its clients keyed by "srcId:srcPort", and answers UDP control packets against
 * that registry. processData copies each incoming datagram onto a receive queue. A ReceiveThread
 * drains that queue through process, which parses a session header, changes the registry, tells
 * the server's listener and queues reply packets on a transmit queue. run starts that thread and a
 * housekeeping thread that expires silent routers and clients, then spends its own thread sending
 * the queued replies until the server stops. Both queues are plain lists guarded by synchronizing
 * on themselves with wait/notify, while the registry is built from ConcurrentHashMaps shared by
 * all three threads.
 */
package com.rentalio.proxyRouter.Distributor;

import com.rentalio.proxyRouter.Server.udp.IProxyUDPWorker;
import com.rentalio.proxyRouter.Server.udp.ProxyUDPDataEvent;
import com.rentalio.proxyRouter.Server.udp.ProxyUDPServer;
import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxyStack;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Acts as the server's worker: the server hands datagrams to processData and runs run on its own
 * thread, and its listener is called back with onRegister, onUpdate and onUnregister as clients
 * come and go.
 */
public class ProxyDistributorWorker implements IProxyUDPWorker {
    private ProxyUDPServer proxyUDPServer;
    /**
     * Transmit queue of ProxyUDPDataEvent replies, filled by process and drained in order by the
     * loop in run; every access synchronizes on the list itself, and entries are cast back when
     * removed.
     */
    private List queue = new ArrayList();
    /**
     * Receive queue of copied datagrams, filled by processData and drained by ReceiveThread under
     * the same lock-on-itself rule as the transmit queue.
     */
    private List receiveQueue = new ArrayList();
    /**
     * Router registry keyed by host address text, so a router is only found by the exact string
     * getHostAddress produced for its packets.
     */
    ServerList proxyRouterList = new ServerList();

    public ProxyDistributorWorker(ProxyUDPServer proxyUDPServer) {
        this.proxyUDPServer = proxyUDPServer;
    }

    public ProxyUDPServer getProxyUDPServer() {
        return proxyUDPServer;
    }

    public ServerList getProxyRouters() {
        return proxyRouterList;
    }

    /**
     * The argument is matched against client unique ids ("srcId:srcPort"), not destination ids, by
     * a scan of every router; returns the first match or null.
     */
    public Client search(String dstId) {
        SearchResult searchResult = proxyRouterList.find(dstId);
        if (searchResult != null)
            return searchResult.client;
        return null;
    }

    /**
     * Collects every client in every router whose dstId equals the argument; clients with a null
     * dstId are skipped, and a null argument yields an empty list because equals(null) is false.
     */
    public List<Client> searchDestination(String dstId) {
        List<Client> result = new ArrayList<>();
        for (ProxyRouter proxyRouter : proxyRouterList.values()) {
            for (Client client : proxyRouter.values()) {
                if (client.dstId != null && client.dstId.equals(dstId)) {
                    result.add(client);
                }
            }
        }
        return result;
    }

    /**
     * Fills client fields from the JSON body that follows the header, but only when the header's
     * dataLenght is positive. Each key present overwrites its field and absent keys leave the
     * field as it was. json-simple parses integers as Long, hence the Long casts before intValue.
     * Any failure (bad JSON, a non-number where a number is cast, a datagram shorter than the
     * header) is printed, and fields set before it stay set.
     */
    private void setClientInfo(ProxySession proxySession, byte[] data, int size, Client client) {
        try {
            if (proxySession.dataLenght > 0) {
                // JSON payload follows the session header
                String json = new String(data, ProxySession.getSize(), size - ProxySession.getSize());
                JSONParser parser = new JSONParser();
                // The cast fails for a JSON array or scalar, which the catch below absorbs; the
                // literal null parses to null, which the check below skips.
                JSONObject jsonObject = (JSONObject) parser.parse(json);
                if (jsonObject != null) {
                    if (jsonObject.containsKey("createdDate"))
                        client.registerDate = (Long) jsonObject.get("createdDate");
                    if (jsonObject.containsKey("packetSize"))
                        client.packageSize = (Long) jsonObject.get("packetSize");
                    if (jsonObject.containsKey("dstPort"))
                        client.dstPort = ((Long) jsonObject.get("dstPort")).intValue();
                    if (jsonObject.containsKey("dstId"))
                        client.dstId = jsonObject.get("dstId").toString();
                    if (jsonObject.containsKey("protocol"))
                        client.protocol = jsonObject.get("protocol").toString();
                    if (jsonObject.containsKey("clientType"))
                        client.clientType = ((Long) jsonObject.get("clientType")).intValue();
                    if (jsonObject.containsKey("ipAddress"))
                        client.ipAddress = jsonObject.get("ipAddress").toString();
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Same registration logic as the REGISTER command, but with the router named by serverIp and
     * all fields passed in, and with no reply packet. An existing client on the same router is
     * updated in place. One on another router is moved to serverIp's router, or, if that router is
     * unknown, removed with no listener call. A new client is added only when serverIp is a known
     * router and is otherwise ignored.
     */
    public void register(String serverIp, String ipAddress, String srcId, int srcPort, String dstId, int dstPort, byte clientType, long packetSize, String protocol, long registerDate) {
        String uniqueId = String.format("%s:%d", srcId, srcPort);
        SearchResult searchResult = proxyRouterList.find(uniqueId);
        if (searchResult != null) {
            searchResult.client.lastUpdateTime = System.currentTimeMillis();
            if (!searchResult.proxyRouter.ipAddress.equals(serverIp)) {
                // Removal comes before the lookup of the target router, so an unknown serverIp
                // leaves the client in no router at all.
                proxyRouterList.removeClient(uniqueId);
                ProxyRouter proxyRouter = proxyRouterList.get(serverIp);
                if (proxyRouter == null) {
                    return;
                }
                Client client = searchResult.client;
                client.packageSize = packetSize;
                client.registerDate = registerDate;
                client.lastUpdateTime = System.currentTimeMillis();
                client.clientType = clientType;
                client.ipAddress = ipAddress;
                client.proxyRouterIp = serverIp;
                client.srdId = srcId;
                client.dstId = dstId;
                client.srcPort = srcPort;
                client.dstPort = dstPort;
                // getUniqueId was fixed from srcId and srcPort at construction and matched
                // uniqueId above, so the client goes back in under the same key.
                proxyRouter.put(searchResult.client.getUniqueId(), searchResult.client);
                if (proxyUDPServer.getListener() != null) {
                    proxyUDPServer.getListener().onUpdate(client);
                }
            } else {
                Client client = searchResult.client;
                client.packageSize = packetSize;
                client.registerDate = registerDate;
                client.lastUpdateTime = System.currentTimeMillis();
                client.clientType = clientType;
                client.ipAddress = ipAddress;
                client.proxyRouterIp = serverIp;
                client.srdId = srcId;
                client.dstId = dstId;
                client.srcPort = srcPort;
                client.dstPort = dstPort;
                if (proxyUDPServer.getListener() != null) {
                    proxyUDPServer.getListener().onUpdate(client);
                }
            }
        } else {
            // New clients are only accepted for a router already added by ADD_SERVER.
            ProxyRouter proxyRouter = proxyRouterList.get(serverIp);
            if (proxyRouter == null) {
                return;
            }
            // proxyRouter.ipAddress equals serverIp here, because ADD_SERVER stores each router
            // under its own ipAddress.
            Client client = new Client(srcId, srcPort, proxyRouter.ipAddress);
            proxyRouter.put(client.getUniqueId(), client);
            client.packageSize = packetSize;
            client.registerDate = registerDate;
            client.lastUpdateTime = System.currentTimeMillis();
            client.clientType = clientType;
            client.ipAddress = ipAddress;
            client.proxyRouterIp = serverIp;
            client.srdId = srcId;
            client.dstId = dstId;
            client.srcPort = srcPort;
            client.dstPort = dstPort;
            if (proxyUDPServer.getListener() != null)
                proxyUDPServer.getListener().onRegister(client);
        }
    }

    @Override
    public void processData(ProxyUDPServer server, SocketAddress socketAddress, byte[] dataAll, int count) {
        synchronized (receiveQueue) {
            byte[] dataCopy = new byte[count];
            System.arraycopy(dataAll, 0, dataCopy, 0, count);
            // drop the backlog when the receiver cannot keep up
            if (receiveQueue.size() > 2000)
                receiveQueue.clear();
            // With 2001 events waiting, the next arrival clears them all and becomes the only
            // entry, so the queue never holds more than 2001.
            receiveQueue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, dataCopy));
            // notify wakes the ReceiveThread, the only thread that waits on this lock.
            receiveQueue.notify();
        }
    }

    /**
     * Dispatches one parsed packet by command; unparseable packets and unmatched commands are
     * dropped with no reply. Every reply echoes the request's ids, ports, extraCommand and
     * sequenceId, so the sender can pair it with its request, and is queued for the sending loop
     * in run. ADD_SERVER and REMOVE_SERVER send no reply.
     */
    private void process(ProxyUDPServer server, SocketAddress socketAddress, byte[] data, int count) {
        ProxySession proxySession = ProxyParser.parse(data);
        if (proxySession == null) {
            return;
        }
        if (proxySession.command == ProxySession.COMMAND.UNREGISTER) {
            String uniqueId = String.format("%s:%d", proxySession.srcId, proxySession.srcPort);
            SearchResult searchResult = proxyRouterList.find(uniqueId);
            // The listener is told before removal, so it still sees the client as registered.
            if (searchResult != null && server.getListener() != null) {
                server.getListener().onUnregister(searchResult.client);
            }
            // UNREGISTER_OK is sent even when no such client exists, so repeating an unregister is
            // harmless.
            proxyRouterList.removeClient(uniqueId);
            ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
            proxySession1.sequenceId = proxySession.sequenceId;
            proxySession1.command = ProxySession.COMMAND.UNREGISTER_OK;
            synchronized (queue) {
                queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxySession1.toData()));
                queue.notify();
            }
        } else if (proxySession.command == ProxySession.COMMAND.REGISTER) {
            // A client belongs to whichever router relays its REGISTER, identified by the sender's
            // host address, so a client reappearing through another router is moved there.
            String uniqueId = String.format("%s:%d", proxySession.srcId, proxySession.srcPort);
            SearchResult searchResult = proxyRouterList.find(uniqueId);
            if (searchResult != null) {
                searchResult.client.lastUpdateTime = System.currentTimeMillis();
                if (!searchResult.proxyRouter.ipAddress.equals(((InetSocketAddress) socketAddress).getAddress().getHostAddress())) {
                    // The client is taken out of its old router before the new router is checked,
                    // so when the sender is not a known router the client is dropped, UNREACHABLE
                    // is sent and the listener gets no onUnregister.
                    proxyRouterList.removeClient(uniqueId);
                    ProxyRouter proxyRouter = proxyRouterList.get(((InetSocketAddress) socketAddress).getAddress().getHostAddress());
                    if (proxyRouter == null) {
                        ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
                        proxySession1.sequenceId = proxySession.sequenceId;
                        proxySession1.command = ProxySession.COMMAND.UNREACHABLE;
                        synchronized (queue) {
                            queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxySession1.toData()));
                            queue.notify();
                        }
                        return;
                    }
                    Client client = searchResult.client;
                    // Fields missing from the new body keep their old values; proxyRouterIp is
                    // then set to the new router, since the JSON does not carry it.
                    setClientInfo(proxySession, data, count, client);
                    client.proxyRouterIp = proxyRouter.ipAddress;
                    proxyRouter.put(searchResult.client.getUniqueId(), searchResult.client);
                    if (server.getListener() != null) {
                        server.getListener().onUpdate(client);
                    }
                } else {
                    Client client = searchResult.client;
                    // Same router: the JSON body updates the client in place; lastUpdateTime was
                    // already refreshed above, which keeps checkConnections from expiring it.
                    setClientInfo(proxySession, data, count, client);
                    if (server.getListener() != null) {
                        server.getListener().onUpdate(client);
                    }
                }
            } else {
                String ipAddress = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
                ProxyRouter proxyRouter = proxyRouterList.get(ipAddress);
                // A first registration through an address not added by ADD_SERVER is refused with
                // UNREACHABLE and nothing is stored.
                if (proxyRouter == null) {
                    ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
                    proxySession1.sequenceId = proxySession.sequenceId;
                    proxySession1.command = ProxySession.COMMAND.UNREACHABLE;
                    synchronized (queue) {
                        queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxySession1.toData()));
                        queue.notify();
                    }
                    return;
                }
                Client client = new Client(proxySession.srcId, proxySession.srcPort, proxyRouter.ipAddress);
                proxyRouter.put(client.getUniqueId(), client);
                setClientInfo(proxySession, data, count, client);
                if (server.getListener() != null) {
                    server.getListener().onRegister(client);
                }
            }

            // Reached by the update, move and new paths alike; the UNREACHABLE paths returned
            // early, so each REGISTER gets exactly one reply.
            ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
            proxySession1.sequenceId = proxySession.sequenceId;
            proxySession1.command = ProxySession.COMMAND.REGISTER_OK;
            synchronized (queue) {
                queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxySession1.toData()));
                queue.notify();
            }
        } else if (proxySession.command == ProxySession.COMMAND.QUERY_DST) {
            // Looks up the client registered as the requested destination, keyed by dstId and
            // dstPort.
            String uniqueId = String.format("%s:%d", proxySession.dstId, proxySession.dstPort);
            SearchResult searchResult = proxyRouterList.find(uniqueId);
            if (searchResult != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ipAddress", searchResult.client.ipAddress);
                jsonObject.put("serverIp", searchResult.client.proxyRouterIp);
                // The srcId field carries the found client's unique id, so it includes its port.
                jsonObject.put("srcId", searchResult.client.getUniqueId());
                jsonObject.put("dstId", searchResult.client.getDstId());
                // Falls back to the router's IP when ADD_SERVER gave no hostName.
                jsonObject.put("serverHostName", searchResult.proxyRouter.domain == null ? searchResult.proxyRouter.ipAddress : searchResult.proxyRouter.domain);
                byte[] dstData = jsonObject.toJSONString().getBytes();

                ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
                proxySession1.sequenceId = proxySession.sequenceId;
                proxySession1.command = ProxySession.COMMAND.QUERY_OK;
                // dataLenght records the JSON body's byte count in the header.
                proxySession1.dataLenght = dstData.length;
                // The header is pushed before the body, and popAll's result is the datagram queued
                // for sending.
                ProxyStack proxyStack = new ProxyStack(4096);
                proxyStack.push(proxySession1.toData());
                proxyStack.push(dstData);
                synchronized (queue) {
                    queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxyStack.popAll()));
                    queue.notify();
                }
            } else {
                ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
                proxySession1.sequenceId = proxySession.sequenceId;
                proxySession1.command = ProxySession.COMMAND.UNREACHABLE;
                synchronized (queue) {
                    queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxySession1.toData()));
                    queue.notify();
                }
            }
        } else if (proxySession.command == ProxySession.COMMAND.REGISTER_SERVER_BY_HOSTNAME) {
            // Assigns the requesting client to a router and answers with that router's hostname
            // and IP as JSON. A known client is refreshed and gets its current router. An unknown
            // one is placed on the router with the fewest clients, and if no routers exist the
            // reply is UNREACHABLE with an empty body.
            String uniqueId = String.format("%s:%d", proxySession.srcId, proxySession.srcPort);
            ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
            ProxyStack proxyStack = new ProxyStack(4096);
            SearchResult searchResult = proxyRouterList.find(uniqueId);
            if (searchResult != null) {
                if (server.getListener() != null) {
                    server.getListener().onUpdate(searchResult.client);
                }
                proxySession1.sequenceId = proxySession.sequenceId;
                proxySession1.command = ProxySession.COMMAND.QUERY_SERVER_OK;
                searchResult.client.lastUpdateTime = System.currentTimeMillis();
                JSONObject jsonObject = new JSONObject();
                // domain is null for a router that never sent a hostName, which json-simple writes
                // as JSON null.
                jsonObject.put("serverHostName", searchResult.proxyRouter.domain);
                jsonObject.put("serverIp", searchResult.proxyRouter.ipAddress);
                byte[] dstData = jsonObject.toJSONString().getBytes();
                proxySession1.dataLenght = dstData.length;
                proxyStack.push(proxySession1.toData());
                proxyStack.push(dstData);
            } else {
                // pick the router with the fewest clients
                long count1 = Long.MAX_VALUE;
                ProxyRouter proxyRouter = null;
                for (ProxyRouter proxyRouter1 : proxyRouterList.values()) {
                    // The comparison is strict, so among equal counts the first router in the
                    // map's iteration order wins; with counts 3, 1, 1 the second router is picked.
                    if (proxyRouter1.mappingCount() < count1) {
                        count1 = proxyRouter1.mappingCount();
                        proxyRouter = proxyRouter1;
                    }
                }
                // Only null when the registry holds no routers.
                if (proxyRouter == null) {
                    proxySession1.sequenceId = proxySession.sequenceId;
                    proxySession1.command = ProxySession.COMMAND.UNREACHABLE;
                    proxySession1.dataLenght = 0;
                    proxyStack.push(proxySession1.toData());
                } else {
                    Client client = new Client(proxySession.srcId, proxySession.srcPort, proxyRouter.ipAddress);
                    try {
                        // Unlike REGISTER, this stores getHostName, which may do a reverse DNS
                        // lookup; any failure is swallowed and ipAddress stays null.
                        client.ipAddress = ((InetSocketAddress) socketAddress).getHostName();
                    } catch (Exception ee) {
                    }
                    proxyRouter.put(client.getUniqueId(), client);
                    if (server.getListener() != null) {
                        server.getListener().onRegister(client);
                    }

                    // No JSON from the client is read on this path; the client keeps constructor
                    // defaults apart from ipAddress.
                    proxySession1.sequenceId = proxySession.sequenceId;
                    proxySession1.command = ProxySession.COMMAND.QUERY_SERVER_OK;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("serverHostName", proxyRouter.domain);
                    jsonObject.put("serverIp", proxyRouter.ipAddress);
                    byte[] dstData = jsonObject.toJSONString().getBytes();
                    proxySession1.dataLenght = dstData.length;
                    proxyStack.push(proxySession1.toData());
                    proxyStack.push(dstData);
                }
            }
            synchronized (queue) {
                queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxyStack.popAll()));
                queue.notify();
            }
        } else if (proxySession.command == ProxySession.COMMAND.REGISTER_SERVER) {
            // Same assignment rules as REGISTER_SERVER_BY_HOSTNAME, but the reply body is just the
            // router's IP address text instead of JSON.
            String uniqueId = String.format("%s:%d", proxySession.srcId, proxySession.srcPort);
            ProxySession proxySession1 = new ProxySession(proxySession.srcId, proxySession.srcPort, proxySession.dstId, proxySession.dstPort, proxySession.extraCommand);
            ProxyStack proxyStack = new ProxyStack(4096);
            SearchResult searchResult = proxyRouterList.find(uniqueId);
            if (searchResult != null) {
                if (server.getListener() != null) {
                    server.getListener().onUpdate(searchResult.client);
                }
                searchResult.client.lastUpdateTime = System.currentTimeMillis();
                proxySession1.sequenceId = proxySession.sequenceId;
                proxySession1.command = ProxySession.COMMAND.QUERY_SERVER_OK;
                // The header length is the address string's length; for ASCII text this equals the
                // byte count of getBytes pushed next.
                proxySession1.dataLenght = searchResult.proxyRouter.ipAddress.length();
                proxyStack.push(proxySession1.toData());
                proxyStack.push(searchResult.proxyRouter.ipAddress.getBytes());
            } else {
                // pick the router with the fewest clients
                long count1 = Long.MAX_VALUE;
                ProxyRouter proxyRouter = null;
                for (ProxyRouter proxyRouter1 : proxyRouterList.values()) {
                    if (proxyRouter1.mappingCount() < count1) {
                        count1 = proxyRouter1.mappingCount();
                        proxyRouter = proxyRouter1;
                    }
                }
                if (proxyRouter == null) {
                    proxySession1.sequenceId = proxySession.sequenceId;
                    proxySession1.command = ProxySession.COMMAND.UNREACHABLE;
                    proxySession1.dataLenght = 0;
                    proxyStack.push(proxySession1.toData());
                } else {
                    Client client = new Client(proxySession.srcId, proxySession.srcPort, proxyRouter.ipAddress);
                    try {
                        client.ipAddress = ((InetSocketAddress) socketAddress).getHostName();
                    } catch (Exception ee) {
                    }
                    proxyRouter.put(client.getUniqueId(), client);
                    if (server.getListener() != null) {
                        server.getListener().onRegister(client);
                    }
                    proxySession1.sequenceId = proxySession.sequenceId;
                    proxySession1.command = ProxySession.COMMAND.QUERY_SERVER_OK;
                    proxySession1.dataLenght = proxyRouter.ipAddress.length();
                    proxyStack.push(proxySession1.toData());
                    proxyStack.push(proxyRouter.ipAddress.getBytes());
                }
            }

            synchronized (queue) {
                queue.add(new ProxyUDPDataEvent(server, socketAddress, socketAddress, proxyStack.popAll()));
                queue.notify();
            }
        } else if (proxySession.command == ProxySession.COMMAND.ADD_SERVER) {
            // Routers register themselves by sending ADD_SERVER from their own address, and
            // resending it is the heartbeat: an existing router's serverRegisterTime is refreshed,
            // while a new router takes the construction time. Either way no reply is sent.
            String key = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
            ProxyRouter proxyRouter;
            if (!proxyRouterList.containsKey(key)) {
                proxyRouter = new ProxyRouter();
                proxyRouterList.put(key, proxyRouter);
            } else {
                proxyRouter = proxyRouterList.get(key);
                proxyRouter.serverRegisterTime = System.currentTimeMillis();
            }
            proxyRouter.ipAddress = key;
            try {
                // Unlike setClientInfo, the body here is whatever follows the header regardless of
                // dataLenght. If hostName is absent, get returns null and toString throws, which
                // the catch absorbs, leaving domain as it was.
                if (count - ProxySession.getSize() > 0) {
                    String data1 = new String(data, ProxySession.getSize(), count - ProxySession.getSize());
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = (JSONObject) parser.parse(data1);
                    if (jsonObject != null) {
                        proxyRouter.domain = jsonObject.get("hostName").toString();
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } else if (proxySession.command == ProxySession.COMMAND.REMOVE_SERVER) {
            // Removes the sending router together with all its clients, with an onUnregister for
            // each first; an unknown sender changes nothing and gets no reply.
            String key = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
            ProxyRouter proxyRouter = proxyRouterList.get(key);
            if (server.getListener() != null && proxyRouter != null) {
                for (Client client : proxyRouter.values()) {
                    server.getListener().onUnregister(client);
                }
            }
            proxyRouterList.remove(key);
        }
    }

    @Override
    public String getStatistic() {
        String states = "";
        long size = 0;
        for (String key : proxyRouterList.keySet()) {
            ProxyRouter proxyRouter = proxyRouterList.get(key);
            // A router can be removed by another thread between keySet and get, hence the null
            // skip.
            if (proxyRouter == null)
                continue;
            size = size + proxyRouter.size();
            states = states + "      Server name: " + key +
                    "        Connection Count :" + proxyRouter.size() + "\n";
        }
        return "Server Count :" + proxyRouterList.size() +
                "                     Total Connection Count  :" + size + " Receive Size:" + receiveQueue.size() + " Transmit Size:" + queue.size() + "\n" + states;
    }

    /**
     * Expires routers whose last ADD_SERVER is over 30 s old, with all their clients, and clients
     * of live routers whose lastUpdateTime is over 40 s old. For example, a router last heard at
     * t=0 ms is dropped by a check at t=30001 ms. Listener calls happen during the scan, while
     * removals are collected and applied afterwards.
     */
    private void checkConnections() {
        List<String> unregisterServers = new ArrayList<>();
        List<String> unregisteredClients = new ArrayList<>();
        for (ProxyRouter proxyRouter : proxyRouterList.values()) {
            if (proxyRouter.serverRegisterTime + 30 * 1000 < System.currentTimeMillis()) {
                if (getProxyUDPServer().getListener() != null && proxyRouter != null) {
                    for (Client client : proxyRouter.values()) {
                        getProxyUDPServer().getListener().onUnregister(client);
                    }
                }
                // The router's own clients are not listed separately; removing the router discards
                // them with it.
                unregisterServers.add(proxyRouter.ipAddress);
            } else {
                for (Client client : proxyRouter.values()) {
                    if (client.lastUpdateTime + 40 * 1000 < System.currentTimeMillis()) {
                        if (getProxyUDPServer().getListener() != null) {
                            getProxyUDPServer().getListener().onUnregister(client);
                        }
                        unregisteredClients.add(client.getUniqueId());
                    }
                }
            }
        }


        for (String server : unregisterServers) {
            proxyRouterList.remove(server);
        }
        for (String client : unregisteredClients) {
            // removeClient searches every router by unique id, so a client moved to another router
            // since the scan is removed from there.
            proxyRouterList.removeClient(client);
        }
    }

    /**
     * Starts the receiver and housekeeping threads, then turns the calling thread into the sender
     * loop; all three stop when the server reports it is no longer started.
     */
    @Override
    public void run() {
        new ReceiveThread().start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long checkTime = 0;
                while (getProxyUDPServer().isStarted()) {
                    try {
                        // The loop wakes every second, so a stop is noticed within about a second,
                        // while checkConnections runs about every 10 s; exceptions are swallowed
                        // so one failed check does not end housekeeping.
                        if (checkTime + 1000 * 10 < System.currentTimeMillis()) {
                            checkTime = System.currentTimeMillis();
                            checkConnections();
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                // On shutdown every client gets an onUnregister and is removed one key at a time;
                // the router entries themselves stay in the registry.
                for (ProxyRouter proxyRouter : proxyRouterList.values()) {
                    while (proxyRouter.mappingCount() > 0) {
                        String key = proxyRouter.keySet().iterator().next();
                        Client client = proxyRouter.get(key);
                        if (getProxyUDPServer().getListener() != null) {
                            getProxyUDPServer().getListener().onUnregister(client);
                        }
                        proxyRouter.remove(key);
                    }

                }
                // Wakes the sender and receiver if they are waiting on empty queues, so they
                // re-check isStarted and exit.
                synchronized (queue) {
                    queue.notifyAll();
                }
                synchronized (receiveQueue) {
                    receiveQueue.notifyAll();
                }
            }
        }
        ).start();
        while (getProxyUDPServer().isStarted()) {
            ProxyUDPDataEvent dataEvent;

            synchronized (queue) {
                // The wait sits in a loop so that a wakeup with an empty queue, or a stop, is
                // re-checked before anything is removed.
                while (queue.isEmpty() && getProxyUDPServer().isStarted()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {

                    }
                }
                // On stop, replies still queued are abandoned unsent.
                if (!getProxyUDPServer().isStarted()) {
                    break;
                }
                dataEvent = (ProxyUDPDataEvent) queue.remove(0);
            }
            try {
                // Send failures are printed and the loop moves on, so one bad reply does not stop
                // the others.
                dataEvent.server.send(dataEvent);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Single consumer of receiveQueue; every packet goes through process on this thread, one at a
     * time.
     */
    class ReceiveThread extends Thread {
        public void run() {
            while (getProxyUDPServer().isStarted()) {
                ProxyUDPDataEvent dataEvent;
                synchronized (receiveQueue) {
                    while (receiveQueue.isEmpty() && getProxyUDPServer().isStarted()) {
                        try {
                            receiveQueue.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                    // The queue can only be empty here after a stop woke this thread, so it exits.
                    if (receiveQueue.isEmpty()) {
                        break;
                    }
                    dataEvent = (ProxyUDPDataEvent) receiveQueue.remove(0);
                }
                // An event taken just as the server stops is discarded unprocessed.
                if (!getProxyUDPServer().isStarted()) {
                    break;
                }
                try {
                    // The copy's length equals the original count; exceptions, such as a
                    // ClassCastException from a non-Inet address, are swallowed so one bad packet
                    // cannot end this thread.
                    process(getProxyUDPServer(), dataEvent.dstSocket, dataEvent.data, dataEvent.data.length);
                } catch (Exception ee) {

                }
            }


        }
    }

    /**
     * Pairs a found client with the router holding it, so callers can compare the router's IP or
     * remove the client from it.
     */
    class SearchResult {
        ProxyRouter proxyRouter;
        Client client;

        public SearchResult(ProxyRouter proxyRouter, Client client) {
            this.proxyRouter = proxyRouter;
            this.client = client;
        }
    }

    public class ServerList extends ConcurrentHashMap<String, ProxyRouter> {
        /**
         * Linear scan over routers; if the same key were in several routers, only the first in
         * iteration order is returned.
         */
        public SearchResult find(String uniqueId) {
            for (ProxyRouter router : values()) {
                Client result = router.get(uniqueId);
                if (result != null) {
                    return new SearchResult(router, result);
                }
            }
            return null;
        }

        /**
         * Returns whether a client was found; only the first router holding the key loses it.
         */
        public boolean removeClient(String uniqueId) {
            SearchResult searchResult = find(uniqueId);
            if (searchResult != null) {
                searchResult.proxyRouter.remove(searchResult.client.getUniqueId());
                return true;
            }
            return false;
        }
    }

    /**
     * Clients of one router keyed by unique id; ipAddress matches this router's key in the
     * registry, and serverRegisterTime is the heartbeat that checkConnections compares against its
     * 30 s limit.
     */
    public class ProxyRouter extends ConcurrentHashMap<String, Client> {
        public String ipAddress;
        public String domain;
        public long serverRegisterTime = System.currentTimeMillis();
    }

    /**
     * uniqueId is fixed at construction, so changing srdId or srcPort later does not change the
     * key the client is stored under. sessionId is random per object, so a moved client keeps its
     * sessionId while a new registration gets a fresh one.
     */
    public class Client {
        public String sessionId = UUID.randomUUID().toString();
        public long packageSize = 0;
        public long writeDatabaseTime = 0;
        public long registerDate = System.currentTimeMillis();
        public String protocol = "tcp";
        /**
         * Compared by checkConnections against its 40 s limit; register and the register commands
         * refresh it.
         */
        public long lastUpdateTime = System.currentTimeMillis();
        public int clientType = 0;
        public String srdId;
        public String dstId;
        public int srcPort;
        public int dstPort;
        public String proxyRouterIp;
        public String ipAddress;
        public String uniqueId;

        public Client(String srcId, int srcPort, String proxyRouterIp) {
            this.srdId = srcId;
            this.srcPort = srcPort;
            this.proxyRouterIp = proxyRouterIp;
            uniqueId = String.format("%s:%d", srcId, srcPort);
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public void setDstId(String dstId) {
            this.dstId = dstId;
        }

        public String getDstId() {
            return dstId;
        }

        public void setDstPort(int dstPort) {
            this.dstPort = dstPort;
        }

        @Override
        public String toString() {
            // packageSize is shown in kilobytes to two decimals, for example 1536 bytes as 1.5.
            return "    srcId:" + srdId + "    dstId:" + dstId + " packet:" + round(packageSize / 1024.00) +
                    " kbyte    ipAddress:" + ipAddress + "     serverAddress:" + proxyRouterIp;
        }

        private double round(double d) {
            // Rounds to two decimals: 1.23456 becomes 123.456, rounds to 123, then divides back to
            // 1.23.
            d = (double) Math.round(d * 100) / 100;
            return d;
        }
    }
}
