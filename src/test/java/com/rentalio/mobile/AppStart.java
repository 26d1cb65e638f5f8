package com.rentalio.mobile;

import android.app.Activity;
import android.app.Fragment;

import android.os.Looper;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.panel.PanelWebService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * README start: the panel stand-in on -Dpanel.port (28080) and the app from SplashScreen, with one
 * saved home or, with -Dhome=none, none. Prints each screen's texts and writes its picture under
 * target/screens/; -Dmenu=TITLE,... then opens those side-menu entries one after another. Not part
 * of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        PanelWebService panel = AppRunner.startPanel(Integer.getInteger("panel.port", 28080));
        try {
            if (!"none".equals(System.getProperty("home")))
                AppRunner.saveHome("admin", "1234");
            List<Activity> screens = new ArrayList<Activity>();
            AppRunner.runSplash(screens);
            for (Activity screen : screens)
                show(screen, "");
            for (String title : System.getProperty("menu", "").split(",")) {
                MaestroMain main = (MaestroMain) screens.get(screens.size() - 1);
                for (Menu menu : main.menus) {
                    for (Menu item : menu.getSubMenu().isEmpty() ? Collections.singletonList(menu) : menu.getSubMenu()) {
                        if (item.getText().equals(title))
                            main.prepairPage(item);
                    }
                }
                for (int i = 0; i < 30 && !title.isEmpty(); i++) {
                    Thread.sleep(50);
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                if (!title.isEmpty())
                    show(main, "-" + title.replace(' ', '_'));
            }
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("== Panel requests:");
            for (String request : panel.requests)
                System.out.println("   " + request);
        } finally {
            AppRunner.finish();
            panel.stop();
        }
    }

    static void show(Activity screen, String suffix) throws Exception {
        String name = screen.getClass().getSimpleName();
        Fragment page = screen.getFragmentManager().findFragmentById(R.id.lyContent);
        if (page != null)
            name += "-" + page.getClass().getSimpleName() + suffix;
        System.out.println("== " + name + " -> " + AppRunner.picture(screen, name));
        for (String text : AppRunner.texts(screen))
            System.out.println("   " + text);
    }
}
