/*
 * Body whose only content is an empty GetProfiles element in the ONVIF media namespace.
 */
package com.rentalio.camera.onvif.schema.request.Profiles;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class Body {
	@Element(name = "GetProfiles", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
	public String profiles = "";
}
