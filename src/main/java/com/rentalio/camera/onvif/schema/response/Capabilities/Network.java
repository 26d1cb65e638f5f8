/*
 * Network feature flags from the device block. Each is a nullable Boolean, so an omitted element
 * reads as null, not false.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Network", strict = false)
public class Network {
	/**
	 * Field names match the schema elements, with only the first letter lowered.
	 */
	@Element(name = "DynDNS", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean dynDNS;

	@Element(name = "IPFilter", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean iPFilter;

	@Element(name = "IPVersion6", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean iPVersion6;

	@Element(name = "ZeroConfiguration", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean zeroConfiguration;

}
