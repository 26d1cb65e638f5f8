/*
 * Holds one outgoing datagram: the server that sends it, the sender and destination addresses, and
 * the payload; `send` uses only `dstSocket` and `data`.
 */
package com.rentalio.proxyRouter.Server.udp;

import java.net.SocketAddress;

public class ProxyUDPDataEvent {
	public final SocketAddress srcSocket;
	public final SocketAddress dstSocket;
	public final byte[] data;
	public final ProxyUDPServer server;

	public ProxyUDPDataEvent(ProxyUDPServer server, SocketAddress src, SocketAddress dst, byte[] data) {
		super();
		this.srcSocket = src;
		this.server = server;
		this.dstSocket = dst;
		this.data = data;
	}

}
