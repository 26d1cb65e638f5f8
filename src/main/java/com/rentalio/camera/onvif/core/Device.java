/*
 * Queries one networked device over HTTP by posting XML request objects and parsing the replies
 * into typed response objects. Each public query builds a request and hands it to readResponse,
 * which forms the URL from host, port and the request's own path, sends it through sendPost and
 * picks the response class from the request's type. Credentials held on the instance are copied
 * into the requests that take them. The profile list is cached after the first non-empty answer,
 * and getRtspUrls builds on that cache, asking for one stream URI per profile and keeping a
 * URL-to-profile map across calls.
 */
package com.rentalio.camera.onvif.core;

import com.rentalio.camera.onvif.schema.Request;
import com.rentalio.camera.onvif.schema.Response;
import com.rentalio.camera.onvif.schema.request.Capabilities.CapabilitiesRequest;
import com.rentalio.camera.onvif.schema.request.DeviceInfo.DeviceInfoRequest;
import com.rentalio.camera.onvif.schema.request.Profiles.ProfilesRequest;
import com.rentalio.camera.onvif.schema.request.StreamURI.StreamURIRequest;
import com.rentalio.camera.onvif.schema.request.StreamURI.Transport;
import com.rentalio.camera.onvif.schema.request.SystemDate.SystemDateRequest;
import com.rentalio.camera.onvif.schema.response.Capabilities.CapabilitiesResponse;
import com.rentalio.camera.onvif.schema.response.DeviceInfo.DeviceInfoResponse;
import com.rentalio.camera.onvif.schema.response.Profiles.Profile;
import com.rentalio.camera.onvif.schema.response.Profiles.ProfilesResponse;
import com.rentalio.camera.onvif.schema.response.StreamURI.StreamURIResponse;
import com.rentalio.camera.onvif.schema.response.SystemDate.SystemDateResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Device {
    private String ipAddress;
    private int port;
    /**
     * Both start as empty strings, so requests built without calling the setters carry empty
     * credentials rather than null.
     */
    private String userName = "", password = "";

    /**
     * Stays null until a reply with at least one profile arrives, so getProfiles keeps retrying
     * after failed or empty answers.
     */
    private ProfilesResponse profilesResponse;

    public static void main(String[] args) throws IOException {
        // Demo entry: optional host and port arguments override fixed defaults, then every profile
        // is printed with its TCP stream URI.
        Device device = new Device(args.length > 0 ? args[0] : "192.168.2.108", args.length > 1 ? Integer.parseInt(args[1]) : 20020);
        ProfilesResponse profiles = device.getProfiles();
        System.out.println(profiles.toString());

        for (Profile profile : profiles.body.profiles) {
            StreamURIResponse streamURIResponse = device.getStreamURI(profile, Transport.Protocols.TCP);

            System.out.println(streamURIResponse.toString());
        }
    }

    public Device(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Delegates host and port to the two-argument constructor, then replaces the empty default
     * credentials.
     */
    public Device(String ipAddress, int port, String userName, String password) {
        this(ipAddress, port);
        this.userName = userName;
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * This query and getDeviceInfo send no credentials; the other three pass the stored user name
     * and password into their requests, and all return null on any failure.
     */
    public SystemDateResponse getSystemAndTime() {
        return (SystemDateResponse) readResponse(new SystemDateRequest());
    }

    public DeviceInfoResponse getDeviceInfo() {
        return (DeviceInfoResponse) readResponse(new DeviceInfoRequest());
    }

    public CapabilitiesResponse getCabalitities() {
        return (CapabilitiesResponse) readResponse(new CapabilitiesRequest(this.userName, this.password));
    }

    /**
     * Returns the cached list when present; otherwise asks the device and keeps only a reply
     * holding at least one profile, so callers get either a non-empty list or null, never an empty
     * one.
     */
    public ProfilesResponse getProfiles() {
        if(this.profilesResponse == null){
            this.profilesResponse = (ProfilesResponse) readResponse(new ProfilesRequest(this.userName, this.password));

            // 비어있다면 응답 받지 않은것으로 처리한다.
            if(this.profilesResponse == null || this.profilesResponse.body == null || this.profilesResponse.body.profiles == null || this.profilesResponse.body.profiles.size() == 0){
                this.profilesResponse = null;
            }
        }

        return this.profilesResponse;
    }

    /**
     * The protocol is passed into the request as given: getRtspUrls asks for RTSP while main asks
     * for TCP.
     */
    public StreamURIResponse getStreamURI(Profile profile, Transport.Protocols protocol) {
        return (StreamURIResponse) readResponse(new StreamURIRequest(profile, protocol, userName, password));
    }

    /**
     * Never cleared, so a refetch adds or overwrites entries keyed by URL, and every caller
     * receives this same map instance.
     */
    private HashMap<String, Profile> rtspList = new HashMap<>();

    /**
     * With isBuffered true and entries present, no network call is made; otherwise each profile is
     * asked for an RTSP URI, and because getProfiles caches, a refetch reuses the stored profiles
     * and only re-asks for URIs.
     */
    public HashMap<String, Profile> getRtspUrls(boolean isBuffered) {
        if(isBuffered && rtspList.size() > 0){
            // 미리 가져온 값이 있는경우 반환한다.
            return rtspList;
        }

        try {
            ProfilesResponse profilesResponse = getProfiles();
            // Without profiles the map is returned unchanged, which is empty on a first call.
            if (profilesResponse == null) {
                System.err.println("Failed to get profiles from " + ipAddress + ":" + port);
                return rtspList;
            }
            for (Profile profile : profilesResponse.body.profiles) {
                StreamURIResponse streamURIResponse = getStreamURI(profile, Transport.Protocols.RTSP);

                // A reply missing any link from body down to Uri is skipped rather than stored.
                if (streamURIResponse != null && streamURIResponse.body != null && streamURIResponse.body.streamURI != null
                        && streamURIResponse.body.streamURI.mediaURI != null && streamURIResponse.body.streamURI.mediaURI.Uri != null) {
                    String url = streamURIResponse.body.streamURI.mediaURI.Uri;
                    // Two profiles reporting the same URL collapse into one entry, the later
                    // profile winning.
                    rtspList.put(url, profile);
                }
            }
        }catch (Exception e){
            // Any exception ends the loop; URLs gathered before it stay in the map.
            e.printStackTrace();
        }

        return rtspList;
    }

    // HTTP URL POST 전송
    private String sendPost(String url, String data) throws Exception {

        URL obj = new URL(url);	// 호출할 URL을 넣어준다.
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        // For POST only - START
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "rentalio");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Content-Length", "" + data.length());
        con.setRequestProperty("Connection", "");
        con.setRequestProperty("Accept", "*/*");
        // Only reading is bounded, at 2000 ms; a reply slower than that ends the request without a
        // usable result.
        con.setReadTimeout(2000);

        con.setDoOutput(true);
        con.setDoInput(true);

        // Writing and closing the body completes the request before any response is read.
        DataOutputStream output = new DataOutputStream(con.getOutputStream());
        output.writeBytes(data);
        output.flush();
        output.close();
        // For POST only - END

        InputStream is = null;
        // An error status makes getInputStream throw; the error stream is read instead, so a fault
        // body still reaches the parser.
        try {
            is = con.getInputStream();
        }catch (Exception e){
            try {
                is = con.getErrorStream();
            }catch (Exception e1){}
        }

        if(is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                StringBuffer response = new StringBuffer();

                String inputLine;
                // Lines are joined without separators, so the XML comes back as one line.
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }

                return response.toString();
            } finally {
                // Reader and connection are released whether reading succeeds or throws.
                reader.close();
                con.disconnect();
            }
        }

        // With neither stream available, null is returned after disconnecting.
        con.disconnect();
        return null;
    }

    private Response readResponse(Request requestBody)  {
        String postData = requestBody.toString();
        try {
            String requestUrl = String.format("http://%s:%d%s", ipAddress, port, requestBody.getURL());
            String rawText = sendPost(requestUrl, postData);
            Response responseData = null;

            Class responseClass = null;

            // The request type alone selects the response class; an unlisted type leaves it null,
            // and null is returned without parsing.
            if (requestBody instanceof SystemDateRequest) {

                responseClass = SystemDateResponse.class;
            } else if (requestBody instanceof DeviceInfoRequest) {
                responseClass = DeviceInfoResponse.class;

            } else if (requestBody instanceof CapabilitiesRequest) {
                responseClass = CapabilitiesResponse.class;
            } else if (requestBody instanceof ProfilesRequest) {
                responseClass = ProfilesResponse.class;
            } else if (requestBody instanceof StreamURIRequest) {
                responseClass = StreamURIResponse.class;
            }

            if(responseClass !=  null){
                responseData = Response.deserialize(rawText, responseClass);
            }

            return responseData;
        } catch (Exception e) {
            // Network or parse errors, including a null body from sendPost, are printed and end in
            // null, so every caller must null-check the result.
            e.printStackTrace();
        }

        return null;
    }
}
