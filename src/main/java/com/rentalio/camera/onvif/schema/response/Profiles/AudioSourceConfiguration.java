/*
 * Maps a profile's audio source settings: the configuration name, the token of the audio source it
 * uses, its own token attribute and its use count. All of them are optional.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AudioSourceConfiguration", strict = false)
public class AudioSourceConfiguration {
    @Element(name = "Name", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String name;

    @Element(name = "SourceToken", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String sourceToken;

    /**
     * Read from the element's token attribute rather than from a child element.
     */
    @Attribute(name = "token", required = false)
    public String token;

    @Element(name = "UseCount", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer useCount;
}
