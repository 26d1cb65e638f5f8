/*
 * Builds a User-Agent header that stores the given product text unchanged.
 */
package com.rentalio.sip.header;

public class UserAgentHeader extends Header
{
    public UserAgentHeader(String value)
    {
        super("User-Agent", value);
    }
}
