/*
 * Maps a Date element into day, month and year integers; all three children are required, so
 * parsing fails if any one is missing.
 */
package com.rentalio.camera.onvif.schema.response.SystemDate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Date", strict = false)
public class Date
{
    @Element(name = "Day")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public int day;

    @Element(name = "Month")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public int month;

    @Element(name = "Year")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public int year;
}
