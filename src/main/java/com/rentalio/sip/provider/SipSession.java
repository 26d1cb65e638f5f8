/*
 * Holds the state of one call: direction, id, status, timestamps, a caller-owned tag and the media
 * codecs offered in SDP. An incoming session takes the id it is given, which SipProvider passes as
 * the Call-ID. An outgoing session generates its own id. Status and update time change only
 * through their setters. parseSdp reads a message body as SDP, keeps the first parseable codec of
 * the video section and of the audio section, and records the media port and origin address on
 * each.
 */
package com.rentalio.sip.provider;

import com.rentalio.sip.message.Message;
import com.rentalio.sip.sdp.AttributeField;
import com.rentalio.sip.sdp.MediaDescriptor;
import com.rentalio.sip.sdp.Random;
import com.rentalio.sip.sdp.SessionDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSession
{
    /**
     * Starts as CLOSED, and this class changes it only in updateStatus.
     */
    public enum STATUS
    {
        CLOSED,
        RINGING,
        ACCEPT,
        REJECT,
        DONE,
        CALLING
    }
    /**
     * Fixed by the constructor used. SipProvider treats a repeat INVITE as a re-INVITE only for
     * OUT_GOING.
     */
    public enum SessionType
    {
        IN_COMMING,
        OUT_GOING
    }
    /**
     * One callback per kind of SIP message. SipProvider implements it and its onReceive chooses
     * which one runs.
     */
    public interface OnEventListener
    {
        public void onAck(SipSession session, Message msg);
        public void onBusy(SipSession session, Message msg);
        public void onBye(SipSession session, Message msg);
        public void onCancel(SipSession session, Message msg);
        public void onDialog(SipSession session, Message msg);
        public void onInvite(SipSession session, Message msg);
        public void onNotExist(SipSession session, Message msg);
        public void onOk(SipSession session, Message msg);
        public void onOption(SipSession session, Message msg);
        public void onReInvite(SipSession session, Message msg);
        public void onRegister(SipSession session, Message msg);
        public void onRinging(SipSession session, Message msg);
        public void onTrying(SipSession session, Message msg);
        public void onUpdate(SipSession session, Message msg);
    }
    /**
     * Inner, not static, so it needs an enclosing SipSession. The line sets the codec fields, and
     * parseSdp fills port and ipAddress afterwards.
     */
    public class AudioCodecInfo
    {
        public int payloadType;
        public String codecName;
        public int clockRate;
        public int channel;
        public int port;
        public String ipAddress;

        /**
         * A line that does not match throws a plain Exception. The list builders below catch it
         * and skip that attribute.
         */
        protected AudioCodecInfo(String line) throws Exception
        {
            if (parse(line) == false)
            {
                throw new Exception("Not Valid");
            }
        }

        private boolean parse(String line)
        {
            if (line == null) return false;
            // Needs "payload name/rate" with an optional "/channels". For example, "0 NAME/8000/1"
            // gives payloadType 0, clockRate 8000 and channel 1. A line without a channel part
            // gets channel 1. A non-numeric rate or channel throws NumberFormatException out of
            // the constructor.
            Pattern pattern = Pattern.compile("(\\d+)\\s+(.+?)\\/([^/]+)(?:\\/(.+))?");
            Matcher m = pattern.matcher(line);
            if (m.matches())
            {
                payloadType = Integer.parseInt(m.group(1));
                codecName = m.group(2);
                clockRate = Integer.parseInt(m.group(3));
                channel = m.group(4) != null ? Integer.parseInt(m.group(4)) : 1;

                return true;
            }
            return false;
        }
    }

    /**
     * Works like AudioCodecInfo but has no channel part, and stores the number after the slash as
     * bitRate.
     */
    public class VideoCodecInfo
    {
        public int payloadType;
        public String codecName;
        public int bitRate;
        public int port;
        public String ipAddress;

        protected VideoCodecInfo(String line) throws Exception
        {
            if (parse(line) == false)
            {
                throw new Exception("Not Valid");
            }
        }

        private boolean parse(String line)
        {
            if (line == null) return false;
            // The whole line must match, and the greedy name makes the last "/digits" the bitRate.
            // So "96 X/90000" gives payload 96, name X and bitRate 90000, while "97 X/90000/1"
            // gives name "X/90000" and bitRate 1. A digit run too long for an int throws
            // NumberFormatException out of the constructor.
            Pattern pattern = Pattern.compile("(\\d+)\\s+(.+)\\/(\\d+)");
            Matcher m = pattern.matcher(line);
            if (m.matches())
            {
                payloadType = Integer.parseInt(m.group(1));
                codecName = m.group(2);
                bitRate = Integer.parseInt(m.group(3));

                return true;
            }
            return false;
        }
    }

    STATUS currentStatus = STATUS.CLOSED;
    OnEventListener eventListener;
    /**
     * Both times start at construction. updateTime changes only through setUpdateTime.
     */
    Date createTime = new Date();
    Date updateTime = new Date();
    SessionType type;
    String sessionId;
    /**
     * Opaque slot for the caller. This class never reads it.
     */
    Object tag;

    VideoCodecInfo videoCodecInfo;
    AudioCodecInfo audioCodecInfo;

    /**
     * Outgoing calls get their id from Random.nextNumString(20) rather than from a received
     * Call-ID.
     */
    public SipSession(OnEventListener eventListener)
    {
        this.type = SessionType.OUT_GOING;
        this.eventListener = eventListener;
        this.sessionId = Random.nextNumString(20);
    }

    /**
     * SipProvider passes the Call-ID here, so getSessionId matches the sessionList key.
     */
    public SipSession(String sessionId, OnEventListener eventListener)
    {
        this.sessionId = sessionId;
        this.type = SessionType.IN_COMMING;
        this.eventListener = eventListener;
    }

    public void updateStatus(STATUS value)
    {
        this.currentStatus = value;
    }

    public STATUS getStatus()
    {
        return this.currentStatus;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object value) {
        this.tag = value;
    }

    public Date getUpdateTime()
    {
        return updateTime;
    }

    public void setUpdateTime(Date date)
    {
        this.updateTime = date;
    }
    public String getSessionId() {
        return sessionId;
    }
    public Date getCreateTime()
    {
        return this.createTime;
    }
    public SessionType getType()
    {
        return type;
    }

    public AudioCodecInfo getAudioCodecInfo()
    {
        return audioCodecInfo;
    }

    public VideoCodecInfo getVideoCodecInfo()
    {
        return videoCodecInfo;
    }
    /**
     * Codec info is replaced only when a media section yields at least one codec. Otherwise any
     * earlier value stays.
     */
    public void parseSdp(Message msg)
    {
        try
        {
            SessionDescriptor sdp = new SessionDescriptor(msg.getBody());

            MediaDescriptor videoSdp = sdp.getMediaDescriptor("video");
            MediaDescriptor audioSdp = sdp.getMediaDescriptor("audio");

            if (videoSdp != null)
            {
                List<VideoCodecInfo> codecs = getVideoCodecList(videoSdp);
                // Takes the first attribute that parsed, in the order getAttributes returns them.
                if (codecs.size() > 0)
                {
                    // Payload type 26 is rewritten to 96 before the codec is stored, and no other
                    // value is changed.
                    if (codecs.get(0).payloadType == 26)
                        codecs.get(0).payloadType = 96;
                    videoCodecInfo = codecs.get(0);
                    // The address comes from the SDP origin, not from the media section, so video
                    // and audio get the same value.
                    videoCodecInfo.ipAddress = sdp.getOrigin().getAddress();
                }
            }

            if (audioSdp != null)
            {
                List<AudioCodecInfo> codecs = getAudioCodecList(audioSdp);
                if (codecs.size() > 0)
                {
                    audioCodecInfo = codecs.get(0);
                    audioCodecInfo.ipAddress = sdp.getOrigin().getAddress();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Tries every attribute of the media section. Values that are null or fail the pattern throw
     * and are skipped, and each codec that parses gets the port from the media line.
     */
    private List<AudioCodecInfo> getAudioCodecList(MediaDescriptor media)
    {
        int port = media.getMedia().getPort();
        Vector<AttributeField> attrs = media.getAttributes();

        List<AudioCodecInfo> codecs = new ArrayList<AudioCodecInfo>();
        for(AttributeField a : attrs)
        {
            try
            {
                AudioCodecInfo co = new AudioCodecInfo(a.getAttributeValue());
                co.port = port;

                codecs.add(co);
            }
            catch (Exception e)
            {

            }
        }

        return codecs;
    }

    /**
     * Returns an empty list when no attribute parses, which parseSdp checks before storing.
     */
    private List<VideoCodecInfo> getVideoCodecList(MediaDescriptor media)
    {
        int port = media.getMedia().getPort();
        Vector<AttributeField> attrs = media.getAttributes();

        List<VideoCodecInfo> codecs = new ArrayList<VideoCodecInfo>();
        for(AttributeField a : attrs)
        {
            try
            {
                VideoCodecInfo co = new VideoCodecInfo(a.getAttributeValue());
                co.port = port;

                codecs.add(co);
            }
            catch (Exception e)
            {

            }
        }

        return codecs;
    }
}
