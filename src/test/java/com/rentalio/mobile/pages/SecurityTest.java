/*
 * Drives the Security page that an alarm intent opens, using settings that are fetched from a
 * PanelWebService serving stubs/panel/panel.json after logging in through WebService. The tests
 * enter passwords on the keypad dialog and check arming, disarming, the wrong-password message and
 * the valve dialog's requests. Results are read back from the page's views and from
 * panel.requests. Because state changes arrive through the page's polling of the panel, waitFor
 * checks its condition in real time while draining the main looper.
 */
package com.rentalio.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.WebService;
import com.rentalio.panel.PanelWebService;
import com.rentalio.utils.HttpHelper;

import java.io.File;
import java.net.BindException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The security page as an alarm tap opens it, against the panel stand-in on a port of 28200-28299. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    PanelWebService panel;
    ActivityController<MaestroMain> controller;
    Security page;

    @Before
    public void openSecurityPage() throws Exception {
        panel = new PanelWebService(new File("stubs/panel/panel.json"));
        int port = 28200;
        // Tries ports upward until start succeeds; a BindException on 28299 is rethrown, and any
        // other exception ends setup at once.
        for (; ; port++) {
            try {
                panel.start(port);
                break;
            } catch (BindException e) {
                if (port == 28299)
                    throw e;
            }
        }
        // A one-element array lets the anonymous listener store a result. login and getsettings
        // share the listener, so a later response overwrites an earlier one; onError leaves the
        // value unchanged.
        final String[] settings = new String[1];
        HttpHelper.ResponseListener<String> listener = new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String result, HashMap<String, List<String>> headers) {
                settings[0] = result;
            }

            @Override
            public void onError(int status, HashMap<String, List<String>> headers) {
            }
        };
        // The host is set first because login and getRequest are given paths only.
        WebService.getInstance().setHost("http://127.0.0.1:" + port);
        WebService.getInstance().login("/service/login?userName=admin&password=1234&deviceId=00", listener);
        WebService.getInstance().getRequest("/service/getsettings", listener);
        Intent intent = new Intent().putExtra("isLogin", true).putExtra("isAlarm", true).putExtra("settings", settings[0]);
        controller = Robolectric.buildActivity(MaestroMain.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        page = (Security) controller.get().getFragmentManager().findFragmentById(R.id.lyContent);
        // The page opened by the alarm intent must be tied to MaestroMain's security menu entry.
        assertEquals(controller.get().findMenu(R.drawable.drw_container_menu_security), page.getMenu());
        // The panel data starts disarmed, so reaching Disarmed also shows that the first status
        // has arrived.
        waitForState("Disarmed");
    }

    @After
    public void close() {
        // The activity is torn down before the server it talks to is stopped.
        controller.pause().stop().destroy();
        panel.stop();
    }

    @Test
    public void keypadButtonWhenDisarmedArmsWithTheRightPasswordAndThenDisarms() throws Exception {
        page.btnKeyPad.performClick();
        enter("4321");
        waitForState("Armed");
        // Counting the getsecuritysetting polls and waiting for one more makes the assertions see
        // state from a poll after the arm command, not only what was set when it was sent.
        int polls = polls();
        waitFor(() -> polls() > polls);
        assertEquals("Armed", page.txtAlarmState.getText().toString());
        // While armed, the standard arm button is disabled and night-mode arming stays available.
        assertFalse(page.btnStdArm.isEnabled());
        assertTrue(page.btnNightModeArm.isEnabled());

        page.btnKeyPad.performClick();
        enter("4321");
        waitForState("Disarmed");
        assertTrue(panel.requests.contains("GET /service/setsecuritymod?password=4321&mod=std_arm"));
        assertTrue(panel.requests.contains("GET /service/setsecuritymod?password=4321&mod=disarm"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLeavesTheState() throws Exception {
        page.btnNightModeArm.performClick();
        final TextView txtInfo = enter("1111");
        // The wrong password shows the message, and after the next poll the state is still
        // Disarmed.
        waitFor(() -> txtInfo.getText().toString().equals("Wrong password"));
        int polls = polls();
        waitFor(() -> polls() > polls);
        assertEquals("Disarmed", page.txtAlarmState.getText().toString());
        assertTrue(panel.requests.contains("GET /service/setsecuritymod?password=1111&mod=nightmode_arm"));
    }

    @Test
    public void valveActionsCallSetvalveWithTheValveIdAndValue() throws Exception {
        page.btnValve.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup valves = dialog.findViewById(R.id.lyValveContainer);
        // The panel data holds three valves. btnOff on the first sends value 0 for valve 501, and
        // rdoUp on the third sends value 2 for valve 503.
        assertEquals(3, valves.getChildCount());
        valves.getChildAt(0).findViewById(R.id.btnOff).performClick();
        valves.getChildAt(2).findViewById(R.id.rdoUp).performClick();
        waitFor(() -> panel.requests.contains("GET /service/setvalve?valve=501&value=0")
                && panel.requests.contains("GET /service/setvalve?valve=503&value=2"));
    }

    /** Types the password on the keypad that is showing and presses Enter; returns its info text. */
    TextView enter(String password) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup keypad = dialog.findViewById(R.id.lyKeypad);
        // For each digit this clicks every keypad child whose text equals it. Each child is cast
        // to TextView, and a digit with no key is skipped without error.
        for (char digit : password.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                View key = keypad.getChildAt(i);
                if (((TextView) key).getText().toString().equals(String.valueOf(digit)))
                    key.performClick();
            }
        }
        dialog.findViewById(R.id.txtEnter).performClick();
        return dialog.findViewById(R.id.txtInfo);
    }

    int polls() {
        int count = 0;
        // Counts the exact getsecuritysetting entries over an array copy of the requests, not over
        // the live list.
        for (String request : panel.requests.toArray(new String[0]))
            count += request.equals("GET /service/getsecuritysetting") ? 1 : 0;
        return count;
    }

    void waitForState(final String text) throws Exception {
        waitFor(() -> page.txtAlarmState.getText().toString().equals(text));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each wait and fails through assertTrue after 10 s. Between
        // checks it sleeps 20 ms of real time and runs the main looper's due tasks.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
