/*
 * Transport element whose Protocol is written as the enum constant's name, so Protocols.TCP gives
 * TCP.
 */
package com.rentalio.camera.onvif.schema.request.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Transport")
public class Transport {
    @Element(name = "Protocol")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Protocols protocol;

    public Transport(Protocols protocol) {
        this.protocol = protocol;
    }

    public enum Protocols { UDP, TCP, RTSP, HTTP }
}
