/*
 * Keeps one TCP link to a relay server, registers a source id/port and destination id/port pair on
 * it, and hands received traffic to subclasses through onReceive. prepair starts a background
 * thread that finds the server through a ProxyDistributorQuery, connects, completes a
 * REGISTER/REGISTER_OK handshake and then reads until close clears isPrepair, reconnecting after
 * each failure. Outgoing data is framed by prefixing a ProxySession header. The socket, buffer,
 * lastCheckTime and the connected/registered flags are shared between that thread and callers of
 * write and close.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Distributor.ProxyDistributorQuery;
import com.rentalio.proxyRouter.Utils.ProxyParser;
import com.rentalio.proxyRouter.Utils.ProxySession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unused")
public abstract class TCPProxyClientOld {
	/**
	 * Largest slice handed to the socket stream in one call, so a 3 MiB payload goes out as three
	 * 1 MiB writes.
	 */
	static final int BUFFER_SIZE = 1024 * 1024;
	public static String PROXY_DISTRIBUTOR = "192.168.1.20";
	String remoteIpAddress;
	private long lastCheckTime = 0;
	private long connectionTime = 0;
	ProxyDistributorQuery query = null;
	ProxyTCPClient client = new ProxyTCPClient();
	Socket socket = null;
	/**
	 * Volatile because the reader thread polls it in its loops while close clears it from another
	 * thread.
	 */
	volatile boolean isPrepair = false;
	/**
	 * Receive buffer of 10 KiB, used both by the registration handshake and by the main read loop,
	 * which both run on the reader thread.
	 */
	private byte[] buffer = new byte[10 * 1024];
	Thread socketThread = null;
	protected String srcId = "4444";
	protected int srcPort = 35004;
	private String serverIp = null;
	private String serverHostName = null;
	private byte sessionExtraCommand = 0;
	/**
	 * Serializes prepair and close so the reader thread is not started and torn down at the same
	 * moment.
	 */
	ReentrantLock prepairLock = new ReentrantLock();
	boolean connected = false;
	private boolean registered = false;
	private boolean isServer;
	int port;
	protected String dstId;
	protected int dstPort;

	public TCPProxyClientOld(String srcId, int srcPort, String dstId, int dstPort, boolean isServer, int Port) {
		this.isServer = isServer;
		this.port = Port;
		this.srcId = srcId;
		this.srcPort = srcPort;
		this.dstId = dstId;
		this.dstPort = dstPort;
	}

	public void setSessionExtraCommand(byte sessionExtraCommand) {
		this.sessionExtraCommand = sessionExtraCommand;
	}

	public byte getSessionExtraCommand() {
		return sessionExtraCommand;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getSrcId() {
		return srcId;
	}

	public String getDstId() {
		return dstId;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public int getDstPort() {
		return dstPort;
	}

	public boolean isPrepair() {
		return isPrepair;
	}

	/**
	 * Synchronized so that frames from concurrent callers are not interleaved. lastCheckTime is
	 * refreshed on each slice, which postpones the keepalive while traffic flows. Any failure,
	 * including a null socket, closes the socket and is rethrown as an IOException; a length of 0
	 * writes nothing.
	 */
	public synchronized void write(byte[] data, int offset, int length) throws IOException {
		int i = 0;
		while (length > 0) {
			try {
				lastCheckTime = System.currentTimeMillis();
				i = Math.min(BUFFER_SIZE, length);
				socket.getOutputStream().write(data, offset, i);
				offset += i;
				length -= i;
			} catch (Exception e) {
				try {
					socket.close();
				} catch (Exception e1) {
				}
				throw new IOException(e);
			}
		}
	}

	protected void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	/**
	 * Builds a single array of ProxySession.getSize() header bytes followed by the payload. For
	 * example, 100 payload bytes give a frame of header size plus 100, which is sent by one
	 * synchronized write.
	 */
	public void write(ProxySession session, byte[] data) throws IOException {
		byte[] data2 = new byte[ProxySession.getSize() + data.length];
		System.arraycopy(session.toData(), 0, data2, 0, ProxySession.getSize());
		System.arraycopy(data, 0, data2, ProxySession.getSize(), data.length);
		write(data2);
	}

	public void write(ProxySession session, byte[] data, int offset, int length) throws IOException {
		byte[] data2 = new byte[ProxySession.getSize() + length];
		System.arraycopy(session.toData(), 0, data2, 0, ProxySession.getSize());
		System.arraycopy(data, offset, data2, ProxySession.getSize(), length);
		write(data2);
	}

	/**
	 * Only a prepared client sends a best-effort UNREGISTER and closes the socket, which unblocks
	 * the reader's read; clearing isPrepair first lets the reader loops exit. The join then waits
	 * for the reader thread, which never takes prepairLock.
	 */
	public void close() {
		try {
			prepairLock.lock();
			if (isPrepair == true) {
				isPrepair = false;
				try {
					ProxySession session = new ProxySession(srcId, srcPort, dstId, dstPort, sessionExtraCommand);
					session.command = ProxySession.COMMAND.UNREGISTER;
					session.dataLenght = 0;

					try {
						write(session.toData());
					} catch (Exception e) {
					}

					if (socket != null)
						socket.close();
				} catch (Exception e) {
				}

				try {
					if (query != null)
						query.close();
				} catch (Exception e) {
				}

				System.out.println(srcId + ":" + srcPort + " Proxy Client Closed wait");
				try {
					if (socketThread != null)
						socketThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// These flags are reset even when the client was not prepared.
			connected = false;
			registered = false;
			System.out.println(srcId + ":" + srcPort + " Proxy Client Closed");
		} catch (Exception e) {
		} finally {
			prepairLock.unlock();
		}
	}

	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Makes one connection attempt and returns false after about a one-second pause on failure.
	 * Server mode registers by host name and keeps the returned IP and host name. Client mode
	 * expects JSON with serverIp and ipAddress keys, and a missing key surfaces as a
	 * RuntimeException.
	 */
	private boolean checkConnection(ProxyDistributorQuery query) {

		connected = false;
		if (isServer) {
			ProxyDistributorQuery.ServerInfo queryResult = query.registerServerByHostName(srcId, srcPort, 500);
			if (queryResult == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}

			serverIp = queryResult.serverIp;
			serverHostName = queryResult.serverHostName;
		} else {
			String queryResult = query.queryDestination(dstId, dstPort, 500);
			if (queryResult == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("DestId:" + dstId + " Not Found");
				return false;
			}

			JSONParser parser = new JSONParser();
			JSONObject json;
			try {
				json = (JSONObject) parser.parse(queryResult);
				serverIp = json.get("serverIp").toString();
				remoteIpAddress = json.get("ipAddress").toString();
			} catch (ParseException | RuntimeException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return false;
			}

		}

		// connect
		try {
			registered = false;

			// Connects to the looked-up server on the port given to the constructor, waiting at
			// most 5 s.
			InetSocketAddress socketAddress = new InetSocketAddress(serverIp, port);
			socket = new Socket();
			socket.setReuseAddress(true);

			socket.connect(socketAddress, 5000);
			socket.setReceiveBufferSize(1024 * 1024);
		} catch (Exception e) {
			System.out.println(e.toString());
			try {
				socket.close();
				Thread.sleep(1000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return false;
		}
		ProxySession session = new ProxySession(srcId, srcPort, dstId, dstPort, sessionExtraCommand);
		session.command = ProxySession.COMMAND.REGISTER;
		session.dataLenght = 0;
		try {
			// A 1 s read timeout bounds the handshake, so a silent server makes the read throw,
			// which closes the socket and returns false.
			socket.setSoTimeout(1000);
		} catch (SocketException e) {
			System.out.println(e.toString());
		}
		try {
			do {
				write(session.toData());
				// Reads only one header's worth of bytes; -1 means the peer closed the connection.
				if (socket.getInputStream().read(buffer, 0, ProxySession.getSize()) == -1) {
					throw new Exception();
				}
				ProxySession response = ProxyParser.parse(buffer);

				if (response != null && response.command == ProxySession.COMMAND.REGISTER_OK) {
					registered = true;
					// Tells the subclass about the registration with an empty payload.
					onReceive(response, new byte[0], 0, 0);
					break;
				}
				// Any reply other than REGISTER_OK leads to a resend of REGISTER after 300 ms.
				Thread.sleep(300);
			} while (true);

		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception e1) {
				System.out.println(e.toString());
			}
			return false;
		}
		try {
			// After registration the reader wakes every 10 s of silence, which drives the
			// keepalive check.
			socket.setSoTimeout(10000);
		} catch (SocketException e) {
			System.out.println(e.toString());
		}

		connected = true;
		return true;
	}

	public String getServerIp() {
		return serverIp;
	}

	public String getServerHostName() {
		return serverHostName;
	}

	/**
	 * Calling this again while already prepared does nothing; the thread is started only once
	 * until it ends.
	 */
	public void prepair() {
		try {
			prepairLock.lock();
			if (isPrepair == true)
				return;
			isPrepair = true;
			socketThread = new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println(srcId + ":" + srcPort + " Proxy Client Started");
					Thread.currentThread().setName("THR_" + srcId + ":" + srcPort);
					try {
						query = new ProxyDistributorQuery(PROXY_DISTRIBUTOR, sessionExtraCommand);
						do {

							// Forwarding state is cleared before each new connection.
							client.reset();
							client.setSession(null);
							// Retries until a connection succeeds or close clears isPrepair; each
							// failed try costs about 2 s in total.
							while (isPrepair && !checkConnection(query))
								Thread.sleep(1000);

							// The socket is still null if close happened before any connection
							// attempt.
							if (socket != null) {
								connectionTime = System.currentTimeMillis();
								while (isPrepair) {
									try {

										int i = socket.getInputStream().read(buffer, 0, buffer.length);
										connected = true;
										if (i > 0) {
											connectionTime = System.currentTimeMillis();
											lastCheckTime = System.currentTimeMillis();
											process(buffer, i);
										} else if (i == -1) {
											throw new SocketException();
										}
									}

									catch (SocketTimeoutException e) {
										connected = true;
										try {
											checkConnection();
										} catch (IOException e2) {
										}
									}

									catch (Exception e) {
										connected = false;
										client.reset();
										client.setSession(null);
										try {
											socket.close();
										} catch (Exception e2) {
										}
										break;
									}
								}
							}
						} while (isPrepair);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							query.close();
							socket.close();
						} catch (Exception e2) {
						}
						query = null;
					}

					// Clearing these lets a later prepair start a new thread.
					isPrepair = false;
					socketThread = null;
				}
			});

			socketThread.start();
		} catch (Exception e) {
		} finally {
			prepairLock.unlock();
		}
	}

	/**
	 * Sends a REGISTER as a keepalive only when nothing has been written or received for more than
	 * 20 s. Because it runs on 10 s read timeouts, the real interval is roughly 20 to 30 s.
	 */
	private void checkConnection() throws IOException {
		if (lastCheckTime + 20000 < System.currentTimeMillis()) {
			ProxySession session = new ProxySession(srcId, srcPort, dstId, dstPort, sessionExtraCommand);
			session.command = ProxySession.COMMAND.REGISTER;
			session.dataLenght = 0;
			write(session.toData());
		}
	}

	/**
	 * Each read chunk is parsed for a header at its start. Registration replies only notify the
	 * subclass and reset forwarding. UNREACHABLE in client mode throws to force a reconnect, but
	 * in server mode it falls through and the whole chunk is forwarded. REDIRECT headers are
	 * stripped and become the client's session; any other chunk is forwarded whole under the
	 * current session.
	 */
	public void process(byte[] buffer, int length) throws SocketException {
		ProxySession session = ProxyParser.parse(buffer, 0, length);

		int dataOffset = 0;

		if (session != null) {
			if (session.command == ProxySession.COMMAND.UNREACHABLE) {
				onReceive(session, new byte[0], 0, 0);
				client.reset();
				client.setSession(null);

				if (!isServer)
					throw new SocketException();

			} else if (session.command == ProxySession.COMMAND.UNREGISTER_OK) {
				onReceive(session, new byte[0], 0, 0);
				client.reset();
				client.setSession(null);
				return;
			} else if (session.command == ProxySession.COMMAND.REGISTER_OK) {
				onReceive(session, new byte[0], 0, 0);
				client.reset();
				client.setSession(null);
				return;
			} else if (session.command == ProxySession.COMMAND.REDIRECT
					|| session.command == ProxySession.COMMAND.REDIRECT_ALL) {
				client.reset();
				dataOffset = ProxySession.getSize();
				length -= ProxySession.getSize();
				client.setSession(session);
			}

		}

		// The handler routes data produced by ProxyTCPClient back to this instance's abstract
		// onReceive.
		client.write(this, new SessionHandler() {
			@Override
			public void onReceive(ProxySession session, byte[] data, int offset, int length) {
				TCPProxyClientOld.this.onReceive(session, data, offset, length);
			}
		}, buffer, dataOffset, length);

	}

	/**
	 * Receives control notifications with an empty array and zero length, as well as payload bytes
	 * from the forwarding path.
	 */
	protected abstract void onReceive(ProxySession session, byte[] data, int offset, int length);

	public interface SessionHandler {
		public void onReceive(ProxySession session, byte[] data, int offset, int length);
	}
}
