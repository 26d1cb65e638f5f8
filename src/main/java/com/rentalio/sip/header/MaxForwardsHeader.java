/*
 * Builds a Max-Forwards header whose value is the hop count written as decimal text.
 */
package com.rentalio.sip.header;

public class MaxForwardsHeader extends Header
{
    public MaxForwardsHeader(int hops)
    {
        super("Max-Forwards", String.valueOf(hops));
    }
}
