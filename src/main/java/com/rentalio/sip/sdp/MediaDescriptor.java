package com.rentalio.sip.sdp;

import java.util.Vector;

/** One m= section: its media line and its a= lines in order. */
public class MediaDescriptor
{
    private final MediaField media;
    private final Vector<AttributeField> attributes = new Vector<AttributeField>();

    MediaDescriptor(MediaField media)
    {
        this.media = media;
    }

    void addAttribute(AttributeField attribute)
    {
        attributes.add(attribute);
    }

    public MediaField getMedia()
    {
        return media;
    }

    public Vector<AttributeField> getAttributes()
    {
        return attributes;
    }

    /** The first attribute of that name, or null. */
    public AttributeField getAttribute(String name)
    {
        for (AttributeField attribute : attributes)
            if (attribute.getAttributeName().equals(name)) return attribute;
        return null;
    }
}
