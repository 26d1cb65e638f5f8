/*
 * Top-level mapping for a WS-Discovery SOAP envelope. It splits the envelope into the addressing
 * Header (message id, reply link, destination and action) and the Body that carries probe matches
 * or hello announcements.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import com.rentalio.camera.onvif.schema.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "SOAP-ENV:Envelope", strict = false)
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "SOAP-ENV"),
        @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery", prefix = "d"),
        @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing", prefix = "wsa"),
        @Namespace(reference = "http://www.onvif.org/ver10/network/wsdl", prefix = "dn"),
})
public class DiscoveryResponse extends Response {
    @Element(name = "Header", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Header header;

    @Element(name = "Body", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body;

    // Header and body are created up front so that both are non-null after a read even if the
    // envelope omits them. Header's own constructor also pre-fills its To and Action.
    public DiscoveryResponse() {
        super();
        header = new Header();
        body = new Body();
    }
}
