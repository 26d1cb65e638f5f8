/*
 * Builds a Via header either from raw text or from transport, host, port and branch, and reads the
 * branch parameter back out of the value.
 */
package com.rentalio.sip.header;

public class ViaHeader extends Header
{
    public ViaHeader(String value)
    {
        super("Via", value);
    }

    public ViaHeader(String proto, String host, int port, String branch)
    {
        super("Via", "SIP/2.0/" + proto + " " + host + ":" + port + ";branch=" + branch);
    }

    /** The branch parameter, or null when the value has none. */
    public String getBranch()
    {
        // Splitting on every semicolon leaves the sent-by part as the first segment: "SIP/2.0/UDP
        // h:5060;Branch=z9" yields z9, because the name is matched ignoring case.
        for (String param : value.split(";"))
        {
            param = param.trim();
            if (param.toLowerCase().startsWith("branch="))
                return param.substring(7);
        }
        return null;
    }
}
