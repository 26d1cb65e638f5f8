/*
 * Maps MPEG-4-specific encoder settings, in the same shape as H264. GovLength is an optional
 * Integer and the Mpeg4Profile name is raw text, and each is null when absent.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "MPEG4", strict = false)
public class MPEG4 {
    @Element(name = "GovLength", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Integer govLength;

    @Element(name = "Mpeg4Profile", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String mpeg4Profile;
}
