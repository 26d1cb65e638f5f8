/*
 * Wraps the WS-Addressing endpoint reference of a discovered device. Only its Address text is
 * read, and other children are skipped because of strict = false.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "EndpointReference", strict = false)
public class EndpointReference {
    @Element(name = "Address", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String address;
}
