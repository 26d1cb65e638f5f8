package com.rentalio.proxyRouter.Server.tcp;

import java.nio.channels.SocketChannel;

/**
 * A change to a socket's selection key, applied by the selector thread; type 2 sets its interest ops.
 */
public class ProxySocketChangeRequest {
    public SocketChannel socket;
    public int type;
    public int ops;

    public ProxySocketChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
