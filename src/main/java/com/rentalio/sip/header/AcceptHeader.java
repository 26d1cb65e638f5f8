/*
 * Accept header of a SIP message, holding the value as given.
 */
package com.rentalio.sip.header;

public class AcceptHeader extends Header
{
    public AcceptHeader(String value)
    {
        super("Accept", value);
    }
}
