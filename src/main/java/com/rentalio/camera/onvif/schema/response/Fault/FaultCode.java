/*
 * Maps a fault's Code element, keeping only the text of its Value child. A Subcode or any other
 * child is skipped under strict = false.
 */
package com.rentalio.camera.onvif.schema.response.Fault;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Code", strict = false)
public class FaultCode {
    @Element(name = "Value", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public String value;

    public FaultCode() {}
}
