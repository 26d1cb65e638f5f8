/*
 * Carries the five text fields of a device-information reply, each read from the child element of
 * the same name. Every field is optional, so an element the device leaves out keeps its field
 * null.
 */
package com.rentalio.camera.onvif.schema.response.DeviceInfo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "GetDeviceInformationResponse", strict = false)
public class DeviceInfo {
    @Element(name = "FirmwareVersion", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public String firmwareVersion;
    @Element(name = "HardwareId", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public String hardwareId;
    @Element(name = "Manufacturer", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public String manufacturer;
    @Element(name = "Model", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public String model;
    @Element(name = "SerialNumber", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/device/wsdl")
    public String serialNumber;

    /**
     * The public no-argument constructor lets the XML reader create the object before it fills in
     * the fields.
     */
    public DeviceInfo() {
    }

}
