/*
 * Media-service block with its streaming transport flags and its service address. Both children
 * are optional and stay null when absent.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Events", strict = false)
public class Media {
	/**
	 * When present, any of its flags the device leaves out read as false.
	 */
	@Element(name = "StreamingCapabilities", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public StreamingCapabilities streamingCapabilities;

	@Element(name = "XAddr", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public String xAddr;
	
}
