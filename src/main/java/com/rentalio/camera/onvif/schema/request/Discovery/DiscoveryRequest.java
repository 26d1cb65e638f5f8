/*
 * Its prefixes are declared at the root so the nested Probe elements and the dn: value in Types
 * resolve. Header here is the WS-Addressing header of this package, not the WS-Security one, so
 * the probe carries no credentials.
 */
package com.rentalio.camera.onvif.schema.request.Discovery;

import com.rentalio.camera.onvif.schema.Request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * WS-Discovery Probe for network video transmitters; it goes by UDP multicast, so it has no URL.
 */
@NamespaceList({
        @Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "wsa", reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing"),
        @Namespace(prefix = "d", reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery"),
        @Namespace(prefix = "dn", reference = "http://www.onvif.org/ver10/network/wsdl") })
@Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope")
@Root(name = "Envelope")
public class DiscoveryRequest extends Request {
    @Element(name = "Header")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Header header = new Header();

    @Element(name = "Body")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body = new Body();

    @Override
    public String getURL() {
        return null;
    }
}
