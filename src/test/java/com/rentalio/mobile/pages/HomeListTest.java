/*
 * Exercises the home list, where saved connections are shown, against the PanelWebService that
 * AppRunner starts. One test adds a home through LoginSettings and checks the back key, the
 * Connections preference and the row status reaching Ready, then deletes the row by swipe. Another
 * edits a home and checks that it keeps one row. A third fills LoginSettings by feeding QR codes
 * of two text forms into QRCodeView's camera preview. Before each test the panel is started and
 * the activity opened with isLogin false; afterwards AppRunner finishes the app and the panel is
 * stopped.
 */
package com.rentalio.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rentalio.barcode.QRCodeView;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.AppRunner;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.panel.PanelWebService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    PanelWebService panel;
    MaestroMain main;

    @Before
    public void openHomeList() throws Exception {
        // The panel is started before the activity so rows built from saved connections can reach
        // it; isLogin false opens on the home list, which the first test casts to HomeList.
        panel = AppRunner.startPanel(0);
        main = AppRunner.start(Robolectric.buildActivity(MaestroMain.class, new Intent().putExtra("isLogin", false)));
        idle(0);
    }

    @After
    public void close() {
        AppRunner.finish();
        panel.stop();
    }

    /**
     * Advances the paused main looper's clock by ms and runs each task due by then; idle(0) only
     * runs tasks already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Read afresh on each call, so after a navigation it returns the page now in lyContent.
     */
    Page page() {
        return (Page) main.getFragmentManager().findFragmentById(R.id.lyContent);
    }

    void type(int id, String text) {
        ((EditText) page().getView().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    /**
     * Sends a horizontal drag through the row's parent list, as a finger would: DOWN at fromX, a
     * MOVE halfway, a MOVE at toX, then UP, 50 ms apart, all at the row's vertical centre. With
     * 300 to 60 the middle MOVE is at 180, a 240 px leftward drag that opens the swipe menu.
     */
    void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getTop() + view.getHeight() / 2f;
        ViewGroup list = (ViewGroup) view.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void addedHomeIsSavedListedAndDeletedBySwipe() throws Exception {
        HomeList homeList = (HomeList) page();
        page().getView().findViewById(R.id.btnAdd).performClick();
        idle(0);
        assertTrue(page() instanceof LoginSettings);
        // Back from LoginSettings must bring back the same HomeList instance, not a new one.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertSame(homeList, page());

        page().getView().findViewById(R.id.btnAdd).performClick();
        idle(0);
        type(R.id.txtConnectionName, "Villa");
        type(R.id.txtUserName, "admin");
        type(R.id.txtPassword, "1234");
        type(R.id.txtInternalIp, "127.0.0.1");
        type(R.id.txtExternalIp, "127.0.0.1");
        type(R.id.txtPort, AppRunner.panelPort + "");
        page().getView().findViewById(R.id.btnSave).performClick();
        // Checked before any idle, which shows that saving writes the connection to the
        // preferences at once.
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Connections", "");
        assertTrue(saved, saved.contains("\"connectionName\":\"Villa\""));
        idle(1000);

        ViewGroup lstHome = page().getView().findViewById(R.id.lstHome);
        assertEquals(1, lstHome.getChildCount());
        View row = lstHome.getChildAt(0);
        assertEquals("Villa", ((TextView) row.findViewById(R.id.mnuTitle)).getText().toString());
        // Waits up to 5 s of real time, advancing the looper 100 ms per round, until the row's
        // status reads Ready.
        for (long end = System.currentTimeMillis() + 5000; !"Ready".equals(((TextView) row.findViewById(R.id.mnuConnected)).getText().toString()) && System.currentTimeMillis() < end; )
            idle(100);
        assertEquals("Ready", ((TextView) row.findViewById(R.id.mnuConnected)).getText().toString());

        swipe(row, 300, 60);
        assertTrue(((SwipeMenuLayout) row).isOpen());
        // Child 1 of the SwipeMenuLayout holds the menu; its item 0 edits, as the next test uses,
        // and item 1 deletes.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        assertEquals("Delete", ((TextView) menu.getChildAt(1)).getText().toString());
        menu.getChildAt(1).performClick();
        idle(0);
        // With its only connection deleted, the stored map is an empty JSON object.
        assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Connections", ""));
        assertEquals(0, ((ViewGroup) page().getView().findViewById(R.id.lstHome)).getChildCount());
    }

    @Test
    public void anEditedHomeKeepsOneRowThatDeleteRemoves() throws Exception {
        // A connection is saved and a second activity built, so this list starts with one row; the
        // main from setup is replaced.
        AppRunner.saveHome("admin", "1234");
        main = AppRunner.start(Robolectric.buildActivity(MaestroMain.class, new Intent().putExtra("isLogin", false)));
        idle(0);
        ViewGroup row = (ViewGroup) ((ViewGroup) page().getView().findViewById(R.id.lstHome)).getChildAt(0);
        swipe(row, 300, 60);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        idle(0);
        // Only the port changes before saving, so the existing row must be updated and the count
        // below stays 1.
        type(R.id.txtPort, "28098");
        page().getView().findViewById(R.id.btnSave).performClick();
        idle(1000);

        ViewGroup lstHome = page().getView().findViewById(R.id.lstHome);
        assertEquals(1, lstHome.getChildCount());
        // The list is rebuilt after saving, so the row is looked up again.
        row = (ViewGroup) lstHome.getChildAt(0);
        swipe(row, 300, 60);
        ((ViewGroup) row.getChildAt(1)).getChildAt(1).performClick();
        idle(0);
        assertEquals(0, ((ViewGroup) page().getView().findViewById(R.id.lstHome)).getChildCount());
    }

    /**
     * Opens the scanner and fires surfaceCreated on the fake holder so QRCodeView starts its
     * camera. It then reads the camera out of private fields and feeds it one preview frame that
     * holds text as a QR code.
     */
    void scan(String text) throws Exception {
        page().getView().findViewById(R.id.btnQrCode).performClick();
        idle(0);
        QRCodeView view = page().getView().findViewById(R.id.barcodeReader);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // These are private field names of QRCodeView and CameraSource; renaming either breaks the
        // reflection.
        Field source = QRCodeView.class.getDeclaredField("mCameraSource");
        source.setAccessible(true);
        Field field = CameraSource.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(source.get(view));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the preview size so each matrix cell maps to exactly one luminance
        // byte.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // width*height*3/2 bytes in all; for 640x480 that is 460800. Filling with 128 leaves the
        // chroma neutral, and the loop then sets each luminance byte to 0 for a dark module or 255
        // for a light one.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        idle(0);
    }

    @Test
    public void qrCodeOfEitherFormFillsLoginSettings() throws Exception {
        // The camera permission and a back-facing camera must exist before the scanner can open
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        page().getView().findViewById(R.id.btnAdd).performClick();
        idle(0);

        // The array form carries serial number, port, two addresses, user name and password; it
        // selects connection type 1, and the connection name defaults to Home 1.
        scan("[\"PNL0002\", 8080, \"127.0.0.2\", \"127.0.0.3\", \"owner\", \"secret\"]");
        assertTrue(page() instanceof LoginSettings);
        assertEquals(1, ((Spinner) page().getView().findViewById(R.id.cboConnectionType)).getSelectedItemPosition());
        assertEquals("PNL0002 owner secret Home 1", text(R.id.txtSerialNo) + " " + text(R.id.txtUserName) + " " + text(R.id.txtPassword) + " " + text(R.id.txtConnectionName));

        // The key:value form selects type 0, fills both addresses and the port, and hides the
        // serial number field.
        scan("localIp:127.0.0.4,internetIp:127.0.0.5,internetPort:28001,userName:guest,password:pw");
        assertEquals(0, ((Spinner) page().getView().findViewById(R.id.cboConnectionType)).getSelectedItemPosition());
        assertEquals("127.0.0.4 127.0.0.5 28001 guest pw", text(R.id.txtInternalIp) + " " + text(R.id.txtExternalIp) + " " + text(R.id.txtPort) + " " + text(R.id.txtUserName) + " " + text(R.id.txtPassword));
        assertFalse(page().getView().findViewById(R.id.txtSerialNo).isShown());
    }
}
