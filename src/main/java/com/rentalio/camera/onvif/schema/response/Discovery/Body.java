/*
 * Holds a WS-Discovery message body. ProbeMatches and Hello are each read as a wrapper element
 * whose children become list entries, and since the constructor sets nothing, a missing wrapper
 * leaves its list null.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body", strict = false)
public class Body {
    @ElementList(name = "ProbeMatches", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public List<ProbeMatch> probeMatches;

    @ElementList(name = "Hello", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2005/04/discovery")
    public List<Hello> hello;

    public Body() {}
}
