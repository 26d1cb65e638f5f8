/*
 * Device-service capabilities: network, security and system feature blocks plus the device service
 * address, each optional and null when absent.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Device", strict = false)
public class Device {
	@Element(name = "Network", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Network network;

	@Element(name = "Security", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Security security;

	/**
	 * Here the simple name System resolves to the same-package class, which shadows
	 * java.lang.System within this package.
	 */
	@Element(name = "System", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public System system;

	/**
	 * Device service address, read as plain text.
	 */
	@Element(name = "XAddr", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public String xAddr;

}
