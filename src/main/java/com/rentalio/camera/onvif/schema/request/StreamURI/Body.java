/*
 * Body holding the GetStreamUri element in the ONVIF media namespace.
 */
package com.rentalio.camera.onvif.schema.request.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class Body {
    @Element(name = "GetStreamUri")
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public StreamURI streamURI = new StreamURI();
}
