/*
 * CSeq header kept as "<number> <method>"; the getters split it on whitespace, so "12 INVITE"
 * gives 12 and INVITE.
 */
package com.rentalio.sip.header;

public class CSeqHeader extends Header
{
    public CSeqHeader(long sequenceNumber, String method)
    {
        super("CSeq", sequenceNumber + " " + method);
    }

    public CSeqHeader(Header header)
    {
        super("CSeq", header.getValue().trim());
    }

    public long getSequenceNumber()
    {
        return Long.parseLong(value.split("\\s+")[0]);
    }

    public String getMethod()
    {
        return value.split("\\s+")[1];
    }
}
