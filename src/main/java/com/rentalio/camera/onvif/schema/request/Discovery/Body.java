/*
 * Probe body; Types limits the answers to devices of type dn:NetworkVideoTransmitter, whose dn
 * prefix is declared on the DiscoveryRequest envelope.
 */
package com.rentalio.camera.onvif.schema.request.Discovery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class Body {
    @Element(name = "Probe")
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public Probe probe = new Probe();

    @Root(name = "Probe")
    public static class Probe {
        @Element(name = "Types")
        @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
        public String types = "dn:NetworkVideoTransmitter";
    }
}
