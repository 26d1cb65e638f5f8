/*
 * TCP proxy client that carries JSON call-signalling messages and relays call audio over UDP.
 * Incoming frames are parsed into SIPMessage in onReceive (or handed in through voipReceive) and
 * dispatched by command in voipCall. An "incomming" is answered with a "sync" whose sequence id is
 * remembered, and a matching "ack" opens the call page. An "accepted" starts an AudioThread, and
 * "closed" or a disconnect tears the relay and the shared SIP client down. sendAccept, sendReject
 * and sendOpenDoor each send a frame on a new thread with a fresh id from one synchronized
 * counter. UI work is posted to the main looper, and the wifi lock taken in voipReceive is
 * released on failure or close.
 */
package com.rentalio.mobile.tools.Proxy;

import android.os.Handler;
import android.util.Log;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.mobile.ProxyService;
import com.rentalio.mobile.VoipActivity;
import com.rentalio.mobile.tools.serialize.JsParser;
import com.rentalio.proxyRouter.Client.TCPProxyClient;
import com.rentalio.proxyRouter.Server.udp.ProxyUdpClient;
import com.rentalio.proxyRouter.Utils.ParameterRunnable;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.service.OSSettings;
import com.utils.log.IOLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.simple.parser.ParseException;

public class SIPProxyClient extends TCPProxyClient {


    /**
     * Counter shared by all outgoing frames, advanced only through nextSequenceId; voipCall
     * compares it with the id echoed in "accepted".
     */
    long sequenceId = 0;
    public SIPProxyClient(String srcId, int srcPort, String dstId, int dstPort, int audioPort) {
        super(srcId, srcPort, dstId, dstPort);
    }

    public long getSequenceId(){
        return this.sequenceId;
    }

