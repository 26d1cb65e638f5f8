/*
 * Plain data holder marked @JsObject that JsParser turns to and from the JSON payload of the proxy
 * client's call messages. It carries a command string, the sender's client id, a sequence id, a
 * timestamp, a contact and codec info.
 */
package com.rentalio.mobile.tools.Proxy;

import com.rentalio.json.JsObject;
import com.rentalio.sip.contact.CodecInfo;
import com.rentalio.sip.contact.Contact;

@JsObject
public class SIPMessage {
    public void setCodecInfo(CodecInfo codecInfo) {
        this.codecInfo = codecInfo;
    }

    public CodecInfo getCodecInfo() {
        return codecInfo;
    }

    CodecInfo codecInfo;
    /**
     * Set from System.currentTimeMillis by the sync sender; an "ack" is accepted only while this
     * value plus 10000 ms is still in the future.
     */
    long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Null until set; an "accepted" message must carry the receiving client's own source id here.
     */
    String clientId = null;

    long sequenceId;

    Contact contact = null;

    String command = null;

}
