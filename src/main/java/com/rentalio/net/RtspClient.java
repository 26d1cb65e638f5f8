/*
 * Drives an RTSP session over one TCP socket. The constructor splits the URL into host, port, path
 * and optional credentials, and openStream sends OPTIONS, DESCRIBE, SETUP and PLAY in that order.
 * Each request is written as text, and its reply is read back by Response.parseResponse from the
 * same reader. Every request raises the shared mCSeq counter, and the Session header from SETUP
 * supplies mSessionId for PLAY and TEARDOWN. A 401 on OPTIONS or DESCRIBE stores the realm and
 * nonce, after which SETUP, PLAY, DESCRIBE and TEARDOWN carry a Digest Authorization header
 * computed for their own method and URI. closeStream sends TEARDOWN and closes the socket.
 */
package com.rentalio.net;

import com.rentalio.sip.sdp.MediaDescriptor;
import com.rentalio.sip.sdp.SdpParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspClient {

    public static final String TAG = "RtspClient";
    private String uri;
    private String mHost;
    private String mPath;
    private int mPort;
    /**
     * Raised before each request is built, so the first request carries CSeq 1 and the OPTIONS
     * retry after a 401 gets the next number.
     */
    private int mCSeq;
    /**
     * Sent as the first of two consecutive client ports in the Transport header of SETUP; the
     * constructor overwrites this default.
     */
    private int clientPort = 5050;
    private String mUsername;
    private String mPassword;
    /**
     * Null until a 401 challenge is answered. SETUP, PLAY, DESCRIBE and TEARDOWN add an
     * Authorization header only when it is set, and they recompute the digest for their own method
     * rather than reuse this string.
     */
    private String mAuthorization;
    private String mRealm;
    private String mNonce;
    /**
     * Empty until a SETUP response carries a Session header, so a PLAY or TEARDOWN sent before
     * that carries an empty Session value.
     */
    private String mSessionId = "";
    private boolean mRunning;
    private BufferedReader mBufferedReader;
    private OutputStream mOutputStream;
    private Socket mSocket;
    /**
     * Holds one parsed reply: the status code (0 when the status line doesn't match), the headers
     * keyed in lower case, and the body, which stays empty when there is no Content-Length.
     */
    static class Response {
        // Parses the status line
        public static final Pattern regexStatus;
        // Parses a response header
        public static final Pattern regexHeader;
        // Parses a WWW-Authenticate header
        public static final Pattern regexAuthenticate;
        // Parses a Session header
        public static final Pattern regexSession;
        // Parses a Transport header
        public static final Pattern regexTransport;
        static {
            regexStatus = Pattern.compile("RTSP/\\d.\\d (\\d+) (\\w+)",Pattern.CASE_INSENSITIVE);
            regexHeader = Pattern.compile("(\\S+):(.+)",Pattern.CASE_INSENSITIVE);
            // Takes the quoted realm and a nonce made of word characters, which must follow the
            // realm after a comma and whitespace; e.g. realm="cam", nonce="ab12" gives groups cam
            // and ab12.
            regexAuthenticate = Pattern.compile("realm=\"(.+)\",\\s+nonce=\"(\\w+)\"",Pattern.CASE_INSENSITIVE);
            regexSession = Pattern.compile("(\\d+);",Pattern.CASE_INSENSITIVE);
            regexTransport = Pattern.compile("client_port=(\\d+)-(\\d+).+server_port=(\\d+)-(\\d+)",Pattern.CASE_INSENSITIVE);
        }
        public int status;
        public HashMap<String,String> headers = new HashMap<String,String>();
        public String body = "";
        /**
         * Parse the status, headers & body of a RTSP response
         */
        public static Response parseResponse(BufferedReader input) throws IOException, IllegalStateException, SocketException {
            Response response = new Response();
            String line;
            Matcher matcher;
            line = input.readLine();

            // A null first line means the peer closed the socket, so it is reported as
            // SocketException rather than as an empty response.
            if(line == null) {
                throw new SocketException("Connection lost");
            }


            // Parsing status line
            if ((matcher = Response.regexStatus.matcher(line)).find()) {
                response.status = Integer.parseInt(matcher.group(1));
            }

            // Parsing headers of the response
            while ( (line = input.readLine()) != null && line.length() > 3 ) {
                if ((matcher = Response.regexHeader.matcher(line)).find()) {
                    response.headers.put(matcher.group(1).toLowerCase(Locale.US),matcher.group(2));
                }
            }

            // Reaching end of stream before the blank line is also treated as a lost connection.
            if(line == null) {
                throw new SocketException("Connection lost");
            }

            try {
                if (response.headers.containsKey("content-length")) {
                    // trim removes the leading space kept from the header value; a non-numeric
                    // length lands in the catch below.
                    int length = Integer.parseInt(response.headers.get("content-length").trim());
                    char[] buffer = new char[length];
                    int read = 0;
                    // Loops because one read may return fewer characters than asked for; the
                    // length counts characters decoded by the reader, not bytes.
                    while (read < length) {
                        int count = input.read(buffer, read, length - read);
                        if (count < 0) {
                            throw new SocketException("Connection lost");
                        }
                        read += count;
                    }
                    response.body = new String(buffer);
                }
            } catch (Exception e) {
                // Every failure while reading the body, including a lost connection or a bad
                // length, is rethrown as IOException with the cause kept.
                throw new IOException("Invalid response body", e);
            } finally {
                // Runs on both success and failure, so the status is printed even when the body is
                // invalid.
                System.out.println("Response from server: "+response.status);
            }
            return response;
        }
    }

    /**
     * Opens the video stream of the URL given as the first argument, or of a built-in default, and
     * sends one more OPTIONS on success. It then keeps the process alive by sleeping forever.
     */
    public static  void main(String args[]) throws IOException {
        try {
            String testUrl = args.length > 0 ? args[0] : "rtsp://192.168.2.110/0";
            RtspClient rtspClient = new RtspClient(testUrl,5050);
            if(rtspClient.openStream("video")!=null) {
                rtspClient.sendOptionsRequest();
            }
            while (true) Thread.sleep(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from an SDP rtpmap value; parse fills only payloadType, codecName and bitRate and
     * leaves ipAddress and port at their defaults.
     */
    public class VideoCodecInfo {
        public int payloadType;
        public String codecName;
        public String ipAddress;
        public int port;
        public int bitRate;
        /**
         * Throws when the value is null or doesn't match, so no instance is returned without its
         * three fields set.
         */
        protected VideoCodecInfo(String content) throws Exception {
            if(!parse(content)) throw new Exception("Not Valid");
        }

        private boolean parse(String content) {
            if(content == null) return false;
            // matches() requires the whole value to fit, and the greedy codec group lets the last
            // slash split off group 3. So "96 H264/90000" gives 96, H264 and 90000, while "97
            // MPEG4-GENERIC/48000/2" gives 97, MPEG4-GENERIC/48000 and 2.
            Matcher codecMatcher = Pattern.compile("(\\d+)\\s+(.+)\\/(\\d+)").matcher(content);
            if(codecMatcher.matches()){
                payloadType = Integer.parseInt(codecMatcher.group(1));
                codecName = codecMatcher.group(2);
                bitRate = Integer.parseInt(codecMatcher.group(3));
                return true;
            } else {
                return false;
            }
        }
    }

    public RtspClient(final String uri, int clientPort) throws IOException {
        this.uri = uri;
        this.clientPort = clientPort;
        URL uriParsed = new URL(uri.replaceAll(".*://","http://"));
        mCSeq = 0;
        mHost = uriParsed.getHost();
        mPort = uriParsed.getPort();
        if(mPort==-1){
            mPort = 554;
        }
        mPath = uriParsed.getPath();
        mAuthorization = null;
        mRunning = false;
        if(uriParsed.getUserInfo()!=null){
            // A colon after the first character splits name and password, and only the text
            // between the first and second colon becomes the password. With no colon, or one at
            // the start, the whole user info becomes the name and the password stays null, so a
            // later 401 on OPTIONS throws.
            if(uriParsed.getUserInfo().indexOf(":")>0) {
                mUsername = uriParsed.getUserInfo().split(":")[0];
                mPassword = uriParsed.getUserInfo().split(":")[1];
            } else {
                mUsername = uriParsed.getUserInfo();
            }
        }
        if (mRunning) return;
        if (mHost == null)
            throw new IllegalStateException("setServerAddress(String,int) has not been called !");
    }

    /**
     * Returns the codec info of the first media section whose type equals mediaType and whose PLAY
     * answers 200, and leaves the socket open for closeStream. It returns null, with the socket
     * closed, when OPTIONS isn't 200, when no section qualifies, or when any step throws.
     */
    public VideoCodecInfo openStream(String mediaType) throws IOException {
        VideoCodecInfo lastCodecInfo = null;
        Response response = null;
        try {
            mSocket = new Socket(mHost, mPort);
            // Each reply must start within two seconds; otherwise the read times out, and the
            // catch below ends the attempt.
            mSocket.setSoTimeout(2000);
            mBufferedReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            mOutputStream = mSocket.getOutputStream();
            response = sendOptionsRequest();
            if (response.status == 200) {
                response = sendDescribeRequest();
                if (response.status != 200) {
                    throw new IOException("DESCRIBE failed: " + response.status);
                }
                SdpParser sdpParser = new SdpParser(response.body);
                MediaDescriptor mediaDescriptor = null;
                while ((mediaDescriptor = sdpParser.parseMediaDescriptor()) != null) {
                    if (mediaDescriptor.getMedia().getMedia().equals(mediaType)) {

                        // The control attribute is made relative by removing the stream URI and
                        // one leading slash, because sendRequestSetup prefixes the URI again.
                        response = sendRequestSetup(mediaDescriptor.getAttribute("control").getAttributeValue().replace(uri,"").replaceFirst("^/",""));
                        if (response.headers.containsKey("session")) {
                            String sessionsFullId = response.headers.get("session");
                            // Only the id before the first semicolon is kept, so
                            // "12345678;timeout=60" yields 12345678, which PLAY and later TEARDOWN
                            // send back.
                            String[] sessionIdArray = sessionsFullId.split("\\;");
                            if (sessionIdArray != null && sessionIdArray.length > 0) {
                                mSessionId = sessionIdArray[0].trim();
                            }
                        }
                        lastCodecInfo = new VideoCodecInfo(mediaDescriptor.getAttribute("rtpmap").getAttributeValue());
                        // A non-200 PLAY doesn't end the loop; the next media section of the same
                        // type is tried on the same socket.
                        response = sendRequestPlay();
                        if (response.status == 200) {

                            return lastCodecInfo;
                        }
                    }
                }

            }

        } catch (Exception e) {
            if (mSocket != null) {
                mSocket.close();
            }
        }
        if (mSocket != null) {
            mSocket.close();
        }
        return null;
    }

    /**
     * Sends TEARDOWN with the stored session id. A TEARDOWN that fails with IOException is
     * ignored, and the finally block closes the socket either way.
     */
    public boolean closeStream() {

        try {
            Response response = sendRequestTeardown();

        } catch (IOException ioEx) {

        } finally {
            try {
                mSocket.close();
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * On a 401 with both credentials set, it reads the challenge, stores the digest in
     * mAuthorization and resends once with a new CSeq, returning the second reply whatever its
     * status. A 401 without both credentials throws IllegalStateException. The first attempt
     * carries no Authorization even when one is already stored.
     */
    private Response sendOptionsRequest() throws IllegalStateException,
            SocketException, IOException {
        String request = "OPTIONS rtsp://"+mHost+":"+mPort+""+mPath+" RTSP/1.0\r\n" +
                "CSeq: " + (++mCSeq) + "\r\n" +
                "User-Agent:Rentalio\r\n"+
                "\r\n";
        // The first attempt is printed in full, while the retry and the other requests print only
        // their request line.
        System.out.println(request);
        mOutputStream.write(request.getBytes("UTF-8"));
        Response response = Response.parseResponse(mBufferedReader);
        // If authentication is required, then we give it a second chance
        if (response.status == 401) {
            if (mUsername != null && mPassword != null) {
                readChallenge(response);
                mAuthorization = authorization("OPTIONS");
                request = "OPTIONS rtsp://"+mHost+":"+mPort+""+mPath+" RTSP/1.0\r\n" +
                        "CSeq: " + (++mCSeq) + "\r\n" +
                        "Authorization: "+mAuthorization+"\r\n"+
                        "User-Agent:Rentalio\r\n"+"\r\n";

                System.out.println(request.substring(0, request.indexOf("\r\n")));
                mOutputStream.write(request.getBytes("UTF-8"));
                response = Response.parseResponse(mBufferedReader);
            } else {
                throw new IllegalStateException("Authentication is enabled and setCredentials(String,String) was not called !");
            }
        }
        return response;
    }

    private Response sendRequestSetup(final String trackInfo) throws IllegalStateException,
            SocketException, IOException {
        // The track URI is the client URI plus "/" plus the relative control value, and the digest
        // is computed over that same URI. With clientPort 5050, the Transport header asks for
        // client_port=5050-5051.
        String request = "SETUP "+ uri +"/"+trackInfo+" RTSP/1.0\r\n" +
                "CSeq: " + (++mCSeq) + "\r\n" +
                "Transport: RTP/AVP/UDP;unicast;client_port=" + clientPort	+ "-"
                + ((clientPort+1)) + "\r\n";
        if(mAuthorization!=null) request += ("Authorization: "+authorization("SETUP", uri +"/"+trackInfo)+"\r\n");
        request +=  "User-Agent:Rentalio\r\n"	+ "\r\n";
        System.out.println(request.substring(0, request.indexOf("\r\n")));
        mOutputStream.write(request.getBytes("UTF-8"));
        return Response.parseResponse(mBufferedReader);
    }

    private Response sendRequestPlay() throws IllegalStateException,
            SocketException, IOException {
        String request =
                "PLAY rtsp://"+mHost+":"+mPort+""+mPath+" RTSP/1.0\r\n" +
                        "CSeq: " + (++mCSeq) + "\r\n" +
                        "Session: " + mSessionId + "\r\n";
        if(mAuthorization!=null) request += ("Authorization: "+authorization("PLAY")+"\r\n");
        request +=  "User-Agent:Rentalio\r\n"+"\r\n";
        System.out.println(request.substring(0, request.indexOf("\r\n")));
        mOutputStream.write(request.getBytes("UTF-8"));
        return Response.parseResponse(mBufferedReader);
    }

    /** Takes the realm and nonce from a 401 response's WWW-Authenticate header. */
    private void readChallenge(Response response) throws IOException {
        // A missing header, a value that doesn't match, or a failed find() all surface here as
        // IOException, because group() throws when nothing matched.
        try {
            Matcher matcher = Response.regexAuthenticate.matcher(response.headers.get("www-authenticate"));
            matcher.find();
            mNonce = matcher.group(2);
            mRealm = matcher.group(1);
        } catch (Exception e) {
            throw new IOException("Invalid response from server");
        }
    }

    /**
     * When a 401 arrives and no digest is stored yet, it answers the challenge and calls itself
     * once. The recursion stops because mAuthorization is then set, so a second 401 is returned to
     * openStream, which fails on it.
     */
    private Response sendDescribeRequest() throws IllegalStateException,
            SocketException, IOException {
        String request = "DESCRIBE rtsp://"+mHost+":"+mPort+""+mPath+" RTSP/1.0\r\n" +
                "Accept: application/sdp\r\n" +
                "CSeq: " + (++mCSeq) + "\r\n" +
                "User-Agent: Rentalio\r\n";
        if(mAuthorization!=null) request += ("Authorization: "+authorization("DESCRIBE")+"\r\n");
        request = request+"\r\n";
        System.out.println(request.substring(0, request.indexOf("\r\n")));
        mOutputStream.write(request.getBytes("UTF-8"));
        Response response = Response.parseResponse(mBufferedReader);
        // If authentication is required, then we give it a second chance
        if (response.status == 401 && mAuthorization == null && mUsername != null && mPassword != null) {
            readChallenge(response);
            mAuthorization = authorization("DESCRIBE");
            response = sendDescribeRequest();
        }

        return response;
    }

    /**
     * Unlike the other requests it sends no User-Agent header, and it waits for the server's reply
     * before closeStream closes the socket.
     */
    private Response sendRequestTeardown() throws IOException {
        String request =
                "TEARDOWN rtsp://"+mHost+":"+mPort+""+mPath+" RTSP/1.0\r\n" +
                        "CSeq: " + (++mCSeq) + "\r\n" +
                        "Session: " + mSessionId + "\r\n";
        if(mAuthorization!=null) request += ("Authorization: "+authorization("TEARDOWN")+"\r\n");
        request += "\r\n";
        System.out.println(request.substring(0, request.indexOf("\r\n")));
        mOutputStream.write(request.getBytes("UTF-8"));
        return Response.parseResponse(mBufferedReader);
    }


    // The digest answers the nonce for this request's own method.
    private String authorization(String method) {
        // Used by requests whose request line names the base URI, because the digest uri must
        // match that line.
        return authorization(method, "rtsp://"+mHost+":"+mPort+""+mPath);
    }

    private String authorization(String method, String requestUri) {
        String ha1 = computeMd5Hash(mUsername+":"+mRealm+":"+mPassword);
        String ha2 = computeMd5Hash(method+":"+requestUri);
        String response = computeMd5Hash(ha1+":"+mNonce+":"+ha2);
        return "Digest username=\""+mUsername+"\",realm=\""+mRealm+"\",nonce=\""+mNonce+"\",uri=\""+requestUri+"\",response=\""+response+"\"";
    }

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits. Masking with 0xFF turns a negative byte such as
     * -85 into 171, which gives 'a' from 171 >>> 4 = 10 and 'b' from 171 & 0x0F = 11.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns an empty string instead of throwing if MD5 or UTF-8 is unavailable.
     */
    private String computeMd5Hash(String s) {
        byte[] out = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            out = md.digest(s.getBytes("UTF-8"));
            return bytesToHex(out);
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
