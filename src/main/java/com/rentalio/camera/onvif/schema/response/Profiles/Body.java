/*
 * Holds the SOAP Body of a get-profiles reply. It has a Fault if the device sent one, and the
 * GetProfilesResponse element is read as a wrapper whose child elements each become one Profile in
 * the list. Each field stays null when its element is absent.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import com.rentalio.camera.onvif.schema.response.Fault.Fault;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body", strict = false)
public class Body {
    @Element(name = "Fault", required = false)
    @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
    public Fault fault;

    @ElementList(name = "GetProfilesResponse", required = false)
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public List<Profile> profiles;

}
