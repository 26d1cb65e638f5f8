/*
 * Contract for a UDP worker run on its own thread: handles each datagram and reports statistics
 * text.
 */
package com.rentalio.proxyRouter.Server.udp;

import java.net.SocketAddress;

public abstract interface IProxyUDPWorker extends Runnable {
	public abstract void processData(ProxyUDPServer server, SocketAddress socketChannel, byte[] data, int count);

	public abstract String getStatistic();
}
