/*
 * Checks the SIP message code by round trips: a factory INVITE is printed, parsed and printed
 * again, and its OK response is parsed for its headers. SDP bodies are read into SipSession codec
 * info, with and without a channel count in the audio rtpmap. SdpParser is also walked one media
 * section at a time.
 */
package com.rentalio.sip.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentalio.sip.address.SipURL;
import com.rentalio.sip.message.Message;
import com.rentalio.sip.sdp.MediaDescriptor;
import com.rentalio.sip.sdp.SdpParser;

import org.junit.Test;

public class SipMessageTest {

    @Test
    public void factoryMessagesParseBackToTheSameHeaders() {
        Message invite = MessageFactory.createCallRequest("4711", "2", "127.0.0.1", "2153", "127.0.0.2", 5061, "v=0\r\n");
        // The body "v=0\r\n" is five bytes, hence Content-Length: 5 before the blank line.
        assertTrue(invite.toString().endsWith("Content-Length: 5\r\n\r\nv=0\r\n"));

        Message parsed = new Message(invite.toString());
        // Printing the parsed message must give back the exact text, so header order and
        // formatting survive parsing.
        assertEquals(invite.toString(), parsed.toString());
        assertTrue(parsed.isInvite());
        assertFalse(parsed.isOk());
        assertEquals("4711", parsed.getCallIdHeader().getCallId());
        assertEquals(1, parsed.getCSeqHeader().getSequenceNumber());
        assertEquals(new SipURL("2", "127.0.0.1", 5061), parsed.getFromHeader().getNameAddress().getAddress());
        assertTrue(parsed.getFromHeader().getNameAddress().equals(invite.getFromHeader().getNameAddress()));
        assertEquals("crvteZFKF04XF", parsed.getFromHeader().getTag());
        assertNull(parsed.getToHeader().getTag());
        assertEquals(invite.getViaHeader().getBranch(), parsed.getViaHeader().getBranch());
        // The Via branch is 20 characters long and is kept unchanged through the parse.
        assertEquals(20, parsed.getViaHeader().getBranch().length());

        // The third argument becomes the CSeq method of the response, and the empty second
        // argument gives an empty body.
        Message ok = new Message(MessageFactory.createOkResponse(parsed, "", "UPDATE").toString());
        assertTrue(ok.isOk());
        assertFalse(ok.isInvite() || ok.isUpdate());
        assertEquals("UPDATE", ok.getCSeqHeader().getMethod());
        // The response's To tag is the tag the request carried in its From header.
        assertEquals("crvteZFKF04XF", ok.getToHeader().getTag());
        assertEquals(new SipURL("2153", "127.0.0.2", 5061), ok.getToHeader().getViaName());
        assertEquals("", ok.getBody());
    }

    @Test
    public void sdpOfferYieldsAudioAndVideoCodecInfo() {
        Message offer = new Message();
        offer.setBody(TCSProvider.LOCAL_SDP.replace("{0}", "127.0.0.1"));
        SipSession session = new SipSession("1", null);
        session.parseSdp(offer);

        SipSession.AudioCodecInfo audio = session.getAudioCodecInfo();
        assertEquals("0 PCMU 8000 1 7078 127.0.0.1", audio.payloadType + " " + audio.codecName + " " + audio.clockRate
                + " " + audio.channel + " " + audio.port + " " + audio.ipAddress);
        SipSession.VideoCodecInfo video = session.getVideoCodecInfo();
        // The H264 line gives payload type 102 and port 5050, with 90000 held in the bitRate
        // field.
        assertEquals("102 H264 90000 5050", video.payloadType + " " + video.codecName + " " + video.bitRate + " " + video.port);

        // RtspClient's walk over a DESCRIBE body: the session-level control is not the track's
        SdpParser parser = new SdpParser("v=0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=control:trackID=1\r\nm=audio 0 RTP/AVP 0\r\n");
        // Lines before the first m= belong to no track, so this descriptor holds only its own
        // control value. Each call moves on to the next m= section, and null marks the end.
        MediaDescriptor track = parser.parseMediaDescriptor();
        assertEquals("video", track.getMedia().getMedia());
        assertEquals("trackID=1", track.getAttribute("control").getAttributeValue());
        assertEquals("audio", parser.parseMediaDescriptor().getMedia().getMedia());
        assertNull(parser.parseMediaDescriptor());
    }

    @Test
    public void sdpOfferWithoutChannelCountYieldsAudioCodecInfo() {
        // "a=rtpmap:0 PCMU/8000", the usual form, has no channel count
        Message offer = new Message();
        offer.setBody(TCSProvider.LOCAL_SDP.replace("{0}", "127.0.0.1").replace("PCMU/8000/1", "PCMU/8000"));
        SipSession session = new SipSession("1", null);
        session.parseSdp(offer);

        SipSession.AudioCodecInfo audio = session.getAudioCodecInfo();
        // With no channel count in the rtpmap, the channel still comes out as 1.
        assertNotNull(audio);
        assertEquals("0 PCMU 8000 1 7078", audio.payloadType + " " + audio.codecName + " " + audio.clockRate
                + " " + audio.channel + " " + audio.port);
    }
}
