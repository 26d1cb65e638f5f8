/*
 * Maps a profile's video encoder settings. The Encoding value names the codec, and a
 * codec-specific H264 or MPEG4 block, when present, is read into its own class. Resolution,
 * quality, rate control, multicast, session timeout and use count sit alongside these.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "VideoEncoderConfiguration", strict = false)
public class VideoEncoderConfiguration {
    /**
     * Converted by enum constant name, so the text must be exactly JPEG, MPEG4 or H264. Any other
     * text cannot be converted and fails the read.
     */
    @Element(name = "Encoding", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Encoding encoding;

    @Element(name = "H264", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public H264 h264;

    @Element(name = "MPEG4", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public MPEG4 mPEG4;

    @Element(name = "Multicast", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Multicast multicast;

    @Element(name = "Name", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String name;

    /**
     * Quality is a Float, so a fractional value such as 4.5 keeps its fraction.
     */
    @Element(name = "Quality", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Float quality;

    @Element(name = "RateControl", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public RateControl rateControl;

    @Element(name = "Resolution", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Resolution resolution;

    /**
     * Unlike the other children, SessionTimeout is required, so a configuration without it fails
     * the whole read.
     */
    @Element(name = "SessionTimeout")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String sessionTimeout;

    @Attribute(name = "token", required = false)
    public String token;

    @Element(name = "UseCount", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer useCount;

    public enum Encoding { JPEG, MPEG4, H264 }
}
