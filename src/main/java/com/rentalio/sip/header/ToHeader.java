/*
 * Builds the To header from a parsed header's value or from a name-address with an optional tag;
 * the bare-URL constructor always passes a null tag, so no tag parameter is written.
 */
package com.rentalio.sip.header;

import com.rentalio.sip.address.NameAddress;
import com.rentalio.sip.address.SipURL;

public class ToHeader extends EndPointHeader
{
    public ToHeader(Header header)
    {
        super("To", header.getValue());
    }

    public ToHeader(NameAddress nameAddress, String tag)
    {
        super("To", nameAddress, tag);
    }

    public ToHeader(SipURL url)
    {
        super("To", new NameAddress(url), null);
    }
}
