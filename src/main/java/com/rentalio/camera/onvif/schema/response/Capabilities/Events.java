/*
 * Event-service capability flags and the service address. The Boolean wrappers let null mark a
 * flag the device did not report, which is distinct from false.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Events", strict = false)
public class Events {
	/**
	 * Each flag is read from its element's text as a Boolean.
	 */
	@Element(name = "WSPausableSubscriptionManagerInterfaceSupport", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean wSPausableSubscriptionManagerInterfaceSupport;

	@Element(name = "WSPullPointSupport", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean wSPullPointSupport;

	@Element(name = "WSSubscriptionPolicySupport", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean wSSubscriptionPolicySupport;

	/**
	 * Address of the event service, null when absent.
	 */
	@Element(name = "XAddr", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public String xAddr;
	
	
}
