/*
 * Maps video rate limits: frame rate limit, encoding interval and bitrate limit. Each is an
 * optional Integer that stays null when absent and fails the read if its text is not a whole
 * number.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "RateControl", strict = false)
public class RateControl {
    @Element(name = "BitrateLimit", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer bitrateLimit;

    @Element(name = "EncodingInterval", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer encodingInterval;

    @Element(name = "FrameRateLimit", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer frameRateLimit;
}
