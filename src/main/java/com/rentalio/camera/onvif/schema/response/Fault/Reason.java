/*
 * Maps a fault's Reason element, which the reader reduces to one Text child read as a ReasonText.
 */
package com.rentalio.camera.onvif.schema.response.Fault;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Reason", strict = false)
public class Reason {
    @Element(name = "Text", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public ReasonText text;

    public Reason() {
    }
}
