/*
 * Talks ONVIF to an IpCamera started once for the class on port 18510 with user admin and password
 * secret. The first test walks device information, capabilities, profiles and stream URIs, then
 * checks that getProfiles returns the same object on a second call. The second test shows that a
 * refused profiles request is not kept: after setPassword the next call succeeds. The third points
 * at port 18511 and expects nulls and an empty URL map.
 */
package com.rentalio.camera.onvif.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.rentalio.camera.onvif.schema.request.StreamURI.Transport;
import com.rentalio.camera.onvif.schema.response.Profiles.Profile;
import com.rentalio.camera.onvif.schema.response.Profiles.ProfilesResponse;
import com.rentalio.camera.onvif.schema.response.Profiles.VideoEncoderConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import standin.camera.IpCamera;

public class DeviceTest {
    /**
     * Fixed, so it must be free on the test host. All three tests share the one camera.
     */
    static final int PORT = 18510;
    static IpCamera camera = new IpCamera("admin", "secret");

    @BeforeClass
    public static void start() throws Exception {
        camera.start(PORT);
    }

    @AfterClass
    public static void stop() throws Exception {
        camera.stop();
    }

    @Test
    public void readsDeviceInformationProfilesAndStreamUris() {
        Device device = new Device("127.0.0.1", PORT, "admin", "secret");
        assertEquals("IpCamera", device.getDeviceInfo().body.deviceInfo.model);
        // The media address echoes the host and port the Device was built with.
        assertEquals("http://127.0.0.1:" + PORT + "/onvif/media_service",
                device.getCabalitities().body.capabilities.get(0).media.xAddr);

        ProfilesResponse profiles = device.getProfiles();
        // Index 1 is the second of the camera's two profiles, the 360-line H264 one served at /1.
        Profile sub = profiles.body.profiles.get(1);
        assertEquals("Profile_2", sub.token);
        assertEquals(VideoEncoderConfiguration.Encoding.H264, sub.videoEncoderConfiguration.encoding);
        assertEquals(Integer.valueOf(360), sub.videoEncoderConfiguration.resolution.height);
        assertEquals("rtsp://127.0.0.1:" + PORT + "/1",
                device.getStreamURI(sub, Transport.Protocols.TCP).body.streamURI.mediaURI.Uri);

        // getRtspUrls returns a map keyed by URL, with one key per profile: /0 and /1.
        assertEquals(new HashSet<>(Arrays.asList("rtsp://127.0.0.1:" + PORT + "/0", "rtsp://127.0.0.1:" + PORT + "/1")),
                device.getRtspUrls(false).keySet());
        // Same instance: the successful answer is kept and not fetched again.
        assertSame(profiles, device.getProfiles());
    }

    @Test
    public void refusedProfilesAreNotKeptAndAskedAgain() {
        Device device = new Device("127.0.0.1", PORT, "admin", "wrong");
        assertNull(device.getProfiles());
        // With the wrong password, capabilities come back as a fault carrying the reason text,
        // while device information still answers.
        assertEquals("Sender not authorized", device.getCabalitities().body.fault.reason.text.value);
        assertNotNull(device.getDeviceInfo().body.deviceInfo);

        device.setPassword("secret");
        assertEquals(2, device.getProfiles().body.profiles.size());
    }

    @Test
    public void unreachableDeviceGivesNoAnswer() {
        // This constructor takes no credentials.
        Device device = new Device("127.0.0.1", PORT + 1);
        assertNull(device.getProfiles());
        assertNull(device.getSystemAndTime());
        // An unreachable device gives an empty map, not null.
        assertEquals(0, device.getRtspUrls(true).size());
    }
}
