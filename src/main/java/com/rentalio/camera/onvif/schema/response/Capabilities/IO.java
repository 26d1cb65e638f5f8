/*
 * Counts of input connectors and relay outputs, stored as Integer so an unreported count reads as
 * null rather than zero.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "IO", strict = false)
public class IO {
	@Element(name = "InputConnectors", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Integer inputConnectors;

	@Element(name = "RelayOutputs", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Integer relayOutputs;
	
}
