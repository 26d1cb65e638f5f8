/*
 * Builds a Contact header whose value is a SIP URI in angle brackets, made from a bare host or
 * from a SipURL's text.
 */
package com.rentalio.sip.header;

import com.rentalio.sip.address.SipURL;

public class ContactHeader extends Header
{
    public ContactHeader(String host)
    {
        super("Contact", "<sip:" + host + ">");
    }

    public ContactHeader(SipURL url)
    {
        super("Contact", "<" + url + ">");
    }
}
