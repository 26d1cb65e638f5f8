/*
 * Accepts TCP data per socket channel, tracks each channel as pending until it sends a REGISTER
 * session, then indexes it by its source unique id. `process` parses each read with ProxyParser.
 * REGISTER and UNREGISTER are answered directly and reported to the distributor socket; any other
 * data, including REDIRECT sessions, goes to the client's own write. `close` and the periodic
 * `run` loop remove clients and send UNREGISTER or status to the distributor. All map changes
 * happen under the `registeredClients` lock so the two registration maps stay in step.
 */
package com.rentalio.proxyRouter.Server.tcp;

import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxySession.COMMAND;
import com.rentalio.proxyRouter.Utils.ProxyStack;
import com.rentalio.util.http.HttpHelper;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProxyWorker implements Runnable {

	/**
	 * Registered clients keyed by channel; `registedSockets` is the reverse index from source
	 * unique id to channel, and both are changed together under this map's lock.
	 */
	final ConcurrentHashMap<SocketChannel, ProxyClient> registeredClients = new ConcurrentHashMap<SocketChannel, ProxyClient>();
	final ConcurrentHashMap<String, SocketChannel> registedSockets = new ConcurrentHashMap<String, SocketChannel>();
	/**
	 * Channels that have sent data but no REGISTER yet; an entry moves to `registeredClients` on
	 * REGISTER and is dropped in `close`.
	 */
	private final ConcurrentHashMap<SocketChannel, ProxyClient> pendingClients = new ConcurrentHashMap<SocketChannel, ProxyClient>();
	/**
	 * Scratch buffer shared by all REGISTER handling to join a session header and its JSON body
	 * into one packet.
	 */
	final ProxyStack tmpRStack = new ProxyStack(1024);
	ProxyTcpServer server;

	public ProxyWorker(ProxyTcpServer server) {
		this.server = server;
	}

	public void onConnected(SocketChannel socketChannel) {
	}

	public void process(ProxyTcpServer server, SocketChannel socketChannel, byte[] data, int count) {

		// Works on a private copy of exactly `count` bytes, detached from the caller's array.
		byte[] dataCopy = new byte[count];
		System.arraycopy(data, 0, dataCopy, 0, count);
		ProxyClient proxy = null;
		// Lookup order is registered, then pending, then a new pending client, so a channel seen
		// for the first time always gets a ProxyClient.
		synchronized (registeredClients) {
			proxy = registeredClients.get(socketChannel);
			if (proxy == null) {
				proxy = pendingClients.get(socketChannel);
			}
			if (proxy == null) {
				proxy = new ProxyClient(this , socketChannel);
				pendingClients.put(socketChannel, proxy);
			}
		}
		proxy.clientLastPacketTime = System.currentTimeMillis();
		proxy.addPacketSize(count);
		if (proxy.getSession() == null && proxy.proxyStack.count() > 0) {
			// the start of a header held from the last read goes in front of this one
			proxy.proxyStack.push(dataCopy);
			dataCopy = proxy.proxyStack.popAll();
			count = dataCopy.length;
		}

		// A null session or an unhandled command skips all branches and the bytes are passed to
		// `proxy.write` unchanged.
		ProxySession session = ProxyParser.parse(dataCopy, 0, count);
		if (session != null) {
			if (session.command == COMMAND.REGISTER) {
				proxy.setSrcId(session.srcId);
				proxy.setSrcPort(session.srcPort);
				proxy.setDstId(session.dstId);
				proxy.setDstPort(session.dstPort);
				proxy.setClientType(session.extraCommand);
				// REGISTER copies the ids and ports from the session onto the client before it is
				// indexed, because `getSrcUniqueId` below depends on them.
				proxy.reset();
				synchronized (registeredClients) {
					// Only one channel may hold a given source unique id, so a second REGISTER
					// with the same id evicts the older channel's entry from both maps.
					SocketChannel prevSocket = registedSockets.get(proxy.getSrcUniqueId());
					if (prevSocket != null) {
						// drop the previous registration of this id.
						registeredClients.remove(prevSocket);
						registedSockets.remove(proxy.getSrcUniqueId());
					}
					tmpRStack.reset();
					pendingClients.remove(socketChannel);
					registeredClients.put(socketChannel, proxy);
					registedSockets.put(proxy.getSrcUniqueId(), socketChannel);
				}
				JSONObject obj = new JSONObject();
				obj.put("ipAddress", proxy.getIpAddress());
				obj.put("srcId", proxy.getSrcId());
				obj.put("srcPort", proxy.getSrcPort());
				obj.put("dstId", proxy.getDstId());
				obj.put("dstPort", proxy.getDstPort());
				obj.put("packetSize", proxy.getPacketSize());
				obj.put("clientType", proxy.getClientType());
				obj.put("protocol", "tcp");
				obj.put("createdDate", proxy.getCreatedTime());
				byte[] jsonAsBytes = obj.toJSONString().getBytes();
				// The header's length field is set to the JSON body size so the distributor can
				// split header from body; the packet is header bytes followed by body bytes.
				session.dataLenght = jsonAsBytes.length;
				byte[] data2 = session.toData();
				tmpRStack.push(data2);
				tmpRStack.push(jsonAsBytes);
				byte[] dataPacket = tmpRStack.popAll();
				server.writeDisributorSocket(dataPacket, 0, dataPacket.length);

				// The reply reuses the parsed session with no body and the REGISTER_OK command,
				// and goes back on the client's own socket.
				session.dataLenght = 0;
				session.command = COMMAND.REGISTER_OK;
				ProxyTCPDataEvent event = new ProxyTCPDataEvent(proxy.getSocket(), session.toData());
				server.send(event);
				// Returning here keeps the REGISTER packet itself from reaching `proxy.write`.
				return;
			} else if (session.command == COMMAND.UNREGISTER) {
				// UNREGISTER removes the channel from the registered maps only; it forwards the
				// original session bytes to the distributor and replies UNREGISTER_OK.
				proxy.reset();
				synchronized (registeredClients) {
					registeredClients.remove(socketChannel);
					registedSockets.remove(proxy.getSrcUniqueId());
				}
				byte[] data2 = session.toData();
				server.writeDisributorSocket(data2, 0, data2.length);
				session.command = COMMAND.UNREGISTER_OK;
				session.dataLenght = 0;
				ProxyTCPDataEvent event = new ProxyTCPDataEvent(proxy.getSocket(), session.toData());
				server.send(event);
				return;
			} else if (session.command == COMMAND.REDIRECT || session.command == COMMAND.REDIRECT_ALL) {
				// A REDIRECT session is stored on the client, and the same bytes then fall through
				// to `proxy.write`.
				proxy.reset();
				proxy.setSession(session);
			}
		}
		proxy.write(server, dataCopy);

	}

	/**
	 * Removes the channel from all maps. Only a channel that was registered produces an UNREGISTER
	 * session built from its stored ids; it is written to the distributor after the lock is
	 * released.
	 */
	public void close(SocketChannel key) {
		byte[] data2 = null;

		synchronized (registeredClients) {
			// build an UNREGISTER session to send to the distributor
			ProxyClient client = registeredClients.get(key);
			registeredClients.remove(key);
			pendingClients.remove(key);
			if (client != null) {
				registedSockets.remove(client.getSrcUniqueId());
				ProxySession session = new ProxySession(client.getSrcId(), client.getSrcPort(), client.getDstId(), client.getDstPort(), client.getClientType());
				session.command = COMMAND.UNREGISTER;
				data2 = session.toData();
			}
		}
		if (data2 != null) {
			server.writeDisributorSocket(data2, 0, data2.length);
		}
	}

	/**
	 * Returns a list of zero or one client, found through the unique-id index.
	 */
	public List<ProxyClient> getClient(String uniqueId) {
		List<ProxyClient> items = new ArrayList<ProxyClient>();
		synchronized (registeredClients) {
			SocketChannel socketChannel = registedSockets.get(uniqueId);
			if (socketChannel != null) {
				items.add(registeredClients.get(socketChannel));
			}
		}
		return items;
	}

	public ConcurrentHashMap<String, SocketChannel> getRegistedSockets() {
		return registedSockets;
	}

	/**
	 * Collects registered clients whose destination unique id equals this client's source unique
	 * id; for example, a client with dst id equal to "X" is a child of the client whose src unique
	 * id is "X".
	 */
	public List<ProxyClient> getChields(ProxyClient client) {
		List<ProxyClient> childs = new ArrayList<ProxyClient>();
		synchronized (registeredClients) {
			ArrayList<ProxyClient> tmp = new ArrayList<ProxyClient>(registeredClients.values());
			for (ProxyClient chield : tmp) {
				String parentId = chield.getDstUniqueId();
				if (parentId != null) {
					if (client.getSrcUniqueId().equals(parentId)) {
						childs.add(chield);
					}
				}
			}
		}
		return childs;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate without holding the lock.
	 */
	public List<ProxyClient> getClients() {
		List<ProxyClient> chields = new ArrayList<ProxyClient>();
		synchronized (registeredClients) {
			ArrayList<ProxyClient> tmp = new ArrayList<ProxyClient>(registeredClients.values());
			for (ProxyClient client : tmp) {
				chields.add(client);
			}
		}
		return chields;
	}

	/**
	 * Every 10 seconds, announces this server to the distributor socket and posts the active
	 * clients over HTTP. It then closes clients idle for over a minute. The loop ends only when
	 * interrupted during the sleep.
	 */
	@Override
	public void run() {
		ProxyStack stack = new ProxyStack(1024);
		ProxySession session = new ProxySession("", 0, "", 0, (byte) 0);
		session.command = COMMAND.ADD_SERVER;

		JSONObject obj = new JSONObject();
		obj.put("hostName", this.server.getHostName());
		byte[] dataPacket = obj.toJSONString().getBytes();
		session.dataLenght = dataPacket.length;
		// The ADD_SERVER packet, a header plus a hostName JSON body, is built once and resent on
		// every pass.
		stack.push(session.toData());
		stack.push(dataPacket);
		byte[] dataPacket2 = stack.popAll();
		stack.reset();

		ArrayList<ProxyClient> remoteClients = new ArrayList<ProxyClient>();
		ArrayList<ProxyClient> localClients = new ArrayList<ProxyClient>();
		while (true) {
			try {
				remoteClients.clear();
				localClients.clear();
				// register server info to distribution.
				server.writeDisributorSocket(dataPacket2, 0, dataPacket2.length);
				for (ProxyClient client : registeredClients.values()) {
					stack.reset();
					// Idle means no packet for more than 60000 ms; for example, the last packet at
					// t and a check at t+61000 gives t+60000 < t+61000, so the client is closed.
					if (client.clientLastPacketTime + (1000 * 60) < System.currentTimeMillis()) {
						remoteClients.add(client);
					} else {
						localClients.add(client);
					}
				}

				// Collect local clients info.
				JSONArray clients = new JSONArray();
				// Only active clients are reported, in the same JSON fields that REGISTER sends to
				// the distributor socket.
				for (ProxyClient client : localClients) {
					try {
						JSONObject obj2 = new JSONObject();
						obj2.put("ipAddress", client.getIpAddress());
						obj2.put("srcId", client.getSrcId());
						obj2.put("srcPort", client.getSrcPort());
						obj2.put("dstId", client.getDstId());
						obj2.put("dstPort", client.getDstPort());
						obj2.put("packetSize", client.getPacketSize());
						obj2.put("clientType", client.getClientType());
						obj2.put("protocol", "tcp");
						obj2.put("createdDate", client.getCreatedTime());
						clients.add(obj2);
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				// send to distributor
				HttpHelper.postJSON("http://" + this.server.getDistributeServer() + ":29800/service/proxyrouter/register", clients.toJSONString(), null, String.class, null);

				// remove pasive user informations;
				while (remoteClients.size() > 0) {
					ProxyClient client2 = remoteClients.get(0);
					try {
						// `close` sends UNREGISTER to the distributor before the socket itself is
						// closed; failures are ignored so one bad client does not stop the rest.
						close(client2.getSocket());
						client2.getSocket().close();
					} catch (Exception err) {

					}
					remoteClients.remove(0);
				}
			} catch (Exception err) {
				err.printStackTrace();
			} finally {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and leaves the loop, which is the only exit from
					// `run`.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
