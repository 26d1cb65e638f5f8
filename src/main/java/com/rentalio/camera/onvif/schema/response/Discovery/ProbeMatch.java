/*
 * Maps one entry of a probe-match list: the responding endpoint plus the discovery fields Types,
 * XAddrs, Scopes and MetadataVersion, each kept as the element's raw text. When XAddrs or Scopes
 * list several space-separated values, the whole list is stored as one string, and splitting it is
 * left to whoever reads the field.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ProbeMatcher", strict = false)
public class ProbeMatch {
    @Element(name = "EndpointReference", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public EndpointReference endpointReference;

    //Optional
    @Element(name = "Types", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String types;

    //Optional
    @Element(name = "XAddrs", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String xAddrs;

    //Optional
    @Element(name = "Scopes", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String scopes;

    @Element(name = "MetadataVersion", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public String metadataVersion;
}
