/*
 * Tests the Settings page, reached from the side menu after a splash-screen login through
 * AppRunner, with a second saved home named Cottage stored beside the first. The tests cover
 * showing and saving the getsetting values, rejecting a blank account, leaving on a login error,
 * logging out on exit, and switching homes through the home dialog. request() reads what the page
 * sent from panel.requests. waitUntil alternates real sleeps with looper idling, so both server
 * replies and main-thread posts progress.
 */
package com.rentalio.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.AppRunner;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.SplashScreen;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.panel.PanelWebService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    PanelWebService panel;
    MaestroMain main;
    Connection cottage;

    @Before
    public void openSettings() throws Exception {
        // Loops until startPanel returns a service, moving up one port per BindException; at 28399
        // the exception is rethrown.
        for (int port = 28300; panel == null; port++) {
            try {
                panel = AppRunner.startPanel(port);
            } catch (BindException e) {
                if (port == 28399)
                    throw e;
            }
        }
        Connection home = AppRunner.saveHome("admin", "1234");
        // The Gson round trip makes a separate copy of the saved home, so changing cottage leaves
        // home as stored. Cottage gets its own name and internal address, login false and
        // lastLogin 1.
        cottage = new Gson().fromJson(new Gson().toJson(home), Connection.class);
        cottage.setConnectionName("Cottage");
        cottage.setInternalIp("127.0.0.2");
        cottage.setLogin(false);
        cottage.setLastLogin(1);
        // Reads back the map that saveHome stored, adds cottage under its toId key and commits
        // synchronously, so the splash that runs next finds both homes.
        Map<String, Connection> homes = connections();
        homes.put(cottage.toId(), cottage);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Connections", new Gson().toJson(homes)).commit();
        main = (MaestroMain) AppRunner.runSplash(new ArrayList<Activity>());

        ListView lstMenu = main.findViewById(R.id.lstMenu);
        // Walks the adapter's items, not its views, so the Settings entry is found even when its
        // row is off screen, then clicks it by position with no view.
        for (int i = 0; i < lstMenu.getAdapter().getCount(); i++) {
            if (((Menu) lstMenu.getAdapter().getItem(i)).getText().equals("Settings"))
                lstMenu.performItemClick(null, i, i);
        }
        // A non-empty email shows that the page has received the panel's getsetting answer.
        waitUntil(() -> page() instanceof Settings && !text(R.id.txtEmail).isEmpty());
    }

    @After
    public void close() {
        AppRunner.finish();
        panel.stop();
    }

    static Map<String, Connection> connections() {
        // A missing key falls back to an empty map.
        String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Connections", "{}");
        return new Gson().fromJson(json, new TypeToken<Map<String, Connection>>() {}.getType());
    }

    /**
     * Sleeps the real ms so background threads progress, then advances the looper clock by the
     * same amount; idle(0) only runs tasks already due.
     */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Tries for up to 10 s in 50 ms steps; the closing assertTrue fails the test if the condition
     * never held.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            idle(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns what follows the prefix in the first matching request, which for a POST is the JSON
     * body, or null when no request matches.
     */
    String request(String start) {
        for (String request : panel.requests) {
            if (request.startsWith(start))
                return request.substring(start.length());
        }
        return null;
    }

    Page page() {
        return (Page) main.getFragmentManager().findFragmentById(R.id.lyContent);
    }

    String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    /**
     * Finds the open picker by its fragment tag and presses its OK button, idling before and after
     * so the dialog exists and its result is applied.
     */
    void ok(String dialog) throws Exception {
        idle(0);
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag(dialog);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle(0);
    }

    @Test
    public void showsGetsettingAndSavesChangedEmailAndPickedDateTime() throws Exception {
        // The expected values are the panel data file's getsetting answer.
        assertEquals("My Home|admin|01/06/2024 12:00|home@example.com|+10000000000", text(R.id.txtConnectionName) + "|" + text(R.id.txtUserName) + "|" + text(R.id.txtDateTime) + "|" + text(R.id.txtEmail) + "|" + text(R.id.txtTelNumber));
        Spinner language = page().getView().findViewById(R.id.txtLanguage);
        assertEquals("English", language.getSelectedItem());
        // Position 0 of the language list is sent as tr in the saved body.
        language.setSelection(0);

        ((TextView) page().getView().findViewById(R.id.txtEmail)).setText("owner@example.com");
        page().getView().findViewById(R.id.txtDateTime).performClick();
        // The date picker's month is zero-based, so month 1 below is shown as 02; after its OK the
        // time picker opens under the tag Test.
        idle(0);
        ((DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog")).onDayOfMonthSelected(2025, 1, 14);
        ok("Datepickerdialog");
        ((RadialPickerLayout) ((DialogFragment) main.getFragmentManager().findFragmentByTag("Test")).getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(9, 5));
        ok("Test");
        // The page joins the picked day and time in dd/MM/yyyy HH:mm form.
        assertEquals("14/02/2025 09:05", text(R.id.txtDateTime));

        page().getView().findViewById(R.id.btnSave).performClick();
        // The progress view being hidden marks the end of the save request.
        waitUntil(() -> !page().getView().findViewById(R.id.progressWait).isShown());
        JSONObject sent = (JSONObject) new JSONParser().parse(request("POST /service/setsetting "));
        // Besides the edited fields, the body carries the stored connection's user name and
        // password as httpUserName and httpPassword.
        assertEquals("14/02/2025 09:05 owner@example.com tr admin 1234", sent.get("dateTime") + " " + sent.get("email") + " " + sent.get("language") + " " + sent.get("httpUserName") + " " + sent.get("httpPassword"));
    }

    @Test
    public void saveWantsTheAccountAndLeavesOnALoginError() throws Exception {
        ((TextView) page().getView().findViewById(R.id.txtUserName)).setText(" ");
        // A user name of a single space counts as empty: the alert shows, no setsetting is sent
        // and both buttons stay enabled.
        page().getView().findViewById(R.id.btnSave).performClick();
        idle(0);
        assertEquals("Please fill in every field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, request("POST /service/setsetting"));
        assertTrue(page().getView().findViewById(R.id.btnSave).isEnabled() && page().getView().findViewById(R.id.btnClear).isEnabled());

        ((TextView) page().getView().findViewById(R.id.txtUserName)).setText("admin");
        // The device is logged out on the panel first, so the next save fails with a login error,
        // which the page answers with a toast and a return to HomeList.
        WebService.getInstance().getRequest("/service/logout?deviceId=00", null);
        page().getView().findViewById(R.id.btnSave).performClick();
        waitUntil(() -> page() instanceof HomeList);
        assertEquals("Login Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLogsOutAndShowsTheHomeList() throws Exception {
        page().getView().findViewById(R.id.btnExit).performClick();
        waitUntil(() -> page() instanceof HomeList);
        // The logout query carries JSON as hex text; each pair of hex digits is parsed in base 16
        // into one character before the JSON is parsed.
        String hex = request("GET /service/logout?deviceId=");
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2)
            json.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        JSONObject sent = (JSONObject) new JSONParser().parse(json.toString());
        assertEquals("1", sent.get("contentVersion"));
        assertTrue(sent.containsKey("deviceId") && sent.containsKey("deviceName"));
    }

    @Test
    public void homePickedInHomeDialogIsTheOneLoggedInNext() throws Exception {
        page().getView().findViewById(R.id.btnHome).performClick();
        idle(0);
        ListView lstHome = ShadowDialog.getLatestDialog().findViewById(R.id.lstHome);
        assertEquals("Cottage", ((Connection) lstHome.getAdapter().getItem(1)).getConnectionName());
        // a scrolled list hands the first row's view on to the second
        View recycled = lstHome.getAdapter().getView(1, lstHome.getAdapter().getView(0, null, lstHome), lstHome);
        // Row 0's view is passed back as the convertView for row 1, so the adapter must rebind its
        // title to Cottage.
        assertEquals("Cottage", ((TextView) recycled.findViewById(R.id.mnuTitle)).getText().toString());
        // Picking the second home restarts the app through SplashScreen and finishes this
        // activity; the next splash run then logs into Cottage.
        lstHome.performItemClick(lstHome.getChildAt(1), 1, 1);
        idle(100);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());

        MaestroMain next = (MaestroMain) AppRunner.runSplash(new ArrayList<Activity>());
        assertEquals("Cottage", next.getCurrentConnection().getConnectionName());
    }
}
