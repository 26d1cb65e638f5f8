/*
 * Checks the camera page that MaestroMain opens for a settings JSON listing three Camera controls.
 * The page's info text shows first, and the picker dialog offers only the controls with mobile
 * true. A picked camera plays from the local IpCamera, and one whose port has no server shows the
 * connection error. The test sets main and starts the camera; pick and waitForInfo then drive the
 * main looper, and stop removes the page before stopping the camera.
 */
package com.rentalio.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.IpCamera;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    // the camera stand-in answers on 18600; nothing listens on 18601
    final IpCamera camera = new IpCamera(null, null);
    MaestroMain main;

    @After
    public void stop() throws Exception {
        // commitNow removes the page at once, so its teardown runs while the camera server is
        // still up, before camera.stop.
        main.getFragmentManager().beginTransaction().remove(main.getFragmentManager().findFragmentById(R.id.lyContent)).commitNow();
        camera.stop();
    }

    void pick(String name) {
        // Opens the camera dialog, lets it show, then clicks each laid-out row whose mnuTitle
        // equals name. Only rows already created as list children are seen, and no match leaves
        // the dialog open.
        main.findViewById(R.id.imgCameras).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lstHome);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.mnuTitle)).getText().toString().equals(name))
                list.performItemClick(row, i, 0);
        }
        // Gives work posted up to 100 ms after the click a chance to run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until txtInfo shows the text given (null: until it is hidden). */
    String waitForInfo(String text) throws InterruptedException {
        TextView txtInfo = main.findViewById(R.id.txtInfo);
        // Polls in real time for up to 10 s, 20 ms apart, because playback and connection errors
        // come from other threads and reach txtInfo only through main-looper posts, which idle
        // runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text == null ? txtInfo.getVisibility() != View.VISIBLE
                    : txtInfo.getVisibility() == View.VISIBLE && txtInfo.getText().toString().equals(text))
                break;
        }
        // On timeout this returns whatever is shown, so the caller's assertEquals reports the
        // actual text or null instead of failing here.
        return txtInfo.getVisibility() == View.VISIBLE ? txtInfo.getText().toString() : null;
    }

    @Test(timeout = 60000)
    public void pickedCameraPlaysAndOneThatDoesNotAnswerShowsTheError() throws Exception {
        camera.start(18600);
        // Office is not marked for mobile and Garage points at port 18601, so the picker lists two
        // cameras and Garage fails to connect.
        String settings = "{\"pageList\":[{\"uuId\":\"c1\",\"pageType\":\"Cameras\",\"name\":\"Cameras\",\"controls\":["
                + "{\"type\":\"Camera\",\"mobile\":true,\"name\":\"Gate\",\"rtspUrl\":\"rtsp://127.0.0.1:18600/1\"},"
                + "{\"type\":\"Camera\",\"mobile\":false,\"name\":\"Office\",\"rtspUrl\":\"rtsp://127.0.0.1:18600/0\"},"
                + "{\"type\":\"Camera\",\"mobile\":true,\"name\":\"Garage\",\"rtspUrl\":\"rtsp://127.0.0.1:18601/0\"}]}]}";
        main = Robolectric.buildActivity(MaestroMain.class, new Intent(RuntimeEnvironment.getApplication(), MaestroMain.class)
                .putExtra("isLogin", true).putExtra("settings", settings)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String info = RuntimeEnvironment.getApplication().getString(R.string.str_camera_view_info);
        assertEquals(info, waitForInfo(info));

        // only the cameras marked for mobile are offered
        main.findViewById(R.id.imgCameras).performClick();
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstHome)).getCount());
        // Dismissed so that pick opens a new dialog and getLatestDialog returns that one.
        ShadowDialog.getLatestDialog().dismiss();

        pick("Gate");
        assertEquals(null, waitForInfo(null));
        assertEquals("Gate", ((TextView) main.findViewById(R.id.txtCameraTitle)).getText().toString());
        // The camera holds a single session, and it is in the PLAYING state.
        assertEquals("[PLAYING]", camera.sessions.values().toString());

        String error = RuntimeEnvironment.getApplication().getString(R.string.str_connection_view_connerror);
        pick("Garage");
        assertEquals(error, waitForInfo(error));
    }
}
