package com.rentalio.sip.header;

/** One SIP header line: name and the text after the colon. */
public class Header
{
    protected String name;
    protected String value;

    public Header(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + ": " + value + "\r\n";
    }
}
