/*
 * Builds one window by hand in a plain Activity: a left column of font widgets and spinners, a
 * free middle and a right column with the StreamView above the UICall. It then opens the contact
 * dialog, starts the clocks, the call and the stream, drags the stream once and waits. The
 * StreamView's getHolder is overridden to return the holder field, so the stream's frames land in
 * the surface bitmap, which picture later lays over the window's own drawing. The local idle moves
 * the main looper's clock forward in 20 ms steps while real time passes.
 */
package com.rentalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrono.test.R;
import com.rentalio.camera.mjpeg.SizeType;
import com.rentalio.camera.mjpeg.StreamView;
import com.rentalio.camera.preview.CameraHelper;
import com.rentalio.sip.contact.Contact;
import com.rentalio.sip.ui.UICall;
import com.rentalio.sip.ui.UIContactList;
import com.rentalio.thread.SingleThreadExecuter;
import com.rentalio.ui.elements.UIClockControl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.camera.IpCamera;

/**
 * README start: the widgets no app screen places, hosted in one window built here: the font
 * widgets of com.rentalio.ui.elements and com.android.uicontrols, a clock, a StreamView playing
 * the camera stand-in and dragged once, a call opened in UICall, and UIContactList showing three
 * contacts in its dialog; the camera preview opened and closed with CameraHelper. Prints the
 * visible texts and the camera's pan/tilt and writes target/screens/Widgets.png. Not part of the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h640dp-land-hdpi")
public class WidgetStart {
    // Robolectric's surface holder gives no canvas: this one stands for the StreamView's surface.
    Bitmap surface;
    /**
     * lockCanvas wraps whatever surface holds at that moment, so surface has to exist before the
     * stream draws; start() creates it before playback begins.
     */
    final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(surface);
        }
    };

    @Test
    public void start() throws Exception {
        IpCamera camera = new IpCamera(null, null);
        // start returns the port the camera listens on, which the stream connects to below.
        int port = camera.start(0);
        final Activity activity = AppRunner.start(Robolectric.buildActivity(Activity.class));
        LinearLayout root = new LinearLayout(activity);
        LinearLayout left = new LinearLayout(activity);
        LinearLayout right = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        right.setOrientation(LinearLayout.VERTICAL);
        // the middle half stays free: UIContactList's dialog covers it
        root.addView(left, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(new View(activity), new LinearLayout.LayoutParams(0, -1, 2));
        root.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

        UIClockControl clock = new UIClockControl(activity);
        clock.setBackgroundColor(0xFF202830);
        // The clock posts its updates through the activity's UI thread.
        clock.setMainThreadHandler(activity::runOnUiThread);
        left.addView(clock);
        // Every widget gets the fontName attribute; the radio button also gets a button drawable,
        // image and text gravity and a minimum height.
        AttributeSet font = Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "neosanspro-bold").build();
        AttributeSet radio = Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "neosanspro-bold")
                .addAttribute(android.R.attr.button, "@android:drawable/btn_radio").addAttribute(R.attr.imgGravity, "top")
                .addAttribute(android.R.attr.gravity, "bottom").addAttribute(android.R.attr.minHeight, "80dp").build();
        TextView[] fields = {new com.rentalio.ui.elements.UITextView(activity, font),
                new com.rentalio.ui.elements.UIEditView(activity, font),
                new com.rentalio.ui.elements.Button(activity, font), new com.rentalio.ui.elements.CheckBox(activity, font),
                new com.rentalio.ui.elements.RadioButton(activity, radio),
                new com.android.uicontrols.EditText(activity, font), new com.android.uicontrols.Button(activity, font),
                new com.android.uicontrols.CheckBox(activity, font)};
        for (TextView field : fields) {
            // Each field shows its class name with "com." or "com.rentalio." cut off:
            // com.rentalio.ui.elements.UITextView shows "ui.elements.UITextView" and
            // com.android.uicontrols.EditText shows "android.uicontrols.EditText".
            field.setText(field.getClass().getName().replaceAll("com\\.(rentalio\\.)?", ""));
            left.addView(field);
        }
        android.widget.Spinner[] spinners = {new com.rentalio.ui.elements.Spinner(activity, font),
                new com.android.uicontrols.Spinner(activity, font)};
        for (android.widget.Spinner spinner : spinners) {
            // A one-item adapter so each spinner shows its own shortened class name the same way.
            spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                    new String[]{spinner.getClass().getName().replaceAll("com\\.(rentalio\\.)?", "")}));
            left.addView(spinner);
        }

        final StreamView stream = new StreamView(activity, null) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        stream.setDisplayMode(SizeType.best_fit);
        // Height weights 1 here and 3 for the call give the stream a quarter of the right column
        // and the call three quarters.
        right.addView(stream, new LinearLayout.LayoutParams(-1, 0, 1));
        UICall call = new UICall(activity, null);
        // accept and reject do nothing, so the buttons only change the widget; UI work is
        // forwarded to the activity's thread.
        call.setControlHandler(new UICall.UICallControlHandler() {
            public void accept() {
            }

            public void reject() {
            }

            public void runOnUiThread(Runnable runnable) {
                activity.runOnUiThread(runnable);
            }
        });
        right.addView(call, new LinearLayout.LayoutParams(-1, 0, 3));
        activity.setContentView(root);
        activity.getActionBar().hide();
        // Runs layout, so the stream has a size before the surface bitmap is created from it; a
        // zero size would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<String, Contact> contacts = new HashMap<String, Contact>();
        contacts.put("101", new Contact(101, "Door 1", "127.0.0.1", 5060));
        contacts.put("102", new Contact(102, "Garden gate", "127.0.0.1", 5062));
        contacts.put("200", new Contact(200, "Concierge", "127.0.0.1", 5064));
        contacts.get("101").setDescription("Main entrance");
        contacts.get("200").setType(Contact.ContactType.Console);
        // The dialog opens over the window's middle; its decor view is collected and drawn on its
        // own later.
        new UIContactList(activity, false).show(contacts);

        // One executor ticks both the clock and the call, and it is closed before the call at the
        // end.
        SingleThreadExecuter clocks = new SingleThreadExecuter(200, "Clocks").register(clock).register(call);
        clocks.open();
        call.open(contacts.get("101"), UICall.OpenStyle.ACCEPT);
        // Sized from the laid-out stream, then reported to the stream as its surface size.
        surface = Bitmap.createBitmap(stream.getWidth(), stream.getHeight(), Bitmap.Config.ARGB_8888);
        stream.surfaceChanged(holder, PixelFormat.TRANSLUCENT, stream.getWidth(), stream.getHeight());
        // Playback reads from the camera started above on loopback.
        stream.setServerInfo("127.0.0.1", port);
        stream.startPlayback();
        idle(1500);
        // A 40 px drag to the right over 20 ms; the camera's pan and tilt are printed afterwards
        // to show what the drag sent.
        stream.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 100, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 100, 0));
        idle(1500);

        CameraHelper preview = CameraHelper.getInstance();
        // Both results are printed; nothing in this test is asserted.
        System.out.println("== CameraHelper: open " + preview.open() + ", close " + preview.close());
        System.out.println("== Camera stand-in after the drag: pan " + camera.pan + ", tilt " + camera.tilt);
        List<String> texts = AppRunner.texts(activity);
        // The dialog is its own window, so its texts are collected apart from the activity's.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppRunner.collect(dialog, texts);
        System.out.println("== Widgets -> " + picture(activity.getWindow().getDecorView(), stream, dialog));
        for (String text : texts)
            System.out.println("   " + text);
        // Stops the stream before its camera, and the clocks before the call they tick.
        stream.stopPlayback();
        clocks.close();
        call.close(UICall.CloseStyle.CLOSED_DIALOG);
        AppRunner.finish();
        camera.stop();
    }

    static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // idleFor also moves the looper's clock by 20 ms, so delayed tasks come due, unlike
            // VoipActivityTest.idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The screen as the display composes it: the window, the StreamView's surface, the dialog centred on top. */
    File picture(View window, View stream, View dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        int[] at = new int[2];
        stream.getLocationInWindow(at);
        // The surface bitmap is painted on top at the stream's position in the window, as the
        // display composes a surface over its window.
        canvas.drawBitmap(surface, at[0], at[1], null);
        // Centres the dialog using integer division: a 400 by 300 px dialog in a 1000 by 600 px
        // window is drawn from (300, 150).
        canvas.translate((window.getWidth() - dialog.getWidth()) / 2, (window.getHeight() - dialog.getHeight()) / 2);
        dialog.draw(canvas);
        File file = new File("target/screens/Widgets.png");
        // Creates target/screens if missing; the PNG is overwritten on each run.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
