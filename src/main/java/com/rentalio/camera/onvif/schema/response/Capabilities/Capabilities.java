/*
 * Groups the per-service capability blocks of one capabilities entry. Each block is mapped from an
 * element in the ONVIF schema namespace and is left null when the device omits it.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Because strict is false, child elements not mapped here are ignored.
 */
@Root(name = "tds:Capabilities", strict = false)
public class Capabilities {
	@Element(name = "Device", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Device device;

	@Element(name = "Events", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Events events;

	@Element(name = "Imaging", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Imaging imaging;

	@Element(name = "Media", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Media media;

	/**
	 * The field name keeps the element's casing, with only the first letter lowered.
	 */
	@Element(name = "PTZ", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public PTZ pTZ;

}
