/*
 * Holds the optional TZ text of a TimeZone element as a raw string, null when the element is
 * absent.
 */
package com.rentalio.camera.onvif.schema.response.SystemDate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "TimeZone", strict = false)
public class TimeZone
{
    @Element(name = "TZ", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String tZ;
}
