/*
 * Holds the SOAP Body of a device-information reply. A Fault element and a
 * GetDeviceInformationResponse element are each read into their own field, and whichever one is
 * absent leaves its field null.
 */
package com.rentalio.camera.onvif.schema.response.DeviceInfo;

import com.rentalio.camera.onvif.schema.response.Fault.Fault;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the Body carry other child elements without failing the read.
 */
@Root(name = "Body", strict = false)
public class Body {
    @Element(name = "Fault", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Fault fault;

    @Element(name = "GetDeviceInformationResponse", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public DeviceInfo deviceInfo;

}
