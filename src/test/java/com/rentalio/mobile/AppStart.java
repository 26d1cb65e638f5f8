/*
 * Starts the panel service and the app once and prints what each screen shows. The saved home uses
 * admin with 1234, and the side menu searched is the one on the MaestroMain returned by runSplash.
 * A matching top-level entry is clicked as a list item, and a matching sub-entry is opened through
 * prepairPage. The looper then runs about 2 s so the chosen page can load. The finally block
 * closes every activity before stopping the panel.
 */
package com.rentalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.panel.PanelWebService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * README start: the panel stand-in on -Dpanel.port (28080) and the app from SplashScreen, with one
 * saved home or, with -Dhome=none, none; -Dmenu=TEXT then picks that side-menu entry or
 * sub-entry. Prints each screen's texts and writes its picture under target/screens/. Not part of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 28080. With a port given, a busy port throws
        // BindException instead of moving on to another.
        PanelWebService panel = AppRunner.startPanel(Integer.getInteger("panel.port", 28080));
        try {
            if (!"none".equals(System.getProperty("home")))
                AppRunner.saveHome("admin", "1234");
            List<Activity> screens = new ArrayList<Activity>();
            MaestroMain main = (MaestroMain) AppRunner.runSplash(screens);
            ListView lstMenu = main.findViewById(R.id.lstMenu);
            // The condition rechecks menu, so nothing is clicked without -Dmenu. Every entry and
            // sub-entry is compared, so each match is acted on.
            for (int i = 0; System.getProperty("menu") != null && i < lstMenu.getAdapter().getCount(); i++) {
                Menu menu = (Menu) lstMenu.getAdapter().getItem(i);
                if (menu.getText().equals(System.getProperty("menu")))
                    lstMenu.performItemClick(null, i, i);
                for (Menu item : menu.getSubMenu()) {
                    if (item.getText().equals(System.getProperty("menu")))
                        main.prepairPage(item);
                }
            }
            // 40 rounds, each with 50 ms of real sleep and 50 ms of looper time.
            for (int i = 0; System.getProperty("menu") != null && i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            for (Activity screen : screens) {
                String name = screen.getClass().getSimpleName();
                // The page is the fragment in lyContent. Its class name follows the activity's
                // name and a dash in the printed name and the picture's file name.
                Fragment page = screen.getFragmentManager().findFragmentById(R.id.lyContent);
                if (page != null)
                    name += "-" + page.getClass().getSimpleName();
                System.out.println("== " + name + " -> " + AppRunner.picture(screen, name));
                for (String text : AppRunner.texts(screen))
                    System.out.println("   " + text);
            }
            // Only the latest toast is printed.
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("== Panel requests:");
            for (String request : panel.requests)
                System.out.println("   " + request);
        } finally {
            // Activities are closed before the panel stops, which ends their polling threads
            // first.
            AppRunner.finish();
            panel.stop();
        }
    }
}
