/*
 * Stand-in for a network camera (a device). On one loopback TCP port it answers the RTSP handshake
 * (OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, with Digest authentication when it has an account),
 * the ONVIF device and media calls (SOAP 1.2 over HTTP POST, WS-Security user name tokens checked),
 * GET /video.mjpg (a multipart stream of JPEG frames that show its pan/tilt position) and
 * GET /decoder_control.cgi (pan/tilt commands). With "discovery" it also answers WS-Discovery
 * probes on 239.255.255.250:3702: start it so only inside a network namespace.
 * Everything it answers comes from the state it keeps: account, profiles, position, RTSP sessions.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IpCamera {
    static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:ter=\"http://www.onvif.org/ver10/error\""
            + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">%s<SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    static final String REALM = "IpCamera";

    /** The account; with no user the camera answers everyone, as with authentication off. */
    public final String user, password;
    /** Profiles: token, name, encoding, width, height; profile i streams at rtsp://host:port/i. */
    public final String[][] profiles = {
            {"Profile_1", "MainStream", "H264", "1280", "720"},
            {"Profile_2", "SubStream", "H264", "640", "360"}};
    public final String uuid = UUID.randomUUID().toString();
    public volatile int pan, tilt, lastCommand = -1;
    /** RTSP session id to its state: READY after SETUP, PLAYING after PLAY; gone after TEARDOWN. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * One nonce is made per camera and offered in every 401. digestOk accepts it for any number of
     * requests, and no reply here ever marks it stale.
     */
    final String nonce = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    ServerSocket server;
    MulticastSocket discovery;
    volatile boolean stopped;

    public IpCamera(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        IpCamera camera = new IpCamera(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        int port = camera.start(args.length > 0 ? Integer.parseInt(args[0]) : 18500);
        for (String arg : args) {
            if (arg.equals("discovery")) camera.startDiscovery();
        }
        System.out.println("camera on 127.0.0.1:" + port + (camera.user != null ? " user " + camera.user : " (no account)"));
        Thread.sleep(Long.MAX_VALUE);
    }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread(() -> {
            while (!stopped) {
                try {
                    Socket socket = server.accept();
                    thread(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    public void startDiscovery() throws IOException {
        InetAddress group = InetAddress.getByName("239.255.255.250");
        // Bound to the group, so unicast replies to a client on port 3702 of this host reach the client.
        discovery = new MulticastSocket(new InetSocketAddress(group, 3702));
        discovery.joinGroup(group);
        thread(() -> {
            byte[] buffer = new byte[8192];
            while (!stopped) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(packet);
                    Document probe = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    String types = text(probe, "Types");
                    // Only a probe's Types element is checked; its Scopes are not matched. The
                    // camera also sends no WS-Discovery Hello or Bye of its own, so a client finds
                    // it only by probing.
                    if (first(probe, "Probe") == null || (types != null && !types.contains("NetworkVideoTransmitter")))
                        continue;
                    String reply = String.format(ENVELOPE, "<SOAP-ENV:Header><wsa:MessageID>uuid:" + UUID.randomUUID()
                            + "</wsa:MessageID><wsa:RelatesTo>" + text(probe, "MessageID") + "</wsa:RelatesTo>"
                            + "<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
                            + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action></SOAP-ENV:Header>",
                            "<d:ProbeMatches><d:ProbeMatch><wsa:EndpointReference><wsa:Address>urn:uuid:" + uuid
                            + "</wsa:Address></wsa:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                            + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/" + REALM
                            + "</d:Scopes><d:XAddrs>http://127.0.0.1:" + server.getLocalPort() + "/onvif/device_service"
                            + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>");
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    try (DatagramSocket out = new DatagramSocket()) {
                        out.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (stopped) return;
                }
            }
        });
    }

    public void stop() throws IOException {
        stopped = true;
        server.close();
        if (discovery != null) discovery.close();
    }

    static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "IpCamera");
        thread.setDaemon(true);
        thread.start();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
                byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
                for (int n = 0; n < body.length; ) {
                    int r = in.read(body, n, body.length - n);
                    if (r < 0) return;
                    n += r;
                }
                if (request.length != 3) {
                    out.write("RTSP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else if (request[2].startsWith("RTSP/")) {
                    out.write(rtsp(request[0], request[1], headers).getBytes(StandardCharsets.UTF_8));
                } else if (!http(request[0], request[1], new String(body, StandardCharsets.UTF_8), out)) {
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return line.length() > 0 ? line.toString() : null;
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    // RTSP

    String rtsp(String method, String url, Map<String, String> headers) {
        String cseq = "CSeq: " + headers.get("cseq") + "\r\n";
        if (user != null && !digestOk(method, headers.get("authorization"))) {
            return "RTSP/1.0 401 Unauthorized\r\n" + cseq
                    + "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n\r\n";
        }
        Matcher m = Pattern.compile("rtsp://[^/]+/(\\d+)(/trackID=1)?/?").matcher(url);
        int stream = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        String session = headers.containsKey("session") ? headers.get("session").split(";")[0].trim() : null;
        switch (method) {
            case "OPTIONS":
                return "RTSP/1.0 200 OK\r\n" + cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
            case "DESCRIBE": {
                if (stream < 0 || stream >= profiles.length) return "RTSP/1.0 404 Not Found\r\n" + cseq + "\r\n";
                String sdp = "v=0\r\no=- " + (uuid.hashCode() & 0x7fffffff) + " 1 IN IP4 127.0.0.1\r\ns=" + profiles[stream][1]
                        + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\n"
                        + "a=rtpmap:96 " + profiles[stream][2] + "/90000\r\na=x-dimensions:" + profiles[stream][3] + ","
                        + profiles[stream][4] + "\r\na=control:trackID=1\r\n";
                return "RTSP/1.0 200 OK\r\n" + cseq + "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n"
                        + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp;
            }
            case "SETUP": {
                // UDP to the client's ports, or interleaved on this connection (RTP over RTSP)
                Matcher t = Pattern.compile("(client_port|interleaved)=(\\d+)-(\\d+)").matcher(String.valueOf(headers.get("transport")));
                if (stream < 0 || m.group(2) == null || !t.find())
                    return "RTSP/1.0 461 Unsupported Transport\r\n" + cseq + "\r\n";
                String id = Integer.toString(10000000 + new Random().nextInt(90000000));
                // Sessions stay here until TEARDOWN; the 60-second timeout given in the reply is
                // never enforced, so an idle session is never dropped.
                sessions.put(id, "READY");
                // The UDP server_port pair is the listening port plus one and two, but nothing is
                // bound there. PLAY sends no RTP on either transport: a real camera streams RTP
                // packets once PLAY succeeds, while this one only records the PLAYING state.
                return "RTSP/1.0 200 OK\r\n" + cseq + "Session: " + id + ";timeout=60\r\n"
                        + (t.group(1).equals("interleaved") ? "Transport: RTP/AVP/TCP;unicast;interleaved=" + t.group(2) + "-" + t.group(3)
                        : "Transport: RTP/AVP/UDP;unicast;client_port=" + t.group(2) + "-" + t.group(3)
                        + ";server_port=" + (server.getLocalPort() + 1) + "-" + (server.getLocalPort() + 2)) + "\r\n\r\n";
            }
            case "PLAY":
            case "TEARDOWN":
                if (session == null || !sessions.containsKey(session))
                    return "RTSP/1.0 454 Session Not Found\r\n" + cseq + "\r\n";
                if (method.equals("PLAY")) sessions.put(session, "PLAYING");
                else sessions.remove(session);
                return "RTSP/1.0 200 OK\r\n" + cseq + "Session: " + session + "\r\n\r\n";
            default:
                return "RTSP/1.0 405 Method Not Allowed\r\n" + cseq + "\r\n";
        }
    }

    /**
     * The uri field is hashed as given and never compared with the request's URL, unlike RFC 2617,
     * where the server checks that it names the requested resource. The realm field is not read.
     */
    boolean digestOk(String method, String authorization) {
        if (authorization == null) return false;
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) fields.put(m.group(1), m.group(2));
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + fields.get("uri"));
        return user.equals(fields.get("username")) && nonce.equals(fields.get("nonce"))
                && md5(ha1 + ":" + nonce + ":" + ha2).equals(fields.get("response"));
    }

    static String md5(String text) {
        return hex(hash("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] hash(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    // HTTP: ONVIF, MJPEG, pan/tilt; false when the connection is to be closed

    boolean http(String method, String target, String body, OutputStream out) throws IOException {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        if (method.equals("POST") && path.startsWith("/onvif/")) {
            String[] reply = onvif(path, body);
            respond(out, reply[0], "application/soap+xml; charset=utf-8", reply[1]);
            return true;
        }
        // Frames are drawn, not captured: a square on a plain ground, moved by pan and tilt, about
        // ten a second until the camera stops or the client goes away.
        if (method.equals("GET") && path.equals("/video.mjpg")) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            while (!stopped) {
                byte[] jpeg = frame();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return false;
        }
        if (method.equals("GET") && path.equals("/decoder_control.cgi")) {
            Matcher m = Pattern.compile("[?&]command=(\\d+)").matcher(target);
            if (!m.find()) {
                respond(out, "400 Bad Request", "text/plain", "command missing\n");
                return true;
            }
            // Pan and tilt have no bounds here, and one command moves exactly one step. The odd
            // stop commands change nothing but lastCommand.
            int command = Integer.parseInt(m.group(1));
            // 0 up, 2 down, 4 left, 6 right take one step; odd commands stop that motion
            if (command == 0) tilt--;
            else if (command == 2) tilt++;
            else if (command == 4) pan--;
            else if (command == 6) pan++;
            lastCommand = command;
            respond(out, "200 OK", "text/plain", "ok.\n");
            return true;
        }
        respond(out, "404 Not Found", "text/plain", "not found\n");
        return true;
    }

    static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
    }

    /** A frame of 320x240: a light square on a dark ground, moved by the pan/tilt position. */
    byte[] frame() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(250, 220, 40));
        g.fillRect(140 + 10 * pan, 100 + 10 * tilt, 40, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    String[] onvif(String path, String xml) {
        Document request;
        try {
            request = parse(xml);
        } catch (Exception e) {
            return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:WellFormed", "Malformed request");
        }
        Element body = first(request, "Body");
        Node call = body == null ? null : body.getFirstChild();
        while (call != null && call.getNodeType() != Node.ELEMENT_NODE) call = call.getNextSibling();
        if (call == null) return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:WellFormed", "No call in the body");
        String name = call.getLocalName();
        String service = call.getNamespaceURI();
        boolean media = "http://www.onvif.org/ver10/media/wsdl".equals(service);
        if (!(media ? "/onvif/media_service" : "/onvif/device_service").equals(path)
                || !(media || "http://www.onvif.org/ver10/device/wsdl".equals(service)))
            return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:ActionNotSupported", name + " is not served at " + path);
        boolean anonymous = name.equals("GetSystemDateAndTime") || name.equals("GetDeviceInformation");
        if (!authorized(request, anonymous))
            return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:NotAuthorized", "Sender not authorized");
        String tt = "http://www.onvif.org/ver10/schema";
        switch (name) {
            case "GetSystemDateAndTime": {
                java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                return ok("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>"
                        + "<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>UTC</tt:TZ></tt:TimeZone>"
                        + "<tt:UTCDateTime><tt:Time><tt:Hour>" + now.get(java.util.Calendar.HOUR_OF_DAY) + "</tt:Hour><tt:Minute>"
                        + now.get(java.util.Calendar.MINUTE) + "</tt:Minute><tt:Second>" + now.get(java.util.Calendar.SECOND)
                        + "</tt:Second></tt:Time><tt:Date><tt:Year>" + now.get(java.util.Calendar.YEAR) + "</tt:Year><tt:Month>"
                        + (now.get(java.util.Calendar.MONTH) + 1) + "</tt:Month><tt:Day>" + now.get(java.util.Calendar.DAY_OF_MONTH)
                        + "</tt:Day></tt:Date></tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>");
            }
            case "GetDeviceInformation":
                return ok("<tds:GetDeviceInformationResponse><tds:Manufacturer>Stand-in</tds:Manufacturer><tds:Model>" + REALM
                        + "</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>" + uuid.substring(0, 8)
                        + "</tds:SerialNumber><tds:HardwareId>loopback</tds:HardwareId></tds:GetDeviceInformationResponse>");
            case "GetCapabilities": {
                String base = "http://127.0.0.1:" + server.getLocalPort() + "/onvif/";
                return ok("<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + base + "device_service"
                        + "</tt:XAddr></tt:Device><tt:Media><tt:XAddr>" + base + "media_service</tt:XAddr>"
                        + "<tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast><tt:RTP_TCP>true</tt:RTP_TCP>"
                        + "<tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities></tt:Media>"
                        + "</tds:Capabilities></tds:GetCapabilitiesResponse>");
            }
            case "GetProfiles": {
                StringBuilder list = new StringBuilder("<trt:GetProfilesResponse>");
                for (String[] p : profiles) {
                    list.append("<trt:Profiles fixed=\"true\" token=\"").append(p[0]).append("\"><tt:Name>").append(p[1])
                            .append("</tt:Name><tt:VideoEncoderConfiguration token=\"Encoder_").append(p[0]).append("\">")
                            .append("<tt:Name>").append(p[1]).append("</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>")
                            .append(p[2]).append("</tt:Encoding><tt:Resolution><tt:Width>").append(p[3])
                            .append("</tt:Width><tt:Height>").append(p[4]).append("</tt:Height></tt:Resolution>")
                            .append("<tt:SessionTimeout>PT60S</tt:SessionTimeout></tt:VideoEncoderConfiguration></trt:Profiles>");
                }
                return ok(list.append("</trt:GetProfilesResponse>").toString());
            }
            case "GetStreamUri": {
                String token = text(request, "ProfileToken");
                for (int i = 0; i < profiles.length; i++) {
                    if (profiles[i][0].equals(token)) {
                        String protocol = request.getElementsByTagNameNS(tt, "Protocol").getLength() > 0
                                ? request.getElementsByTagNameNS(tt, "Protocol").item(0).getTextContent() : "RTSP";
                        // Whichever protocol is asked for, the answer is the same rtsp URI for the
                        // profile.
                        if (!protocol.matches("UDP|TCP|RTSP|HTTP"))
                            return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:InvalidArgVal", "Unknown protocol " + protocol);
                        return ok("<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:" + server.getLocalPort()
                                + "/" + i + "</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                                + "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT60S</tt:Timeout>"
                                + "</trt:MediaUri></trt:GetStreamUriResponse>");
                    }
                }
                return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:NoProfile", "No profile " + token);
            }
            // Only seven calls are served here; any other, GetServices included, gets
            // ActionNotSupported, where a real ONVIF device answers many more.
            default:
                return fault("400 Bad Request", "SOAP-ENV:Sender", "ter:ActionNotSupported", name + " is not supported");
        }
    }

    /** Checks the WS-Security user name token: Base64(SHA-1(nonce + created + password)). */
    boolean authorized(Document request, boolean anonymous) {
        if (user == null) return true;
        String name = text(request, "Username"), digest = text(request, "Password"), nonce = text(request, "Nonce");
        String created = text(request, "Created");
        if (name == null) return anonymous;
        if (digest == null || nonce == null || created == null || !name.equals(user)) return false;
        byte[] expected = hash("SHA-1", Base64.getDecoder().decode(nonce), created.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(expected).equals(digest);
    }

    static String[] ok(String body) {
        return new String[] {"200 OK", String.format(ENVELOPE, "", body)};
    }

    static String[] fault(String status, String code, String subcode, String reason) {
        return new String[] {status, String.format(ENVELOPE, "", "<SOAP-ENV:Fault><SOAP-ENV:Code><SOAP-ENV:Value>" + code
                + "</SOAP-ENV:Value><SOAP-ENV:Subcode><SOAP-ENV:Value>" + subcode + "</SOAP-ENV:Value></SOAP-ENV:Subcode>"
                + "</SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en\">" + reason + "</SOAP-ENV:Text>"
                + "</SOAP-ENV:Reason></SOAP-ENV:Fault>")};
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Element first(Document document, String localName) {
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }

    static String text(Document document, String localName) {
        Element element = first(document, localName);
        return element == null ? null : element.getTextContent().trim();
    }
}
