/*
 * Maps a profile's video source settings: the source's token, the configuration's own token and
 * name, its use count, and the Bounds rectangle of the source area in use.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "VideoSourceConfiguration", strict = false)
public class VideoSourceConfiguration {
    /**
     * Bounds is optional here, but when it is present all four of its attributes must be present
     * too.
     */
    @Element(name = "Bounds", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Bounds bounds;

    @Element(name = "Name", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String name;

    @Element(name = "SourceToken", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String sourceToken;

    @Attribute(name = "token", required = false)
    public String token;

    @Element(name = "UseCount", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer useCount;
}
