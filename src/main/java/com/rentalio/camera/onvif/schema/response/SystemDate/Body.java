/*
 * Maps the SOAP Body of a system date and time reply, holding either the device-service response
 * or a SOAP fault, with both optional.
 */
package com.rentalio.camera.onvif.schema.response.SystemDate;

import com.rentalio.camera.onvif.schema.response.Fault.Fault;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body", strict = false)
public class Body
{
    /**
     * Read as a list, so the children of GetSystemDateAndTimeResponse become SystemDateAndTime
     * entries; a missing element leaves the list null.
     */
    @ElementList(name = "GetSystemDateAndTimeResponse", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public List<SystemDateAndTime> systemDateAndTimes;

    @Element(name = "Fault", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Fault fault;
}
