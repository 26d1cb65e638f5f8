/*
 * WS-Addressing header of the Probe: each instance gets a new random MessageID, while To and
 * Action hold the fixed WS-Discovery values.
 */
package com.rentalio.camera.onvif.schema.request.Discovery;

import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Header")
public class Header {
    @Element(name = "MessageID")
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String messageId = "uuid:" + UUID.randomUUID();

    @Element(name = "To")
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String to = "urn:schemas-xmlsoap-org:ws:2005:04:discovery";

    @Element(name = "Action")
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String action = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe";
}
