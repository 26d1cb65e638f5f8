/*
 * Maps a profile's audio encoder settings: encoding name, bitrate, sample rate, multicast target,
 * session timeout, use count and the token attribute.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AudioEncoderConfiguration")
public class AudioEncoderConfiguration {
    /**
     * Numeric fields are boxed Integers, so an absent element reads as null. Text that is not a
     * whole number in int range, such as 3000000000, cannot be converted and fails the read.
     */
    @Element(name = "Bitrate", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer bitrate;

    @Element(name = "Encoding", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String encoding;

    @Element(name = "Multicast", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Multicast multicast;

    @Element(name = "Name", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String name;

    @Element(name = "SampleRate", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer sampleRate;

    /**
     * SessionTimeout is kept as raw text, so a duration such as PT60S is not parsed here.
     */
    @Element(name = "SessionTimeout", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String sessionTimeout;

    @Attribute(name = "token", required = false)
    public String token;

    @Element(name = "UseCount", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer useCount;
}
