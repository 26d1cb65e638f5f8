/*
 * Maps multicast streaming settings used by both the audio and the video encoder configurations:
 * destination Address, Port, TTL and AutoStart, all optional.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Multicast", strict = false)
public class Multicast {
    @Element(name = "Port", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer Port;

    @Element(name = "Address", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Address address;

    /**
     * AutoStart is a boxed Boolean, so an absent element reads as null rather than false. The text
     * true gives TRUE, and other text gives false.
     */
    @Element(name = "AutoStart", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Boolean autoStart;

    @Element(name = "TTL", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer tTL;
}
