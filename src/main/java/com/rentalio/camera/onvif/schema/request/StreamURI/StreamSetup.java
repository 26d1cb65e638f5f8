/*
 * Stream type is fixed to RTP-Unicast; transport starts null and is set by StreamURIRequest from
 * the chosen protocol.
 */
package com.rentalio.camera.onvif.schema.request.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "StreamSetup")
public class StreamSetup {
    @Element(name = "Stream")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public String stream = "RTP-Unicast";

    @Element(name = "Transport")
    @Namespace(reference = "http://www.onvif.org/ver10/schema")
    public Transport transport;
}
