/*
 * Turns header text into a NameAddress holding an optional display name and a SipURL of user, host
 * and port. getNameAddress takes the URI from inside the angle brackets or, for a bare URI, from
 * the text before the first semicolon; parseUrl then strips the sip or sips scheme and any URI
 * parameters.
 */
package com.rentalio.sip.tools;

import com.rentalio.sip.address.NameAddress;
import com.rentalio.sip.address.SipURL;

/**
 * Reads a name-address: "Name" &lt;sip:user@host:port;uri-params&gt;;params, Name &lt;...&gt; or a
 * bare sip:user@host:port;params, whose parameters belong to the header and not to the URI.
 */
public class SipParser
{
    private final String text;

    public SipParser(String text)
    {
        this.text = text.trim();
    }

    public NameAddress getNameAddress()
    {
        int open = text.indexOf('<');
        if (open < 0)
        {
            // Without brackets, the first semicolon starts header parameters, so "sip:bob@h;tag=1"
            // yields the URL sip:bob@h.
            int end = text.indexOf(';');
            return new NameAddress(parseUrl(end < 0 ? text : text.substring(0, end)));
        }
        String name = text.substring(0, open).trim();
        // The length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
            name = name.substring(1, name.length() - 1);
        // A '<' with no closing '>' makes indexOf return -1, and substring then throws.
        SipURL url = parseUrl(text.substring(open + 1, text.indexOf('>', open)));
        return name.isEmpty() ? new NameAddress(url) : new NameAddress(name, url);
    }

    private static SipURL parseUrl(String uri)
    {
        uri = uri.trim();
        int colon = uri.indexOf(':');
        String scheme = colon < 0 ? "" : uri.substring(0, colon).toLowerCase();
        if (scheme.equals("sip") || scheme.equals("sips"))
            uri = uri.substring(colon + 1);
        int params = uri.indexOf(';');
        if (params >= 0)
            uri = uri.substring(0, params);
        String user = null;
        int at = uri.lastIndexOf('@');
        if (at >= 0)
        {
            user = uri.substring(0, at);
            uri = uri.substring(at + 1);
        }
        int port = -1;
        int portColon = uri.lastIndexOf(':');
        // The port colon must come after any closing bracket, so "[::1]" gets no port while
        // "[::1]:5060" gets 5060; with no colon the port stays -1.
        if (portColon > uri.lastIndexOf(']'))
        {
            port = Integer.parseInt(uri.substring(portColon + 1).trim());
            uri = uri.substring(0, portColon);
        }
        return new SipURL(user, uri, port);
    }
}
