package com.rentalio.sip.sdp;

import java.util.ArrayList;
import java.util.List;

/** A whole SDP body: its origin and its media sections. */
public class SessionDescriptor
{
    private OriginField origin;
    private final List<MediaDescriptor> media = new ArrayList<MediaDescriptor>();

    public SessionDescriptor(String text)
    {
        for (String line : text.split("\r?\n"))
        {
            if (line.startsWith("m=")) break;
            if (line.startsWith("o=")) origin = new OriginField(line.substring(2));
        }
        SdpParser parser = new SdpParser(text);
        MediaDescriptor descriptor;
        while ((descriptor = parser.parseMediaDescriptor()) != null)
            media.add(descriptor);
    }

    public OriginField getOrigin()
    {
        return origin;
    }

    /** The first section of that media type ("audio", "video"), or null. */
    public MediaDescriptor getMediaDescriptor(String type)
    {
        for (MediaDescriptor descriptor : media)
            if (descriptor.getMedia().getMedia().equals(type)) return descriptor;
        return null;
    }
}
