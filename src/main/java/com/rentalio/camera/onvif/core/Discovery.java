/*
 * Finds devices on the local network with multicast probes and hands each responder to registered
 * listeners as a new Device. A single static socket thread is created when the class loads: it
 * joins the multicast group, then loops receiving replies, parsing them and recording devices by
 * host. search sends a probe on that same socket, while research empties the record first.
 * Listeners run on the receive thread, and the device map is guarded by locking on itself.
 */
package com.rentalio.camera.onvif.core;

import com.rentalio.camera.onvif.schema.Response;
import com.rentalio.camera.onvif.schema.request.Discovery.DiscoveryRequest;
import com.rentalio.camera.onvif.schema.response.Discovery.DiscoveryResponse;
import com.rentalio.camera.onvif.schema.response.Profiles.Profile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Discovery {

    /**
     * Built at class load, so the socket is joined and its receive thread started before the first
     * search.
     */
    private static MulticastServerSocket serverSocket = new MulticastServerSocket();
    /**
     * Keyed by host; every access locks this map because the receive thread writes to it.
     */
    private static HashMap<String, Device> deviceList = new HashMap<>();
    /**
     * Copy-on-write lets listeners be added or removed while the receive thread iterates over
     * them.
     */
    private static List<DiscoveryEvents> listener = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws InterruptedException, IOException {
        Discovery.addListener(new DiscoveryEvents() {
            @Override
            public void onReceive(Device device) {
                device.setUserName("admin");
                device.setPassword("admin");

                HashMap<String, Profile> urls = device.getRtspUrls(true);
                for(String key : urls.keySet()){
                    Profile profile = urls.get(key);
                    System.out.println(key);
                }
            }
        });

        Discovery.search();

        Thread.sleep(500000);


    }

    /**
     * Returns a snapshot copy; later discoveries do not appear in it.
     */
    public static HashMap<String, Device> getDeviceList(){
        synchronized (deviceList) {
            return new HashMap<>(deviceList);
        }
    }

    public static void addListener(DiscoveryEvents listener){
        Discovery.listener.add(listener);
    }

    public static void removeListener(DiscoveryEvents listener){
        Discovery.listener.remove(listener);
    }

    public static void search() throws InterruptedException, IOException {
        serverSocket.search();
    }

    /**
     * Clearing first lets hosts already seen be recorded again, as fresh Device objects, from this
     * probe's replies.
     */
    public static void research() throws InterruptedException, IOException {
        synchronized (deviceList) {
            deviceList.clear();
        }
        serverSocket.search();
    }

    public interface DiscoveryEvents{
        void onReceive(Device device);
    }

    static class MulticastServerSocket extends Thread {
        /**
         * The group address can be replaced through the onvif.discovery.address system property.
         */
        final static String WS_DISCOVERY_ADDRESS_IPv4 = System.getProperty("onvif.discovery.address", "239.255.255.250");
        final static String WS_DISCOVERY_ADDRESS_IPv6 = "[" + "FF02" + "::" + "C]";
        final static int WS_DISCOVERY_PORT = 3702;
        final static Random random = new SecureRandom();
        List<Device> result;
        int timeOut;
        boolean isDisposed = false;

        MulticastSocket server = null;

        public MulticastServerSocket() {
            try {
                server = new MulticastSocket(WS_DISCOVERY_PORT);
                InetAddress group = InetAddress.getByName(WS_DISCOVERY_ADDRESS_IPv4);
                server.joinGroup(group);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The thread starts even if setup failed; with a null socket it stops at its first
            // receive.
            this.start();
            try {Thread.sleep(100);} catch (InterruptedException e) {}
        }

        public void search() throws IOException {
            String data = new DiscoveryRequest().toString();
            byte[] sendData = data.getBytes();
            // A null socket means setup failed, and this is reported as an IOException.
            if (server == null) {
                throw new IOException("Discovery socket is not available");
            }

            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(WS_DISCOVERY_ADDRESS_IPv4), WS_DISCOVERY_PORT);
            server.send(sendPacket);
        }

        public void dispose(){
            this.isDisposed = true;
            // Closing the socket makes a blocked receive throw, and the loop then exits on its
            // closed check.
            server.close();
        }

        @Override
        public void run() {
            Thread.currentThread().setName("Discovery");
            DatagramPacket mpack = null;
            // 4 KiB buffer; a longer datagram is cut to this size before parsing.
            byte mbyte[] = new byte[1024 * 4];
            mpack = new DatagramPacket(mbyte, mbyte.length);
            while (!isDisposed) {
                try {
                    server.receive(mpack);
                    byte responseByte[] = mpack.getData();
                    String responseString = new String(responseByte, 0, mpack.getLength());
                    DiscoveryResponse discoveryResponse = (DiscoveryResponse) Response.deserialize(responseString, DiscoveryResponse.class);

                    // Only the first probe match is used: its xAddrs is parsed as a URL for host
                    // and port, and when no port is given, 80 is assumed.
                    if (discoveryResponse != null && discoveryResponse.body.probeMatches.size() > 0) {
                        URL url = new URL(discoveryResponse.body.probeMatches.get(0).xAddrs);

                        Device device = new Device(url.getHost(), url.getPort() == -1 ? 80 : url.getPort());
                        // Listeners hear every reply, before and regardless of whether the host is
                        // already recorded.
                        for (DiscoveryEvents listener : listener){
                            listener.onReceive(device);
                        }
                        synchronized (deviceList) {
                            // The first Device seen for a host is kept; later replies from it are
                            // not stored.
                            if (!deviceList.containsKey(device.getIpAddress())) {
                                deviceList.put(device.getIpAddress(), device);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The loop ends after dispose or failed setup; other errors are printed and
                    // receiving continues.
                    if (server == null || server.isClosed()) {
                        break;
                    }
                    e.printStackTrace();
                }
            }
        }
    }

}
