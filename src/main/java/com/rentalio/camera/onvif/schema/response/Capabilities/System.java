/*
 * System feature flags plus a supported version from the device block. The flags are nullable
 * Booleans, so an omitted element reads as null rather than false.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Shares its simple name with java.lang.System. Inside this package the name System means this
 * class, so code here must write java.lang.System to reach the standard one.
 */
@Root(name = "System", strict = false)
public class System {
	@Element(name = "DiscoveryBye", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean discoveryBye;

	@Element(name = "DiscoveryResolve", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean discoveryResolve;

	@Element(name = "FirmwareUpgrade", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean firmwareUpgrade;

	@Element(name = "RemoteDiscovery", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean remoteDiscovery;

	/**
	 * Nested block mapped to its own class, null when the element is absent.
	 */
	@Element(name = "SupportedVersions", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public SupportedVersions supportedVersions;

	@Element(name = "SystemBackup", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean systemBackup;

	@Element(name = "SystemLogging", required = false)
	@Namespace(reference = "http://www.onvif.org/ver10/schema")
	public Boolean systemLogging;

}
