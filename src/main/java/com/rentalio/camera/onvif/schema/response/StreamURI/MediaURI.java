/*
 * Holds the MediaUri element of a stream URI reply; every child is in the ONVIF schema namespace
 * and optional, so absent children leave null fields.
 */
package com.rentalio.camera.onvif.schema.response.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name="MediaUri",strict = false)
public class MediaURI {
    @Element(name = "Uri",required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String Uri;
    /**
     * Boxed Boolean, so a missing flag stays null instead of reading as false.
     */
    @Element(name="InvalidAfterConnect",required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Boolean invalidAfterConnect;
    @Element(name="InvalidAfterReboot",required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Boolean invalidAfterReboot;
    /**
     * Kept as the element's raw text; no duration parsing happens here.
     */
    @Element(name="Timeout",required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String timeout;
}
