/*
 * Maps the readable fault text: the element's text content goes to value, and its optional lang
 * attribute goes to lang.
 */
package com.rentalio.camera.onvif.schema.response.Fault;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Text", strict = false)
public class ReasonText {
    @Attribute(name = "lang", required = false)
    public String lang;

    @Text
    public String value;

    public ReasonText() {}
}
