/*
 * Root mapping for a whole SOAP envelope that carries a capabilities reply. It declares the
 * envelope, schema and device prefixes and exposes the parsed body through one field.
 */
package com.rentalio.camera.onvif.schema.response.Capabilities;

import com.rentalio.camera.onvif.schema.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({ @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "SOAP-ENV"),
		@Namespace(reference = "http://www.onvif.org/ver10/schema", prefix = "tt"),
		@Namespace(reference = "http://www.onvif.org/ver10/device/wsdl", prefix = "tds") })
@Root(name = "SOAP-ENV:Envelope", strict = false)
public class CapabilitiesResponse extends Response {

	// Starts as an empty Body, so it stays non-null even if the reply has no Body element, though
	// that Body's own fields are then null.
	@Element(name = "Body", required = false)
	@Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
	public Body body = new Body();

}