    /**
     * Synchronized because the send methods call it from their own new threads; pre-increment
     * makes the first id 1.
     */
    private synchronized long nextSequenceId(){
        return ++sequenceId;
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters; byte -1
     * formats as ff.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * MD5 of device UUID plus package name, hex upper-cased, so the same inputs always give the
     * same 32-character id; voipReceive uses it as the SIP client's source id.
     */
    public static String getUniqueId() throws NoSuchAlgorithmException {
        String myId = OSSettings.getInstance().getDeviceUUID(MaestroApp.getInstance()) + MaestroApp.getInstance().getPackageName();
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(myId.getBytes());
        return byteArrayToHex(hash).toUpperCase();
    }

    /**
     * Runs on a new thread because it sleeps while polling; paths that do not reach voipCall
     * release the wifi lock taken here.
     */
    public void voipReceive(final ProxySession proxySession, final SIPMessage message) {

        // The session and message are passed through ParameterRunnable and read back by index in
        // the same order.
        new Thread(new ParameterRunnable<Object[]>(new Object[]{proxySession, message}){
            @Override
            public void run() {
                try {
                    final ProxySession proxySession = (ProxySession)getArg()[0];
                    SIPMessage message = (SIPMessage)getArg()[1];
                    ProxyService.getInstance().holdWifiLock();
                    // Closing first drops any previous connection before the ids change and
                    // prepair reconnects.
                    ProxyService.getInstance().getSipClient().close();
                    ProxyService.getInstance().getSipClient().setSourceId(getUniqueId());
                    ProxyService.getInstance().getSipClient().setDestinationId(message.getClientId());
                    ProxyService.getInstance().getSipClient().prepair();
                    long t = System.currentTimeMillis();
                    // wait up to 10 seconds for the proxy registration
                    while (!ProxyService.getInstance().getSipClient().isRegistered() && (t+10000 > System.currentTimeMillis())) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Tests connection rather than registration, so a connected but not yet
                    // registered client still goes on to voipCall.
                    if(ProxyService.getInstance().getSipClient().isConnected() ){
                        Log.d("RENTALIO_VOIP", "Connected");
                        voipCall(proxySession, message);
                    }else{
                        Log.d("RENTALIO_VOIP", "Not Connected");
                        ProxyService.getInstance().releaseWifiLock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ProxyService.getInstance().releaseWifiLock();
                }
            }
        }).start();
    }

    /**
     * Id issued by sendSync for the last "incomming"; an "ack" counts only when its session
     * carries this same id.
     */
    long incommingSequenceId;

    @Override
    protected void onDisconnected() {
        try {
            new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    try {
                        // A failure closing the page is ignored so the wifi lock is still
                        // released.
                        VoipActivity.closeCallPage(false);
                    } catch (Exception e) {
                    }
                    ProxyService.getInstance().releaseWifiLock();
                }
            });
            if (audioThread != null){
                audioThread.close();
                audioThread = null;
            }
            ProxyService.getInstance().getSipClient().close();
        } catch (Exception e) {}
    }

    /**
     * Dispatches on the command string; a null command throws NullPointerException, which lands in
     * the caller's catch block.
     */
    private void voipCall(ProxySession proxySession, SIPMessage buffer){
        Log.d("VOIP", "voipCall :" + buffer.command);
        // First step of the handshake: reply with "sync" and remember the issued id.
        if(buffer.command.equals("incomming")){
            sendSync(buffer);
        }else
        if(buffer.command.equals("ack")){
            // Example: sync sent with id 5; an ack on a session with sequenceId 5 whose message
            // time plus 10000 ms is still ahead opens the page, anything else releases the lock.
            if(incommingSequenceId == proxySession.sequenceId && buffer.getTime() + 10000 > System.currentTimeMillis()){
                Log.d("VOIP", "voipCall :valid");
                new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        VoipActivity.openCallPage(buffer);
                    }
                });
            }else{
                ProxyService.getInstance().releaseWifiLock();
            }
        }else
        if(buffer.command.toString().equals("closed")){
            new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    VoipActivity.closeCallPage(false);
                    ProxyService.getInstance().releaseWifiLock();
                }
            });

            // Audio is closed right away on this thread, while the page close waits for the posted
            // runnable.
            if (audioThread != null){
                audioThread.close();
                audioThread = null;
            }
            ProxyService.getInstance().getSipClient().close();
        } else if(buffer.command.toString().equals("accepted")){


            // The counter must still equal the id sent in sendAccept; if any other frame was sent
            // since, the counter has moved on and the accept is treated as stale.
            if(buffer.clientId != null && buffer.clientId.equals(srcId) && buffer.sequenceId == sequenceId) {
                if (audioThread != null)
                    audioThread.close();
                // Ports are swapped: the codec's destination port becomes the local source port
                // and its source port the target, and the remote id is the session's srcId.
                audioThread = new AudioThread(srcId, buffer.codecInfo.audioDstPort, proxySession.srcId, buffer.codecInfo.audioSrcPort);
                // Codec info reaches the activity before the relay thread starts.
                VoipActivity.getInstance().setCodecInfo(buffer.getCodecInfo());
                audioThread.start();
                new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        VoipActivity.acceptedCallPage();
                    }
                });
            }else{
                new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        VoipActivity.closeCallPage(false);
                        ProxyService.getInstance().releaseWifiLock();
                    }
                });
            }
        }
    }

    @Override
    protected void onReceive(ProxySession proxySession, byte[] buffer, int position, int length) {
        // Empty frames are dropped before parsing.
        if(length == 0){
            return;
        }
        try {
            // Decodes with the platform default charset, while the send paths encode UTF-8.
            String jsonString = new String(buffer,position,length);
            voipCall(proxySession, (SIPMessage)new JsParser().deserialize(jsonString, SIPMessage.class));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e){
            IOLog.logE(e);
        }
    }
    /**
     * Send time of the last sync, also written into that message's time field.
     */
    long incommingTime = 0;
    private void sendSync(SIPMessage message){
        // Every outgoing frame uses a new REDIRECT session with a fresh sequence id, and
        // dataLenght is set to the UTF-8 byte count of the payload.
        ProxySession proxySession = new ProxySession(srcId,srcPort,dstId,dstPort, (byte) 1);
        proxySession.command = ProxySession.COMMAND.REDIRECT;
        incommingSequenceId = nextSequenceId();
        proxySession.sequenceId=  incommingSequenceId;
        JsParser parser = new JsParser();
        try {
            incommingTime = System.currentTimeMillis();
            message.setTime(incommingTime);
            // Reuses the incoming message: the contact is cleared and the client id becomes this
            // client's id, so codec info and the original sequence id go back unchanged.
            message.setContact(null);
            message.setClientId(srcId);
            message.setCommand("sync");
            byte[]data = parser.serialize(message).getBytes("utf-8");
            proxySession.dataLenght = data.length;
            write(proxySession, data);
        } catch (Exception e) {
            IOLog.logE(e);
            ProxyService.getInstance().releaseWifiLock();
        }
    }

    /**
     * Sends the caller's message with this client's id and a fresh id, which voipCall later
     * expects echoed in "accepted"; on failure the page closes and the lock is released.
     */
    public void sendAccept(SIPMessage message) {
        final SIPMessage acceptMessage = message;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProxySession proxySession = new ProxySession(srcId,srcPort,dstId,dstPort, (byte) 1);
                proxySession.command = ProxySession.COMMAND.REDIRECT;
                proxySession.sequenceId=  nextSequenceId();
                JsParser parser = new JsParser();
                try {
                    // Writes into the caller's message, so the caller sees the new id and client
                    // id.
                    acceptMessage.sequenceId = proxySession.sequenceId;
                    acceptMessage.clientId = srcId;
                    byte[]data = parser.serialize(acceptMessage).getBytes("utf-8");
                    proxySession.dataLenght = data.length;
                    write(proxySession, data);
                } catch (Exception e) {
                    IOLog.logE(e);
                    new Handler(MaestroApp.getInstance().getMainLooper()).post(new Runnable(){
                        @Override
                        public void run() {
                            VoipActivity.closeCallPage(false);
                            ProxyService.getInstance().releaseWifiLock();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ignores null; builds a separate "reject" frame echoing the given message's id and sends it
     * on a new thread, while audio is closed at once without waiting; send failures are swallowed.
     */
    public void sendReject(SIPMessage message) {
        final SIPMessage acceptMessage = message;
        if(acceptMessage == null)return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProxySession proxySession = new ProxySession(srcId,srcPort,dstId,dstPort, (byte) 1);
                proxySession.command = ProxySession.COMMAND.REDIRECT;
                proxySession.sequenceId=  nextSequenceId();
                JsParser parser = new JsParser();
                SIPMessage rejectCommand = new SIPMessage();
                rejectCommand.setCommand("reject");
                rejectCommand.sequenceId = acceptMessage.getSequenceId();
                rejectCommand.clientId = srcId;
                acceptMessage.sequenceId = sequenceId;
                try {
                    byte[]data = parser.serialize(rejectCommand).getBytes("utf-8");
                    proxySession.dataLenght = data.length;
                    write(proxySession, data);
                } catch (Exception e) {
                }
            }
        }).start();
        if (audioThread != null){
            audioThread.close();
            audioThread = null;
        }
    }



    /**
     * Current audio relay, or null; replaced on each valid "accepted" and closed on "closed",
     * disconnect or reject.
     */
    AudioThread audioThread = null;

    /**
     * Bridges audio in two directions: frames read from the UDP proxy client go to a local socket,
     * and datagrams received on that socket are written to the proxy; isOpened stops both loops.
     */
    class AudioThread extends Thread{
        ProxyUdpClient proxyUdpClient;
        volatile boolean isOpened = false;
        String dstId;
        String srcId;
        int dstPort;
        int srcPort;
        volatile DatagramSocket socket = null;
        public AudioThread(String srcId,int srcPort, String dstId,int dstPort ) {
            this.dstId = dstId;
            this.dstPort = dstPort;
            this.srcPort = srcPort;
            this.srcId = srcId;
        }

        /**
         * The flag is set before the thread starts so the loops in run, and a close that follows
         * right after start, see it as open.
         */
        @Override
        public synchronized void start() {
            isOpened = true;
            super.start();
        }

        @Override
        public void run() {
            try {
                proxyUdpClient = new ProxyUdpClient(srcId, srcPort, dstId, dstPort);
                // Connects to getServerIp on fixed port 9095 and sends REGISTER before the local
                // socket is bound.
                proxyUdpClient.prepair(-1, getServerIp(), 9095);
                proxyUdpClient.write(ProxySession.COMMAND.REGISTER, null,0,0);
                socket = new DatagramSocket(7079);
                // If close ran during setup, the just-bound socket is released and no relay
                // starts.
                if (!isOpened) {
                    socket.close();
                    return;
                }
                byte[] buffer = new byte[2048];
                // relay audio from the proxy to the local audio port
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isOpened){
                            try {
                                proxyUdpClient.read(new ProxyUdpClient.ReceiveHandler() {
                                    @Override
                                    public boolean onReceive(byte[] data, int position, int len) {
                                        try {
                                            DatagramPacket packet = new DatagramPacket(data, position + ProxySession.getSize(), len - ProxySession.getSize(), new InetSocketAddress("127.0.0.1", 7078));
                                            socket.send(packet);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        return false;
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }).start();
                DatagramPacket packet = new DatagramPacket(buffer,0,buffer.length);

                // relay local audio to the proxy
                while (isOpened) {
                    // Blocks until a local datagram arrives, then forwards its received length as
                    // a REDIRECT frame.
                    socket.receive(packet);
                    proxyUdpClient.write(ProxySession.COMMAND.REDIRECT, buffer,0,packet.getLength());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears the flag, then closes the socket and sends UNREGISTER on a helper thread so the
         * blocking receive ends, and joins until run returns; a second call does nothing.
         */
        public void close(){
            if(isOpened){
                isOpened = false;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }

                        try {
                            proxyUdpClient.write(ProxySession.COMMAND.UNREGISTER, null, 0,0);
                            proxyUdpClient.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void prepair() {
        super.prepair();
    }

    /**
     * voipReceive calls this between close and prepair so the new id takes effect on reconnect.
     */
    public void setSourceId(String id) {
        this.srcId = id;
    }

    public void setDestinationId(String id) {
        this.dstId = id;
    }


    /**
     * Same pattern as sendReject with command "openDoor", but leaves the audio running and does
     * not change the given message.
     */
    public void sendOpenDoor(SIPMessage message) {
        final SIPMessage acceptMessage = message;
        if(acceptMessage == null)return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProxySession proxySession = new ProxySession(srcId,srcPort,dstId,dstPort, (byte) 1);
                proxySession.command = ProxySession.COMMAND.REDIRECT;
                proxySession.sequenceId=  nextSequenceId();
                JsParser parser = new JsParser();
                SIPMessage rejectCommand = new SIPMessage();
                rejectCommand.setCommand("openDoor");
                rejectCommand.sequenceId = acceptMessage.getSequenceId();
                rejectCommand.clientId = srcId;
                try {
                    byte[]data = parser.serialize(rejectCommand).getBytes("utf-8");
                    proxySession.dataLenght = data.length;
                    write(proxySession, data);
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
