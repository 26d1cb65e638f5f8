/*
 * Keeps a map from "srcId:srcPort" to the last address seen for that name, and answers REGISTER
 * and UNREGISTER datagrams with OK replies. It forwards REDIRECT datagrams to the destination
 * name's address. `processData` runs on the server's receive thread and only queues outgoing
 * events. `run` drains that queue on its own thread and starts another thread that drops names not
 * refreshed for a minute.
 */
package com.rentalio.proxyRouter.Server.udp;

import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.proxyRouter.Utils.ProxySession.COMMAND;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProxyUDPWorker implements IProxyUDPWorker {
	/**
	 * Key is "srcId:srcPort", for example "A:5000"; guarded by synchronizing on the map itself.
	 */
	HashMap<String, Client> registeredClients = new HashMap<String, Client>();
	/**
	 * FIFO of ProxyUDPDataEvent; producers call notify after each add and the `run` loop waits on
	 * it.
	 */
	private List queue = new ArrayList();

	@Override
	public void processData(ProxyUDPServer server, SocketAddress srcSocket, byte[] data, int count) {
		ProxySession session = ProxyParser.parse(data);
		if (session != null) {
			if (session.command == COMMAND.UNREGISTER) {
				// UNREGISTER drops the name and queues UNREGISTER_OK to the sender, with the
				// request's sequenceId so the sender can match the reply.
				String srcName = String.format("%s:%d", session.srcId, session.srcPort);
				synchronized (registeredClients) {
					registeredClients.remove(srcName);
				}
				ProxySession msg = new ProxySession(session.srcId, session.srcPort, session.dstId, session.dstPort, session.extraCommand);
				msg.sequenceId = session.sequenceId;
				msg.command = COMMAND.UNREGISTER_OK;
				synchronized (queue) {
					queue.add(new ProxyUDPDataEvent(server, srcSocket, srcSocket, msg.toData()));
					queue.notify();
				}
			} else if (session.command == COMMAND.REGISTER) {
				// REGISTER stores the sender's current address, replacing any earlier one with a
				// fresh register time, then queues REGISTER_OK back to the sender.
				String srcName = String.format("%s:%d", session.srcId, session.srcPort);
				synchronized (registeredClients) {
					registeredClients.put(srcName, new Client(srcName, srcSocket));
				}
				ProxySession msg = new ProxySession(session.srcId, session.srcPort, session.dstId, session.dstPort, session.extraCommand);
				msg.sequenceId = session.sequenceId;
				msg.command = COMMAND.REGISTER_OK;
				synchronized (queue) {
					queue.add(new ProxyUDPDataEvent(server, srcSocket, srcSocket, msg.toData()));
					queue.notify();
				}
			} else if (session.command == COMMAND.REDIRECT) {
				// REDIRECT registers an unknown sender as a side effect; forwarding happens only
				// if the destination name is registered. It refreshes the destination's time but
				// not that of an already known sender.
				String srcName = String.format("%s:%d", session.srcId, session.srcPort);
				String dstName = String.format("%s:%d", session.dstId, session.dstPort);
				synchronized (registeredClients) {
					Client client = registeredClients.get(srcName);
					if (client == null) {
						client = new Client(srcName, srcSocket);
						client.registerTime = System.currentTimeMillis();
						registeredClients.put(srcName, client);
					}
					Client dst = registeredClients.get(dstName);
					if (dst != null) {
						if (dst.address != null) {
							dst.registerTime = System.currentTimeMillis();
							// Copies the datagram because the server reuses one receive buffer for
							// every packet.
							byte[] packet = new byte[count];
							System.arraycopy(data, 0, packet, 0, count);
							synchronized (queue) {
								queue.add(new ProxyUDPDataEvent(server, srcSocket, dst.address, packet));
								queue.notify();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void run() {
		// register temizlemek icin thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						List<String> removeItems = new ArrayList<String>();
						synchronized (registeredClients) {
							for (String key : registeredClients.keySet()) {
								Client register = registeredClients.get(key);
								// An entry is dropped once 60000 ms pass without a refresh. The
								// sweep runs every 10 seconds, so removal can lag by up to that
								// much.
								if (register.registerTime + (1000 * 60) < System.currentTimeMillis()) {
									removeItems.add(key);
								}
							}
							for (String key : removeItems) {
								registeredClients.remove(key);
							}
						}
					} catch (Exception err) {
					} finally {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}).start();

		// Kuyruk calistirilacak
		while (true) {
			ProxyUDPDataEvent message = null;
			synchronized (queue) {
				// Waits in a loop so that a wakeup finding the queue still empty waits again; the
				// event is removed under the lock and sent outside it.
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
				message = (ProxyUDPDataEvent) queue.remove(0);
			}
			try {
				message.server.send(message);
				// Pauses 5 ms after each send, which limits forwarding to about 200 datagrams per
				// second.
				Thread.sleep(5);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	@Override
	public String getStatistic() {
		return "";
	}

	class Client {
		/**
		 * Set at creation and refreshed only when this name is the destination of a REDIRECT; the
		 * cleanup thread compares it against now.
		 */
		long registerTime = System.currentTimeMillis();
		String srdId;
		SocketAddress address;

		public Client(String srdId, SocketAddress address) {
			this.srdId = srdId;
			this.address = address;
		}

	}

}
