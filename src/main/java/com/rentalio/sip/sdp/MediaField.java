/*
 * Parses an SDP m= line into its media type and port by splitting on whitespace; a port written as
 * "49170/2" yields 49170, and the remaining fields are ignored.
 */
package com.rentalio.sip.sdp;

/** An m= line: media port proto formats. */
public class MediaField
{
    private final String media;
    private final int port;

    public MediaField(String text)
    {
        String[] parts = text.trim().split("\\s+");
        media = parts[0];
        port = Integer.parseInt(parts[1].split("/")[0]);
    }

    public String getMedia()
    {
        return media;
    }

    public int getPort()
    {
        return port;
    }
}
