/*
 * Request body whose only child is GetSystemDateAndTime in the ONVIF device namespace.
 */
package com.rentalio.camera.onvif.schema.request.SystemDate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class Body {
	@Element(name = "GetSystemDateAndTime", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
	public String dateAndTime = "";
}
