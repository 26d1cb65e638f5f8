/*
 * Binds a UDP server to the given port and hands incoming packets to a ProxyDistributorWorker. The
 * public lookups of clients by source or destination id, and of proxy routers, are passed to that
 * worker.
 */
package com.rentalio.proxyRouter.Distributor;

import com.rentalio.proxyRouter.Server.udp.ProxyUDPServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;

public class ProxyDistributor extends ProxyUDPServer {

    /**
     * The worker is created before the socket is bound, and a failed bind throws IOException from
     * this constructor.
     */
    public ProxyDistributor(int port) throws IOException {
        worker = new ProxyDistributorWorker(this);
        socket = new DatagramSocket(port);
    }

    /**
     *
     * @param id find Source id
     */
    public ProxyDistributorWorker.Client searchSourceId(String id){
        return ((ProxyDistributorWorker)this.worker).search(id);
    }

    /**
     *
     * @param id find Destination id
     */
    public List<ProxyDistributorWorker.Client> searchDestination(String id){
        return ((ProxyDistributorWorker)this.worker).searchDestination(id);
    }

    public ProxyDistributorWorker.ServerList getProxyRouters(){
        return ((ProxyDistributorWorker)this.worker).getProxyRouters();
    }
}
