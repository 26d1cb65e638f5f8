/*
 * Receives redirected requests from the proxy router, forwards each to a fixed HTTP endpoint and
 * sends the endpoint's reply back through the router. onReceive wraps each REDIRECT payload in a
 * Packet and queues it; a worker thread started by bind waits on the queue, relays packets in
 * arrival order with HttpSocket.request and writes non-empty replies back. The packets list,
 * guarded by its own monitor, is the state shared between the two threads.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.thread.ParameterRunnable;
import com.rentalio.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpProxyServer extends HttpProxyClient{

	long sequenceId = 0;

	List<Packet> packets = new ArrayList<HttpProxyServer.Packet>();

	/**
	 * Wakes the worker blocked in bind's loop.
	 */
	private void pushPacket(Packet packet) {
		synchronized (packets) {
			packets.add(packet);
			packets.notifyAll();
		}
	}

	/**
	 * Removes from the head, so packets are handled first in, first out; returns null on an empty
	 * queue.
	 */
	private Packet popPacket() {
		synchronized (packets) {
			Packet p = null;
			if (packets.size() > 0) {
				p = packets.get(0);
				packets.remove(0);
			}
			return p;
		}
	}

	String postIpAddress;
	int postPort;
	
	public HttpProxyServer(String routerIP, int remoteController,String interfaceId, int routerId, int timerLimitSeconds) {
		super(routerIP, remoteController, interfaceId, routerId, true, timerLimitSeconds);
	}

	// Reads up to the blank line that ends the header block; the request line is skipped
	private static HashMap<String, String> parseHTTPHeaders(final InputStream stream) throws IOException {
		// Scans for CR LF CR LF: after each CR the next character is taken as LF, and if the one
		// after is another CR, one more is read and the scan ends.
		StringBuffer sb = new StringBuffer();

		while (true) {

			char b = (char) stream.read();

			sb.append(b);

			if (b == '\r') {

				sb.append((char) stream.read());

				int g = stream.read();

				if (g == '\r') {
					sb.append((char) stream.read());
					break;
				} else {
					sb.append((char) g);

				}

			}

		}

		String header = sb.toString().trim();

		String[] h = header.split("\r\n");

		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 1; i < h.length - 1; i++) {
			// Only the first two parts of a ': ' split are used; lines without that separator are
			// dropped.
			String[] hdr = h[i].split(": ");
			if (hdr != null && hdr.length > 1)
				map.put(hdr[0], hdr[1]);
		}

		return map;

	}

	@Override
	protected void onReceive(final ProxySession session, byte[] buffer, int offset, int len) {

		Thread.currentThread().setName(getClass().getSimpleName());
		
		if (session.command == ProxySession.COMMAND.REDIRECT) {
			Packet p = new Packet(session);
			p.write(buffer, offset, len);
			pushPacket(p);
		}

	}

	class Packet {
		public ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		public void write(byte[] buffer, int offset, int len) {
			outputStream.write(buffer, offset, len);
		}

		public byte[] toArray() {
			return outputStream.toByteArray();
		}

		public ProxySession session;

		public Packet(ProxySession session) {
			this.session = session;
		}

		public void dispose() {

			outputStream.reset();
			outputStream = null;
			session = null;

		}
	}
	
	/**
	 * Sets the forward target before starting the router client and the worker, since the worker
	 * reads these fields.
	 */
	public final void  bind(String postIpAddress, int postPort) throws IOException{
		this.postIpAddress = postIpAddress;
		this.postPort = postPort;
		
		super.start();
		
		ThreadUtils.asyncInvoke(new ParameterRunnable() {

			@Override
			public void run() {
				Thread.currentThread().setName("ProxyTCPServer");
				while (true) {
					try {
						
							// Blocks until a packet is queued, then drains everything queued.
							synchronized (packets) {
								try {
									while (packets.isEmpty())
										packets.wait();
								} catch (InterruptedException e) {
								}
							}

							while (packets.size() > 0) {
								Packet packet = popPacket();

								
								// Each packet is forwarded over a new connection with a 20000 ms
								// limit; a null or empty reply sends nothing back.
								byte[] buffer = HttpSocket.request(HttpProxyServer.this.postIpAddress, HttpProxyServer.this.postPort, packet.toArray(),20000);

								if (buffer != null && buffer.length >0) {

									// Reply goes back with source and destination swapped
									ProxySession rsession = new ProxySession(
											packet.session.dstId				, 
											packet.session.dstPort 			, 
											packet.session.srcId 			,
											packet.session.srcPort			,
											packet.session.extraCommand
											);

									rsession.command = ProxySession.COMMAND.REDIRECT;
									rsession.dataLenght = buffer.length;
									// Reusing the request's sequence id lets the requesting side
									// match this reply to its request.
									rsession.sequenceId = packet.session.sequenceId;

									write(rsession,buffer);
								}
							}
					
					} catch (Exception ee) {
					}
				}
			}
		});
	}

}
