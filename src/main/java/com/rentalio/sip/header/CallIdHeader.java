/*
 * Wraps the Call-ID header, built from text or from a parsed header; getCallId returns the value
 * with surrounding whitespace trimmed.
 */
package com.rentalio.sip.header;

public class CallIdHeader extends Header
{
    public CallIdHeader(String callId)
    {
        super("Call-ID", callId);
    }

    public CallIdHeader(Header header)
    {
        super("Call-ID", header.getValue());
    }

    public String getCallId()
    {
        return value.trim();
    }
}
