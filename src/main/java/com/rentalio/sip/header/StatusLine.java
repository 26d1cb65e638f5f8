/*
 * Holds a response's numeric code and reason phrase; toString renders the CRLF-terminated status
 * line, and Message compares getCode to classify responses.
 */
package com.rentalio.sip.header;

/** First line of a response: SIP/2.0 code reason. */
public class StatusLine
{
    private final int code;
    private final String reason;

    public StatusLine(int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return "SIP/2.0 " + code + " " + reason + "\r\n";
    }
}
