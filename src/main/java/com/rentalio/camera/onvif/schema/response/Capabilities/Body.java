/*
 * Parsed SOAP body of a capabilities reply. It holds the capability entries listed under
 * GetCapabilitiesResponse, a SOAP fault, or both, and each stays null when its element is absent.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import com.rentalio.camera.onvif.schema.response.Fault.Fault;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Because strict is false, unknown body children are skipped instead of failing the parse.
 */
@Root(name = "Body", strict = false)
public class Body {
	@ElementList(name = "GetCapabilitiesResponse", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
	public List<Capabilities> capabilities;

	@Element(name = "Fault", required = false)
	@Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
	public Fault fault;

}
