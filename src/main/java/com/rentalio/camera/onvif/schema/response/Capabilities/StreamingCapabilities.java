/*
 * Streaming transport flags for the media service.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "StreamingCapabilities", strict = false)
public class StreamingCapabilities {
	/**
	 * Initialised to false, so when the device omits the element the flag reads false instead of
	 * null, unlike the flags in the other capability blocks.
	 */
	@Element(name = "RTPMulticast", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean rTPMulticast = false;

	@Element(name = "RTP_TCP", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean rTP_TCP = false;

	/**
	 * Follows the same default-false rule as the two flags above.
	 */
	@Element(name = "RTP_RTSP_TCP", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean rTP_RTSP_TCP = false;

}
