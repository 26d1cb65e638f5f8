package com.rentalio.mobile.tools.serialize;

import static org.junit.Assert.assertEquals;

import com.rentalio.mobile.pages.QrCodeInfo;
import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.sip.contact.CodecInfo;
import com.rentalio.sip.contact.Contact;

import org.junit.Test;

public class JsParserTest {

    @Test
    public void sipMessageGoesToJsonAndBack() throws Exception {
        SIPMessage message = new SIPMessage();
        message.setClientId("panel-7");
        message.setCommand("call");
        message.setSequenceId(42);
        message.setTime(1700000000123L);
        CodecInfo codec = new CodecInfo();
        codec.audioSrcPort = 40000;
        message.setCodecInfo(codec);
        Contact door = new Contact(3, "Door", "127.0.0.1", 5070);
        door.setType(Contact.ContactType.values()[1]);
        message.setContact(door);

        String json = new JsParser().serialize(message);
        SIPMessage back = (SIPMessage) new JsParser().deserialize(json, SIPMessage.class);

        assertEquals("panel-7", back.getClientId());
        assertEquals("call", back.getCommand());
        assertEquals(42, back.getSequenceId());
        assertEquals(1700000000123L, back.getTime());
        assertEquals(40000, back.getCodecInfo().audioSrcPort);
        assertEquals(-1, back.getCodecInfo().videoDstPort);
        assertEquals("Door", back.getContact().getName());
        assertEquals(Integer.valueOf(5070), back.getContact().getPort());
        assertEquals(door.getType(), back.getContact().getType());
        assertEquals(json, new JsParser().serialize(back));
    }

    @Test
    public void qrCodeInfoGoesToJsonAndBack() throws Exception {
        QrCodeInfo info = new QrCodeInfo();
        info.setsN("SN-1");
        info.setiIp("127.0.0.1");
        info.setiPrt(8443);
        info.setuN("admin");
        info.setPwd("secret");

        QrCodeInfo back = (QrCodeInfo) new JsParser().deserialize(info.toJson(), QrCodeInfo.class);

        assertEquals("SN-1", back.getsN());
        assertEquals(8443, back.getiPrt());
        assertEquals(null, back.getlIp());
        assertEquals(info.toJson(), back.toJson());
    }
}
