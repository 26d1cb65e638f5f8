/*
 * Top-level mapping for a device-information SOAP envelope. The envelope's Body is read into a
 * Body, which then holds the fault and the device details in separate fields.
 */
package com.rentalio.camera.onvif.schema.response.DeviceInfo;

import com.rentalio.camera.onvif.schema.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * This root is marked strict = false, so unmapped children of the envelope are skipped.
 */
@Root(name = "SOAP-ENV:Envelope", strict = false)
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "SOAP-ENV"),
        @Namespace(reference = "http://www.onvif.org/ver10/schema", prefix = "tt"),
        @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl", prefix = "tds")
})
public class DeviceInfoResponse extends Response {
    @Element(name = "Body", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Body body;

    public DeviceInfoResponse() {
        super();
        // Body is created up front so that it is non-null even when the envelope has no Body
        // element, because a missing optional element keeps the value the constructor set. Callers
        // can go straight to body.fault and body.deviceInfo.
        body = new Body();
    }
}
