package com.rentalio.sip.header;

import com.rentalio.sip.address.NameAddress;
import com.rentalio.sip.address.SipURL;
import com.rentalio.sip.tools.SipParser;

/** From and To: a name-address followed by an optional tag parameter. */
public abstract class EndPointHeader extends Header
{
    protected EndPointHeader(String name, String value)
    {
        super(name, value);
    }

    protected EndPointHeader(String name, NameAddress nameAddress, String tag)
    {
        super(name, nameAddress + (tag != null ? ";tag=" + tag : ""));
    }

    public NameAddress getNameAddress()
    {
        return new SipParser(value).getNameAddress();
    }

    /** The URI of the name-address, which requests to this end point are sent to. */
    public SipURL getViaName()
    {
        return getNameAddress().getAddress();
    }

    /** The tag parameter, or null when the value has none. */
    public String getTag()
    {
        int close = value.lastIndexOf('>');
        String params = close >= 0 ? value.substring(close + 1) : value;
        for (String param : params.split(";"))
        {
            param = param.trim();
            if (param.toLowerCase().startsWith("tag="))
                return param.substring(4);
        }
        return null;
    }
}
