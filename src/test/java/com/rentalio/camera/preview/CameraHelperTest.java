/*
 * Drives CameraHelper's singleton under Robolectric's camera shadow. open starts a preview at 90
 * degrees with three NV21 callback buffers, and each frame's buffer is queued back. A second open
 * keeps the same Camera. close releases it, clears mCamera, and still returns true when called
 * again.
 */
package com.rentalio.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void opensThePreviewWithThreeFrameBuffersAndReleasesItOnClose() {
        CameraHelper helper = CameraHelper.getInstance();
        assertTrue(helper.open());
        Camera camera = helper.mCamera;
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertEquals(90, shadow.getDisplayOrientation());

        // NV21 takes 12 bits a pixel: one buffer holds width * height * 1.5 bytes
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(3, shadow.getAddedCallbackBuffers().size());
        // For example, a 640x480 preview needs 640*480*3/2 = 460800 bytes per buffer.
        assertEquals(size.width * size.height * 3 / 2, shadow.getAddedCallbackBuffers().get(0).length);

        // a frame's buffer goes straight back to the queue
        byte[] frame = shadow.getAddedCallbackBuffers().get(0);
        shadow.invokePreviewCallback(frame);
        // Index 3: after the three initial buffers, the frame is added back as the fourth entry,
        // and it is the same array.
        assertSame(frame, shadow.getAddedCallbackBuffers().get(3));

        assertTrue(helper.open());
        assertSame(camera, helper.mCamera);

        assertTrue(helper.close());
        assertTrue(shadow.isReleased());
        assertNull(helper.mCamera);
        assertTrue(helper.close());
    }
}
