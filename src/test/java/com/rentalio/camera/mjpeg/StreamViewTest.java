/*
 * Plays the MJPEG stream of an IpCamera on a free local port through a StreamView that draws into
 * a 320x240 bitmap, then checks pixels and the camera's pan and tilt. Each test gets the camera
 * and playback started in @Before and stopped in @After. await polls a condition every 10 ms up to
 * 1000 times, idling the Robolectric main looper between polls so posted UI work runs, and fails
 * if the condition is still false at the end.
 */
package com.rentalio.camera.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.Callable;

import standin.camera.IpCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamViewTest {
    // a free port for each test: the one before may still hold its own
    int port;
    // Robolectric's surface holder gives no canvas; this one draws into a bitmap.
    static final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    /**
     * Static and shared by every test. Each lockCanvas returns a new Canvas on the same bitmap, so
     * frames accumulate in one picture.
     */
    static final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    };

    /**
     * JUnit builds a new test instance for each test, so each test gets its own camera.
     */
    IpCamera camera = new IpCamera(null, null);
    StreamView view;

    @Before
    public void startPlayback() throws Exception {
        // Port 0 lets the camera choose a free port, and start returns the port it bound for the
        // view to use.
        port = camera.start(0);
        // Cleared so a test cannot pass on pixels drawn by the previous test.
        screen.eraseColor(Color.TRANSPARENT);
        // getHolder is overridden so every draw the view makes lands in the bitmap holder.
        view = new StreamView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        view.setServerInfo("127.0.0.1", port);
        // Called by hand with the bitmap's size, because no real surface reports one.
        view.surfaceChanged(holder, 0, 320, 240);
        view.startPlayback();
    }

    @After
    public void stop() throws Exception {
        view.stopPlayback();
        camera.stop();
    }

    void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s plus looper time, before the final assert
        // decides.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void drawsFramesItFetchesOneAfterAnother() throws Exception {
        // the camera's light square sits in the middle of a dark blue frame
        await(() -> Color.blue(screen.getPixel(10, 10)) > 60 && Color.red(screen.getPixel(160, 120)) > 200);
        // the next frames show where the camera turned
        camera.pan = 5;
        // With pan 5 the red square is expected 50 px right of the centre x=160 and gone from
        // x=150.
        await(() -> Color.red(screen.getPixel(210, 120)) > 200 && Color.red(screen.getPixel(150, 120)) < 60);
    }

    @Test
    public void dragSendsPanCommandsAndReleaseStops() throws Exception {
        // Down at (100,100), then a move to (130,105), which is 30 px right and 5 px down, is
        // expected to set pan to 1.
        view.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouch(view, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 105, 0));
        await(() -> camera.pan == 1);
        // The next move to (131,80) is 1 px right and 25 px up, which is expected to set tilt to
        // -1.
        view.onTouch(view, MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 131, 80, 0));
        await(() -> camera.tilt == -1);
        // Release must send command 5 while pan stays 1, so stopping keeps the position already
        // reached.
        view.onTouch(view, MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 131, 80, 0));
        await(() -> camera.lastCommand == 5);
        assertEquals(1, camera.pan);
    }
}
