/*
 * Maps the SystemDateAndTime element of a device clock reply: time mode, daylight saving flag,
 * time zone, and the local and UTC date-times, each optional.
 */
package com.rentalio.camera.onvif.schema.response.SystemDate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "SystemDateAndTime", strict = false)
public class SystemDateAndTime
{
    @Element(name = "DateTimeType", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String dateTimeType;

    /**
     * Primitive boolean, so an absent DaylightSavings element reads as false rather than null.
     */
    @Element(name = "DaylightSavings", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public boolean daylightSavings;

    @Element(name = "LocalDateTime", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public DateTime localDateTime;

    @Element(name = "TimeZone", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public TimeZone timeZone;

    /**
     * UTC clock; like the local one it may be absent, which leaves the field null.
     */
    @Element(name = "UTCDateTime", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public DateTime uTCDateTime;

}
