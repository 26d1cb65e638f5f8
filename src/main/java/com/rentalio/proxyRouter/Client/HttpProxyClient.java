/*
 * Listens on a local TCP port and hands each accepted connection to onAccept, which subclasses
 * override; the base onAccept and onReceive do nothing. bind opens the server socket and starts
 * ListenThread, and close shuts the parent client first and then the listener. The isBinded flag
 * is shared between the caller's thread and the listener, and clearing it while closing the
 * sockets is what ends the accept loop.
 */
package com.rentalio.proxyRouter.Client;

import com.rentalio.proxyRouter.Utils.ProxySession;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpProxyClient extends TCPProxyClient {
    volatile boolean isBinded;
    ServerSocket serverSocket;
    ListenThread thread = null;
    public HttpProxyClient(String ipAddress, int port, String dstId, int dstPort, boolean autoReconnect, int autoReconnectInterval) {
        super(ipAddress, port, dstId, dstPort);
    }
    public boolean isBinded() {
        return isBinded;
    }


    /**
     * Calling it again while bound does nothing; after starting the listener it pauses 200 ms
     * before returning.
     */
    protected void bind(int port) throws IOException {
        if (isBinded) return;
        bindPort = port;
        serverSocket = new ServerSocket(bindPort);
        isBinded = true;
        thread = new ListenThread();
        thread.start();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        if (thread!=null) {
            thread.close();
            thread = null;
        }
    }


    protected void onAccept(Socket socket) {

    }


    @Override
    protected void onReceive(ProxySession tcpSession, byte[] data, int offset, int length) {

    }


    int bindPort = 9090;
    Socket activeClientSocket = null;
    /**
     * onAccept runs on this thread, so the next connection is accepted only after the previous
     * handler returns.
     */
    class ListenThread extends Thread {
        @Override
        public void run() {
            try {
                if (serverSocket == null) serverSocket = new ServerSocket(bindPort);
                while (isBinded) {
                    try {
                        // Errors from a single accept or handler are swallowed and the loop
                        // continues. Closing the server socket makes accept throw, and since
                        // isBinded is already false the loop then exits.
                        activeClientSocket = serverSocket.accept();
                        // Each accepted socket gets a 1 MiB send buffer and a 10 KiB receive
                        // buffer.
                        activeClientSocket.setSendBufferSize(1024 * 1024);
                        activeClientSocket.setReceiveBufferSize(1024 * 10);
                        onAccept(activeClientSocket);

                    } catch (Exception e) {
                        // not accept leave this error
                    }
                }
            } catch (IOException e) {
                try {
                    if (serverSocket != null) serverSocket.close();
                } catch (Exception e2) {
                    // probably serverSocket is not open
                }
                isBinded = false;
            }
        }


        /**
         * Does nothing when not bound. Closing the sockets unblocks a thread waiting in accept or
         * reading from a client, and join waits until run returns.
         */
        public void close() {
            if (isBinded) {
                isBinded = false;
                try {
                    if (activeClientSocket!=null) activeClientSocket.close();
                } catch (Exception e1) {

                }
                try {
                    serverSocket.close();
                } catch (Exception e) {

                }
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
