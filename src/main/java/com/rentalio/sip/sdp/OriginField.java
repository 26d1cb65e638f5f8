package com.rentalio.sip.sdp;

/** An o= line: username sess-id sess-version nettype addrtype address. */
public class OriginField
{
    private final String address;

    public OriginField(String text)
    {
        String[] parts = text.trim().split("\\s+");
        address = parts[parts.length - 1];
    }

    public String getAddress()
    {
        return address;
    }
}
