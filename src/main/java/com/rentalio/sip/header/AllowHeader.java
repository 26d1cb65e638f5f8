/*
 * Allow header of a SIP message, holding the value as given.
 */
package com.rentalio.sip.header;

public class AllowHeader extends Header
{
    public AllowHeader(String value)
    {
        super("Allow", value);
    }
}
