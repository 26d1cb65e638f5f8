/*
 * Builds the From header of an end point, either by copying a parsed header's value unchanged or
 * from a name-address or bare URL plus a tag, which is left out when null.
 */
package com.rentalio.sip.header;

import com.rentalio.sip.address.NameAddress;
import com.rentalio.sip.address.SipURL;

public class FromHeader extends EndPointHeader
{
    public FromHeader(Header header)
    {
        super("From", header.getValue());
    }

    public FromHeader(NameAddress nameAddress, String tag)
    {
        super("From", nameAddress, tag);
    }

    public FromHeader(SipURL url, String tag)
    {
        super("From", new NameAddress(url), tag);
    }
}
