/*
 * SOAP 1.2 envelope asking the media service for the stream URI of one profile over one transport
 * protocol, with the tt and trt prefixes declared at the root. The constructor copies the
 * profile's token and wraps the protocol in a Transport before setting the optional WS-Security
 * header.
 */
package com.rentalio.camera.onvif.schema.request.StreamURI;

import com.rentalio.camera.onvif.schema.Request;
import com.rentalio.camera.onvif.schema.request.Header;
import com.rentalio.camera.onvif.schema.response.Profiles.Profile;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({
        @Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "tt", reference = "http://www.onvif.org/ver10/schema"),
        @Namespace(prefix = "trt", reference = "http://www.onvif.org/ver10/media/wsdl") })
@Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope")
@Root(name = "Envelope")
public class StreamURIRequest extends Request {
    @Element(name = "Header", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Header header;

    @Element(name = "Body")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body = new Body();

    public StreamURIRequest(Profile profile, Transport.Protocols protocol, String userName, String password) {
        // A null profile throws NullPointerException here.
        body.streamURI.profileToken = profile.token;
        body.streamURI.streamSetup.transport = new Transport(protocol);
        header = Header.of(userName, password);
    }

    @Override
    public String getURL() {
        return "/onvif/media_service";
    }
}
