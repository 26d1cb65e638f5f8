/*
 * Maps a SOAP 1.2 Fault. Code and Reason are separate optional children, read into FaultCode and
 * Reason, and the fault's readable error text ends up at reason.text.value.
 */
package com.rentalio.camera.onvif.schema.response.Fault;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Fault", strict = false)
public class Fault {
    @Element(name = "Code", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public FaultCode code;

    @Element(name = "Reason", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Reason reason;

    public Fault() {
    }
}
