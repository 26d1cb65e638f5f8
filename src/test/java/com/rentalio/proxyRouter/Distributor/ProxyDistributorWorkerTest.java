package com.rentalio.proxyRouter.Distributor;

import static org.junit.Assert.assertTrue;

import com.rentalio.proxyRouter.Utils.ProxySession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ProxyDistributorWorkerTest {

    @Test
    public void aClientReportedByAnotherRouterMovesToIt() throws Exception {
        ProxyDistributor distributor = new ProxyDistributor(0);
        new Thread(distributor).start();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", distributor.getSocket().getLocalPort());
        DatagramSocket routerA = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket routerB = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        try {
            send(routerA, address, ProxySession.COMMAND.ADD_SERVER);
            send(routerB, address, ProxySession.COMMAND.ADD_SERVER);
            waitFor(distributor, "127.0.0.2", null);
            ProxyDistributorWorker worker = (ProxyDistributorWorker) distributor.getWorker();

            worker.register("127.0.0.1", "127.0.0.9", "panel", 8080, "", 0, (byte) 0, 0, "tcp", 0);
            worker.register("127.0.0.2", "127.0.0.9", "panel", 8080, "", 0, (byte) 0, 0, "tcp", 0);
            assertTrue(distributor.getProxyRouters().get("127.0.0.2").containsKey("panel:8080"));
            assertTrue(!distributor.getProxyRouters().get("127.0.0.1").containsKey("panel:8080"));

            send(routerA, address, ProxySession.COMMAND.REGISTER);
            assertTrue(waitFor(distributor, "127.0.0.1", "panel:8080"));
            assertTrue(!distributor.getProxyRouters().get("127.0.0.2").containsKey("panel:8080"));
        } finally {
            routerA.close();
            routerB.close();
            distributor.stop();
        }
    }

    private static void send(DatagramSocket socket, InetSocketAddress address, ProxySession.COMMAND command) throws Exception {
        ProxySession session = new ProxySession("panel", 8080, "", 0, (byte) 0);
        session.command = command;
        byte[] data = session.toData();
        socket.send(new DatagramPacket(data, data.length, address));
    }

    private static boolean waitFor(ProxyDistributor distributor, String router, String client) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ProxyDistributorWorker.ProxyRouter proxyRouter = distributor.getProxyRouters().get(router);
            if (proxyRouter != null && (client == null || proxyRouter.containsKey(client))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
