package com.rentalio.sip.sdp;

/** Reads SDP text line by line; the session part before the first m= line is skipped. */
public class SdpParser
{
    private final String[] lines;
    private int index;

    public SdpParser(String text)
    {
        lines = text.split("\r?\n");
    }

    /** The next m= section, or null after the last one. */
    public MediaDescriptor parseMediaDescriptor()
    {
        while (index < lines.length && !lines[index].startsWith("m="))
            index++;
        if (index == lines.length) return null;
        MediaDescriptor descriptor = new MediaDescriptor(new MediaField(lines[index++].substring(2)));
        for (; index < lines.length && !lines[index].startsWith("m="); index++)
        {
            if (lines[index].startsWith("a="))
                descriptor.addAttribute(new AttributeField(lines[index].substring(2).trim()));
        }
        return descriptor;
    }
}
