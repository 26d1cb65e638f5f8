/*
 * Body whose only content is an empty GetCapabilities element in the ONVIF device namespace.
 */
package com.rentalio.camera.onvif.schema.request.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class Body {
	@Element(name = "GetCapabilities", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
	public String capabilities = "";
}
