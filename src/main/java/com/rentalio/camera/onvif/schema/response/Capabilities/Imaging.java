/*
 * Imaging-service block that holds only its service address, null when the XAddr element is
 * missing.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Imaging", strict = false)
public class Imaging {
	@Element(name = "XAddr", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public String xAddr;
	
}
