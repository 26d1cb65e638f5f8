/*
 * Maps one hello announcement: the announcing device's endpoint reference plus the optional Types
 * and MetadataVersion. Both optional fields keep the element's raw text with no parsing.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Hello", strict = false)
public class Hello {
    /**
     * This field stays null when the announcement carries no EndpointReference, since no default
     * object is created here.
     */
    @Element(name = "EndpointReference", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public EndpointReference endpointReference;

    //Optional
    @Element(name = "Types", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String types;

    //Optional
    @Element(name = "MetadataVersion", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String metadataVersion;


}
