/*
 * Maps the WS-Addressing header of a discovery message. MessageID and RelatesTo are read as plain
 * text, while To and Action are elements with both text and an attribute, read through To.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Header", strict = false)
public class Header {
    @Element(name = "MessageID", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String messageId;

    @Element(name = "RelatesTo", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public String relatesTo;

    @Element(name = "To", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public To to;

    @Element(name = "Action", required = false)
    @Namespace(reference = "http://schemas.xmlsoap.org/ws/2004/08/addressing")
    public To action;

    /**
     * To and Action start as empty To objects, so header.to.value and header.action.value can be
     * reached without a null check on to or action when those elements are missing.
     */
    public Header() {
        to = new To();
        action = new To();
    }
}
