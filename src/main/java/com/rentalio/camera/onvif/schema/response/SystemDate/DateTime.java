/*
 * Pairs a required Date and a required Time element into one date-time, used for both the local
 * and the UTC clock of the device.
 */
package com.rentalio.camera.onvif.schema.response.SystemDate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "DateTime", strict = false)
public class DateTime
{
    @Element(name = "Date")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Date date;

    @Element(name = "Time")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Time time;
}
