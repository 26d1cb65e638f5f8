/*
 * Holds a request's method and target URI and renders them as the CRLF-terminated first line of a
 * SIP request; Message compares getMethod against names such as INVITE or ACK to classify
 * requests.
 */
package com.rentalio.sip.header;

import com.rentalio.sip.address.SipURL;

/** First line of a request: METHOD uri SIP/2.0. */
public class RequestLine
{
    private final String method;
    private final String uri;

    public RequestLine(String method, SipURL url)
    {
        this(method, url.toString());
    }

    public RequestLine(String method, String uri)
    {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod()
    {
        return method;
    }

    @Override
    public String toString()
    {
        return method + " " + uri + " SIP/2.0\r\n";
    }
}
