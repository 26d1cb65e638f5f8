/*
 * Represents one SIP request or response as a first line, an ordered header list and a body, and
 * converts between that and wire text. The parsing constructor fills these fields from a datagram.
 * Typed getters look headers up by name ignoring case and wrap a new header object around the
 * stored value, while setters replace a header in place or append it. Content-Length is never
 * stored: parsing drops it and toString recomputes it from the body.
 */
package com.rentalio.sip.message;

import com.rentalio.sip.header.CSeqHeader;
import com.rentalio.sip.header.CallIdHeader;
import com.rentalio.sip.header.FromHeader;
import com.rentalio.sip.header.Header;
import com.rentalio.sip.header.RequestLine;
import com.rentalio.sip.header.StatusLine;
import com.rentalio.sip.header.ToHeader;
import com.rentalio.sip.header.UserAgentHeader;
import com.rentalio.sip.header.ViaHeader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A SIP request or response: its first line, its headers in order and its body. toString gives
 * the wire text, with a Content-Length counted from the body.
 */
public class Message
{
    private RequestLine requestLine;
    private StatusLine statusLine;
    private final List<Header> headers = new ArrayList<Header>();
    private String body;

    public Message()
    {
    }

    /** Parses the text of one datagram. */
    public Message(String text)
    {
        // The header block ends at the first blank line; CRLF framing is tried first and bare LF
        // is the fallback, with skip holding how many separator characters to step over.
        int split = text.indexOf("\r\n\r\n");
        int skip = 4;
        if (split < 0)
        {
            split = text.indexOf("\n\n");
            skip = 2;
        }
        // With no blank line, the whole text is treated as headers and the body is empty.
        body = split < 0 ? "" : text.substring(split + skip);
        // Trimming before the split drops leading blank lines, so lines[0] is the start line; the
        // pattern accepts both CRLF and LF endings.
        String[] lines = (split < 0 ? text : text.substring(0, split)).trim().split("\r?\n");
        // The limit of three keeps spaces inside the reason: "SIP/2.0 486 Busy Here" gives code
        // 486 and reason "Busy Here". A one-word start line makes first[1] throw, and
        // UdpTransport.read catches that as a runtime exception.
        String[] first = lines[0].trim().split(" ", 3);
        if (first[0].startsWith("SIP/"))
            statusLine = new StatusLine(Integer.parseInt(first[1]), first.length > 2 ? first[2] : "");
        else
            requestLine = new RequestLine(first[0], first[1]);
        for (int i = 1; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            // Lines without a colon are skipped instead of failing the parse.
            if (colon < 0) continue;
            // Compact names are expanded so that lookups by full name find them; Content-Length is
            // dropped because toString writes a fresh one from the body.
            String name = fullName(lines[i].substring(0, colon).trim());
            if (!name.equalsIgnoreCase("Content-Length"))
                headers.add(new Header(name, lines[i].substring(colon + 1).trim()));
        }
    }

    /**
     * The match is case-sensitive and names outside the switch pass through unchanged, so "I" is
     * kept as it is.
     */
    private static String fullName(String name)
    {
        // compact forms of the headers read here (RFC 3261 section 7.3.3)
        switch (name)
        {
            case "i": return "Call-ID";
            case "f": return "From";
            case "t": return "To";
            case "v": return "Via";
            case "l": return "Content-Length";
            default: return name;
        }
    }

    /**
     * Returns the first header whose name matches ignoring case, so with several Via lines the
     * topmost one is found; null when there is none.
     */
    private Header getHeader(String name)
    {
        for (Header header : headers)
            if (header.getName().equalsIgnoreCase(name)) return header;
        return null;
    }

    /** Replaces the header of the same name in place, or adds it at the end. */
    public void setHeader(Header header)
    {
        // Only the first match is replaced, at its own index, so header order stays the same;
        // later headers with the same name remain.
        for (int i = 0; i < headers.size(); i++)
        {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName()))
            {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }

