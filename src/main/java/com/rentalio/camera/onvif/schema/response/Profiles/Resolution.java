/*
 * Maps a video resolution as optional Integer Width and Height. A stream at 1280 by 720 reads as
 * width 1280 and height 720, and a missing child leaves its field null.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Resolution", strict = false)
public class Resolution {
    @Element(name = "Height", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer height;

    @Element(name = "Width", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer width;
}
