/*
 * Maps H.264-specific encoder settings. The profile name is kept as raw text and the GOV length as
 * an Integer, and each stays null when the device leaves it out.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "H264", strict = false)
public class H264 {

    @Element(name = "H264Profile", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String H264Profile;

    @Element(name = "GovLength", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer govLength;


}
