package com.rentalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.panel.PanelWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Runs the app as a user starts it: the panel stand-in, a saved home, SplashScreen through the
 * login to MaestroMain.
 */
public class AppRunner {

    /** The panel stand-in on the given port, or on the first free one of 28000-28099 for 0. */
    public static PanelWebService startPanel(int port) throws Exception {
        PanelWebService panel = new PanelWebService(new File("stubs/panel/panel.json"));
        for (int p = port == 0 ? 28000 : port; ; p++) {
            try {
                panel.start(p);
                panelPort = p;
                return panel;
            } catch (BindException e) {
                if (port != 0 || p == 28099)
                    throw e;
            }
        }
    }

    public static int panelPort;
    static List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    public static <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** Closes every activity started here, which ends the pages' polling threads. */
    public static void finish() {
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        started.clear();
    }

    /** Saves one home as LoginSettings does: local, reached at 127.0.0.1 on the panel's port. */
    public static Connection saveHome(String userName, String password) {
        Connection home = new Connection();
        home.setConnectionName("My Home");
        home.setUserName(userName);
        home.setPassword(password);
        home.setInternalIp("127.0.0.1");
        home.setExternalIp("127.0.0.1");
        home.setPort(panelPort + "");
        home.setSerialNumber("");
        home.setLogin(true);
        home.setLastLogin(System.currentTimeMillis());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Connections", new Gson().toJson(Collections.singletonMap(home.toId(), home))).commit();
        return home;
    }

    /** Starts SplashScreen, with permissions granted, and returns it once it has opened MaestroMain. */
    public static Activity runSplash(List<Activity> screens) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ShadowSettings.setCanDrawOverlays(true);
        Activity splash = start(Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("isAlarm", Boolean.getBoolean("alarm"))));
        screens.add(splash);
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null)
            Robolectric.buildService(ProxyService.class, service).create().startCommand(0, 1);
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        MaestroMain main = start(Robolectric.buildActivity(MaestroMain.class, next));
        shadowOf(Looper.getMainLooper()).idle();
        screens.add(main);
        return main;
    }

    /** The texts a user sees on the activity's window, one a line; an empty field shows its hint. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null)
                text = "[" + ((EditText) view).getHint() + "]";
            if (text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Writes a picture of the activity's window to target/screens/NAME.png. */
    public static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
