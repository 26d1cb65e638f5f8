package com.rentalio.sip.sdp;

/** An a= line: a=name or a=name:value. */
public class AttributeField
{
    private final String name;
    private final String value;

    public AttributeField(String text)
    {
        int colon = text.indexOf(':');
        name = colon < 0 ? text : text.substring(0, colon);
        value = colon < 0 ? null : text.substring(colon + 1);
    }

    public String getAttributeName()
    {
        return name;
    }

    /** The text after "name:", or null for a flag such as a=recvonly. */
    public String getAttributeValue()
    {
        return value;
    }
}
