/*
 * Pairs a destination socket with the bytes to write to it; ProxyTcpServer.send queues these.
 */
package com.rentalio.proxyRouter.Server.tcp;

import java.nio.channels.SocketChannel;

class ProxyTCPDataEvent {
    public final SocketChannel dstSocket;
    public final byte[] data;

    public ProxyTCPDataEvent(SocketChannel dstSocket, byte[] data) {
        this.dstSocket = dstSocket;
        this.data = data;
    }
}
