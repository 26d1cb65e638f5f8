/*
 * Maps an element that has both text content and an optional mustUnderstand attribute. Header uses
 * it for both its To and its Action.
 */
package com.rentalio.camera.onvif.schema.response.Discovery;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "To", strict = false)
public class To {
    @Text(empty = "")
    public String value;

    @Attribute(name = "mustUnderstand", required = false, empty = "false")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public String mustUnderstand;

    public To() {}
}
