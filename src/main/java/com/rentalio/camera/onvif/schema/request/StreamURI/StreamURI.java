/*
 * GetStreamUri content: the stream setup and the token of the profile whose URI is asked for, both
 * filled by StreamURIRequest.
 */
package com.rentalio.camera.onvif.schema.request.StreamURI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "GetStreamUri")
public class StreamURI {
    @Element(name = "StreamSetup")
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public StreamSetup streamSetup = new StreamSetup();

    @Element(name = "ProfileToken")
    @Namespace(reference = "http://www.onvif.org/ver10/media/wsdl")
    public String profileToken;
}