    public void setRequestLine(RequestLine requestLine)
    {
        this.requestLine = requestLine;
    }

    public void setStatusLine(StatusLine statusLine)
    {
        this.statusLine = statusLine;
    }

    /**
     * Appends without replacing, so each call adds one more Via line after the existing headers.
     */
    public void addViaHeader(ViaHeader header)
    {
        headers.add(header);
    }

    /** The top Via header. */
    public ViaHeader getViaHeader()
    {
        // The result is a new object over the stored value, so changing it does not change the
        // message; setHeader or addViaHeader does.
        Header header = getHeader("Via");
        return header == null ? null : new ViaHeader(header.getValue());
    }

    public FromHeader getFromHeader()
    {
        Header header = getHeader("From");
        return header == null ? null : new FromHeader(header);
    }

    public void setFromHeader(FromHeader header)
    {
        setHeader(header);
    }

    public ToHeader getToHeader()
    {
        Header header = getHeader("To");
        return header == null ? null : new ToHeader(header);
    }

    public void setToHeader(ToHeader header)
    {
        setHeader(header);
    }

    public boolean hasCallIdHeader()
    {
        return getHeader("Call-ID") != null;
    }

    public CallIdHeader getCallIdHeader()
    {
        Header header = getHeader("Call-ID");
        return header == null ? null : new CallIdHeader(header);
    }

    public void setCallIdHeader(CallIdHeader header)
    {
        setHeader(header);
    }

    public CSeqHeader getCSeqHeader()
    {
        Header header = getHeader("CSeq");
        return header == null ? null : new CSeqHeader(header);
    }

    public void setCSeqHeader(CSeqHeader header)
    {
        setHeader(header);
    }

    public UserAgentHeader getUserAgentHeader()
    {
        Header header = getHeader("User-Agent");
        return header == null ? null : new UserAgentHeader(header.getValue());
    }

    public void setUserAgentHeader(UserAgentHeader header)
    {
        setHeader(header);
    }

    public void setContactHeader(Header header)
    {
        setHeader(header);
    }

    public void setAcceptHeader(Header header)
    {
        setHeader(header);
    }

    public void setAllowHeader(Header header)
    {
        setHeader(header);
    }

    public void setMaxForwardsHeader(Header header)
    {
        setHeader(header);
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    private boolean isRequest(String method)
    {
        // Method names are compared case-sensitively, and any message without a request line
        // yields false.
        return requestLine != null && requestLine.getMethod().equals(method);
    }

    public boolean isInvite()
    {
        return isRequest("INVITE");
    }

    public boolean isAck()
    {
        return isRequest("ACK");
    }

    public boolean isBye()
    {
        return isRequest("BYE");
    }

    public boolean isCancel()
    {
        return isRequest("CANCEL");
    }

    public boolean isOption()
    {
        return isRequest("OPTIONS");
    }

    public boolean isUpdate()
    {
        return isRequest("UPDATE");
    }

    public boolean isStatus(int code)
    {
        return statusLine != null && statusLine.getCode() == code;
    }

    public boolean isTrying()
    {
        return isStatus(100);
    }

    public boolean isDialog()
    {
        return isStatus(101);
    }

    public boolean isRinging()
    {
        return isStatus(180);
    }

    public boolean isOk()
    {
        return isStatus(200);
    }

    public boolean isBusy()
    {
        return isStatus(486);
    }

    @Override
    public String toString()
    {
        // The request line wins when both first lines are set; with neither set,
        // statusLine.toString throws a NullPointerException.
        StringBuilder text = new StringBuilder(requestLine != null ? requestLine.toString() : statusLine.toString());
        for (Header header : headers)
            text.append(header);
        String content = body == null ? "" : body;
        // The length counts UTF-8 bytes, not characters, so a body of "é" gives 2; a null body
        // counts as empty and gives 0. The blank line written after it ends the header block.
        text.append("Content-Length: ").append(content.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return text.append(content).toString();
    }
}
