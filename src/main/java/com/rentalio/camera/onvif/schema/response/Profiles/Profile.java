/*
 * Maps one media profile, the unit a get-profiles reply lists. It has a name and a token plus
 * optional audio and video source and encoder configurations, each read into its own class. A
 * profile without one of those configurations leaves that field null, so a caller must check
 * before following a path such as videoEncoderConfiguration.resolution.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Profiles", strict = false)
public class Profile {
    @Element(name = "AudioEncoderConfiguration", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public AudioEncoderConfiguration audioEncoderConfiguration;

    @Element(name = "AudioSourceConfiguration", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public AudioSourceConfiguration audioSourceConfiguration;

    /**
     * token and Name are required, and a profile without either of them fails the read. fixed
     * is optional and a primitive, so it cannot be null.
     */
    @Attribute(name = "fixed", required = false)
    public boolean fixed;

    @Element(name = "Name")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String name;

    @Attribute(name = "token")
    public String token;

    /**
     * Holds the encoding, resolution and rate settings for the profile's video stream.
     */
    @Element(name = "VideoEncoderConfiguration", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public VideoEncoderConfiguration videoEncoderConfiguration;

    @Element(name = "VideoSourceConfiguration", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public VideoSourceConfiguration videoSourceConfiguration;

}
