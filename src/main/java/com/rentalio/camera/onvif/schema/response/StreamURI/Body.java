/*
 * Maps the SOAP Body of a stream URI reply, which carries either the media-service
 * GetStreamUriResponse or a SOAP fault, both optional so either may be absent.
 */
package com.rentalio.camera.onvif.schema.response.StreamURI;

import com.rentalio.camera.onvif.schema.response.Fault.Fault;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body", strict = false)
public class Body {
    @Element(name = "GetStreamUriResponse", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public StreamURI streamURI;

    /**
     * Filled when the device answers with a SOAP fault instead of a stream URI.
     */
    @Element(name = "Fault", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Fault fault;
}
