/*
 * SOAP 1.2 envelope asking the media service for the device's media profiles, with the trt prefix
 * declared at the root. The header carries the WS-Security token, or is omitted when Header.of
 * gives null for an empty user name. getURL gives the media service path instead of the device
 * one.
 */
package com.rentalio.camera.onvif.schema.request.Profiles;

import com.rentalio.camera.onvif.schema.Request;
import com.rentalio.camera.onvif.schema.request.Header;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({
        @Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "trt", reference = "http://www.onvif.org/ver10/media/wsdl") })
@Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope")
@Root(name = "Envelope")
public class ProfilesRequest extends Request {
    @Element(name = "Header", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Header header;

    @Element(name = "Body")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body = new Body();

    public ProfilesRequest(String userName, String password) {
        header = Header.of(userName, password);
    }

    @Override
    public String getURL() {
        return "/onvif/media_service";
    }
}
