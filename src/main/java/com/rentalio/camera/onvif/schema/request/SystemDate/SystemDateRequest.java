/*
 * SOAP 1.2 envelope for the device service with no header, so it carries no credentials; its body
 * is the Body class of this package, and getURL gives the device service path.
 */
package com.rentalio.camera.onvif.schema.request.SystemDate;

import com.rentalio.camera.onvif.schema.Request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({
        @Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "tds", reference = "http://www.onvif.org/ver10/device/wsdl") })
@Namespace(prefix = "SOAP-ENV", reference = "http://www.w3.org/2003/05/soap-envelope")
@Root(name = "Envelope")
public class SystemDateRequest extends Request {
    @Element(name = "Body")
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body = new Body();

    @Override
    public String getURL() {
        return "/onvif/device_service";
    }
}
