/*
 * Stand-in for the home panel's side of a door call through the proxy router, a part of the
 * panel's host program, which this machine lacks. With the project's own proxy clients it
 * registers at the router as the panel's serial on the SIP port, makes the push message of the
 * door's call ("incomming"), answers the phone's "sync" with "ack" and its "accept" with
 * "accepted", hangs up with "closed", and sends and receives the call's audio datagrams through
 * the relay (UDP 9095). What the phone sends is kept in the order it came.
 */
package com.rentalio.panel;

import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.mobile.tools.serialize.JsParser;
import com.rentalio.proxyRouter.Client.TCPProxyClient;
import com.rentalio.proxyRouter.Server.udp.ProxyUdpClient;
import com.rentalio.proxyRouter.Utils.ProxySession;
import com.rentalio.sip.contact.CodecInfo;
import com.rentalio.sip.contact.Contact;
import com.utils.log.IOLog;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONObject;

public class PanelCall extends TCPProxyClient {
    public static final int SIP_PORT = 5060;
    /** The ports the call's audio has at the relay: the panel's and the phone's. */
    static final int PANEL_AUDIO_PORT = 7078;
    static final int PHONE_AUDIO_PORT = 7079;

    /** The commands the phone sent. */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
    /** The audio datagrams' payloads that came from the phone. */
    public final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<byte[]>();
    final Contact door;
    String phoneId;
    int phonePort;
    long sequenceId;
    volatile ProxyUdpClient audioClient;

    public PanelCall(String serial, Contact door) {
        super(serial, SIP_PORT, "", 0);
        this.door = door;
    }

    /** The data ("msg") of the push message that tells the phone of the door's call. */
    public String incomingCall() throws Exception {
        SIPMessage message = new SIPMessage();
        message.setCommand("incomming");
        message.setClientId(srcId);
        message.setSequenceId(++sequenceId);
        message.setTime(System.currentTimeMillis());
        message.setContact(door);
        JSONObject msg = new JSONObject();
        msg.put("messageType", "voip");
        msg.put("message", new JsParser().serialize(message));
        return msg.toJSONString();
    }

    @Override
    protected void onReceive(ProxySession session, byte[] data, int offset, int length) {
        if (session.command != ProxySession.COMMAND.REDIRECT || length == 0)
            return;
        try {
            SIPMessage message = (SIPMessage) new JsParser().deserialize(new String(data, offset, length, "utf-8"), SIPMessage.class);
            phoneId = session.srcId;
            phonePort = session.srcPort;
            commands.add(message.getCommand());
            if ("sync".equals(message.getCommand())) {
                message.setCommand("ack");
                message.setContact(door);
                send(message, session.sequenceId);
            } else if ("accept".equals(message.getCommand())) {
                CodecInfo codec = new CodecInfo();
                codec.audioSrcCodec = codec.audioDstCodec = 0;
                codec.audioSrcPayload = codec.audioDstPayload = 0;
                codec.audioSrcSampleRate = codec.audioDstSampleRate = 8000;
                codec.audioSrcChannel = codec.audioDstChannel = 1;
                codec.audioSrcPort = PANEL_AUDIO_PORT;
                codec.audioDstPort = PHONE_AUDIO_PORT;
                message.setCommand("accepted");
                message.setCodecInfo(codec);
                openAudio();
                send(message, session.sequenceId);
            } else if ("reject".equals(message.getCommand())) {
                closeAudio();
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }
    }

    /** Hangs up: "closed" to the phone, and the call's audio ends. */
    public void hangUp() throws Exception {
        SIPMessage message = new SIPMessage();
        message.setCommand("closed");
        message.setClientId(srcId);
        send(message, ++sequenceId);
        closeAudio();
    }

    /** One audio datagram to the phone through the relay. */
    public void sendAudio(byte[] data) throws IOException {
        audioClient.write(ProxySession.COMMAND.REDIRECT, data, 0, data.length);
    }

    void send(SIPMessage message, long sequenceId) throws Exception {
        ProxySession session = new ProxySession(srcId, srcPort, phoneId, phonePort, (byte) 1);
        session.command = ProxySession.COMMAND.REDIRECT;
        session.sequenceId = sequenceId;
        byte[] data = new JsParser().serialize(message).getBytes("utf-8");
        session.dataLenght = data.length;
        write(session, data);
    }

    synchronized void openAudio() throws IOException {
        closeAudio();
        final ProxyUdpClient client = new ProxyUdpClient(srcId, PANEL_AUDIO_PORT, phoneId, PHONE_AUDIO_PORT);
        client.prepair(-1, getServerIp(), 9095);
        client.write(ProxySession.COMMAND.REGISTER, null, 0, 0);
        audioClient = client;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (audioClient == client) {
                        ProxyUdpClient.Packet packet = client.read(null);
                        if (packet != null && packet.session.command == ProxySession.COMMAND.REDIRECT)
                            audio.add(packet.toArray());
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
    }

    synchronized void closeAudio() throws IOException {
        if (audioClient != null) {
            audioClient.write(ProxySession.COMMAND.UNREGISTER, null, 0, 0);
            audioClient.close();
            audioClient = null;
        }
    }
}
