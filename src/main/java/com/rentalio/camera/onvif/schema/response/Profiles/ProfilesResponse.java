/*
 * Simple XML reads the profiles reply into this class; strict=false lets it skip parts of the
 * reply that are not mapped, and because Body is optional, a reply without one keeps the Body made
 * at construction.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import com.rentalio.camera.onvif.schema.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({
        @Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "tt", reference = "http://www.onvif.org/ver10/schema"),
        @Namespace(prefix = "trt", reference = "http://www.onvif.org/ver10/media/wsdl") })
@Root(name = "SOAP-ENV:Envelope", strict = false)
public class ProfilesResponse extends Response
{
    @Element(name = "Body", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body = new Body();
}
