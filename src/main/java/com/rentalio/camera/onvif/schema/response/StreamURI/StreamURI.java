/*
 * Maps GetStreamUriResponse, whose single optional MediaUri child in the media WSDL namespace
 * carries the stream address and its validity flags.
 */
package com.rentalio.camera.onvif.schema.response.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "GetStreamUriResponse",strict = false)
public class StreamURI {
    @Element(name="MediaUri",required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public MediaURI mediaURI;
}
