/*
 * Tests the dashboard, room, scenario and concierge pages at a fixed 480x800 dp xxhdpi screen,
 * each after login starts a PanelWebService from a data file, saves the home and runs the splash.
 * The helpers find controls by id in lstControls, collect a page's visible texts in order, and
 * parse the setcontrol bodies that the panel received. setOnPanel changes a control through
 * WebService, as another client would. The tests tap controls, wait for the matching setcontrol
 * bodies, then change values on the panel and wait for the pages to show them after polling.
 */
package com.rentalio.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.AppRunner;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.controls.UIControl;
import com.rentalio.mobile.controls.UILightButton;
import com.rentalio.panel.PanelWebService;
import com.rentalio.utils.HttpHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dashboard, smart-home, scenario and concierge pages as MaestroMain opens them after the
 * login, against the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-xxhdpi")
public class SmartHomeTest {
    PanelWebService panel;
    MaestroMain main;

    /** Starts the panel stand-in (from the given data file) on a free port of 28100-28199 and logs in. */
    void login(File data) throws Exception {
        // Each try builds a new PanelWebService from the file. On success the port is recorded in
        // AppRunner.panelPort before saveHome runs, and a BindException on 28199 is rethrown.
        for (int port = 28100; panel == null; port++) {
            PanelWebService service = new PanelWebService(data);
            try {
                service.start(port);
                panel = service;
                AppRunner.panelPort = port;
            } catch (BindException e) {
                if (port == 28199)
                    throw e;
            }
        }
        AppRunner.saveHome("admin", "1234");
        main = (MaestroMain) AppRunner.runSplash(new ArrayList<Activity>());
    }

    @After
    public void stop() {
        AppRunner.finish();
        // panel is still null when a test fails before login has started a server.
        if (panel != null)
            panel.stop();
    }

    /**
     * Checks first and fails with timed out after 10 s. Between checks it sleeps 50 ms of real
     * time and advances the looper clock by 50 ms, so background replies and delayed posts both
     * progress.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    Page page() {
        return (Page) main.getFragmentManager().findFragmentById(R.id.lyContent);
    }

    /** Taps the side menu's entry with this title, or the sub-entry of the smart-home entry. */
    void tapMenu(String title) throws Exception {
        // Scans every top entry and each entry's submenu list and clicks every match. The submenu
        // is looked up on the entry's laid-out child, so each entry must have a child view at its
        // index.
        ListView lstMenu = main.findViewById(R.id.lstMenu);
        for (int i = 0; i < lstMenu.getAdapter().getCount(); i++) {
            Menu menu = (Menu) lstMenu.getAdapter().getItem(i);
            if (menu.getText().equals(title))
                shadowOf(lstMenu).performItemClick(i);
            ListView lstSubmenu = lstMenu.getChildAt(i).findViewById(R.id.lstSubmenu);
            for (int j = 0; j < menu.getSubMenu().size(); j++) {
                if (menu.getSubMenu().get(j).getText().equals(title))
                    shadowOf(lstSubmenu).performItemClick(j);
            }
        }
        // Waits until the new page has a view and its menu title equals title; Concierge is
        // accepted by its type alone.
        waitFor(() -> page() != null && page().getView() != null && page().getMenu() != null && page().getMenu().getText().equals(title)
                || page() instanceof Concierge);
    }

    /** The texts shown on the page's view, in order. */
    List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(page().getView(), texts);
        return texts;
    }

    boolean isShownOnPage(String text) {
        return texts().contains(text);
    }

    /**
     * Walks depth first. A view that is not shown is skipped with all its children, and only
     * non-empty TextView texts are added, so button labels count too.
     */
    static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The setcontrol bodies the panel received, parsed. */
    List<Object> setcontrols() throws Exception {
        List<Object> bodies = new ArrayList<Object>();
        // Iterates over a copy of panel.requests. Each body is parsed with JSONParser, whose
        // objects compare as maps, so matching ignores key order but not value types: the string
        // "2" and the number 2 differ.
        for (String request : new ArrayList<String>(panel.requests)) {
            if (request.startsWith("POST /service/setcontrol "))
                bodies.add(new JSONParser().parse(request.substring("POST /service/setcontrol ".length())));
        }
        return bodies;
    }

    void waitForSetcontrol(String json) throws Exception {
        final Object expected = new JSONParser().parse(json);
        waitFor(() -> setcontrols().contains(expected));
    }

    /**
     * Turns any error status into an AssertionError that carries the status.
     */
    static final HttpHelper.ResponseListener<String> OK = new HttpHelper.ResponseListener<String>() {
        @Override
        public void onResponse(String result, HashMap<String, List<String>> headers) {
        }

        @Override
        public void onError(int status, HashMap<String, List<String>> headers) {
            throw new AssertionError(status);
        }
    };

    /** Sets a control on the panel as another phone would. */
    static void setOnPanel(String json) {
        // The change goes to the panel, not through the page, so the page can only learn of it
        // from the panel.
        WebService.getInstance().postRequest("/service/setcontrol", json, OK);
    }

    static void tap(View view) {
        // Presses at (1,1) and releases 50 ms later, draining the looper after each, so both
        // press-time and release-time handlers run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares the id's text with id, so a numeric id and a string id both match. Only laid-out
     * children of lstControls are searched, and a missing id throws.
     */
    UIControl control(long id) {
        ViewGroup lstControls = page().getView().findViewById(R.id.lstControls);
        for (int i = 0; i < lstControls.getChildCount(); i++) {
            UIControl control = (UIControl) lstControls.getChildAt(i);
            if (control.getControl().get("id").toString().equals(id + ""))
                return control;
        }
        throw new AssertionError("no control " + id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean checked(View view, int id) {
        return ((CompoundButton) view.findViewById(id)).isChecked();
    }

    @Test
    public void dashboardShowsThePanelsArmStateTemperaturesAndScenesAndATilePostsItsScene() throws Exception {
        login(new File("stubs/panel/panel.json"));
        assertTrue(page() instanceof Dashboard);
        waitFor(() -> isShownOnPage("Bedroom Climate"));
        // The list follows depth-first visible order: arm state, a count, each temperature before
        // its room name, then the scene titles.
        assertEquals("[Disarmed, 0, 24.5°C, Living Room Climate, 19.5°C, Bedroom Climate, Good Morning, Good Night, Leaving]", texts().toString());

        // Arms night mode on the panel directly; the dashboard must follow without any tap.
        WebService.getInstance().getRequest("/service/setsecuritymod?password=4321&mod=nightmode_arm", OK);
        waitFor(() -> isShownOnPage("Night mode armed"));

        ViewGroup row = (ViewGroup) ((ListView) page().getView().findViewById(R.id.lstScene)).getChildAt(0);
        // Child 1 of the first scene row is the second tile, and its click posts scene 2.
        row.getChildAt(1).performClick();
        waitForSetcontrol("{\"id\":\"2\",\"type\":\"Scene\",\"value\":\"2\"}");

        page().getView().findViewById(R.id.imgArmState).performClick();
        // Tapping the arm-state image selects the security menu.
        assertTrue(main.findMenu(R.drawable.drw_container_menu_security).isSelected());
    }

    @Test
    public void dashboardSceneTileTitleMayUseAllButTenPixelsOfTheTile() throws Exception {
        login(new File("stubs/panel/panel.json"));
        waitFor(() -> isShownOnPage("Good Morning"));
        // The title may use the tile width less 10 px, so 288 - 10 = 278.
        ViewGroup row = (ViewGroup) ((ListView) page().getView().findViewById(R.id.lstScene)).getChildAt(0);
        // the 96dp scene tile is 288 px wide at xxhdpi
        assertEquals(278, ((TextView) row.getChildAt(0).findViewById(R.id.txtDownTitle)).getMaxWidth());
    }

    @Test
    public void dashboardTemperaturesFollowThePanel() throws Exception {
        login(new File("stubs/panel/panel.json"));
        waitFor(() -> isShownOnPage("24.5°C"));
        // Reaches the service's private allControls and changes control 114's room temperature in
        // memory, so the next poll reports 27.5 while the other room stays at 19.5.
        Method controls = PanelWebService.class.getDeclaredMethod("allControls");
        controls.setAccessible(true);
        for (Object control : (List<?>) controls.invoke(panel)) {
            if (((JSONObject) control).get("id").equals(114L))
                ((JSONObject) ((JSONObject) control).get("roomTemp")).put("value", 27.5);
        }
        waitFor(() -> isShownOnPage("27.5°C") && isShownOnPage("19.5°C"));
    }

    @Test
    public void dashboardTitlesAnAlarmByItsFirstFlag() throws Exception {
        // Writes a copy of the panel data under target with isAlarm, yangin and gaz set true; with
        // both flags set, the dashboard must title the alarm Fire alarm.
        File data = new File("target/panel-alarm.json");
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/panel/panel.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"isAlarm\": false", "\"isAlarm\": true").replace("\"yangin\": false", "\"yangin\": true")
                .replace("\"gaz\": false", "\"gaz\": true").getBytes(StandardCharsets.UTF_8));
        login(data);
        waitFor(() -> isShownOnPage("Fire alarm"));
    }

    @Test
    public void everyControlPostsItsSetcontrolAndShowsWhatTheNextPollReports() throws Exception {
        login(new File("stubs/panel/panel.json"));
        tapMenu("Living Room");
        waitFor(() -> isShownOnPage("TV"));
        List<String> titles = texts();
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Ceiling Light", "Reading Lamp", "Air Conditioner Power", "All Lights",
                "Garden Light", "Gate", "Irrigation Valve", "Radiator", "Floor Valve", "Faucet", "Shifter", "Dimmer", "Wall Dimmer", "Curtain",
                "Blind", "Living Room Climate", "KNX Thermostat", "TV", "Movie Scene")));
        // The shown titles include every control listed above and leave out Spare Socket.
        assertFalse(titles.contains("Spare Socket"));
        // the NC bus output shows the panel's true as off
        assertTrue(checked(control(104), R.id.btnOff));

        // Each action below posts one setcontrol; the bodies are matched afterwards in any order.
        control(101).findViewById(R.id.btnOn).performClick();
        control(108).findViewById(R.id.btnOn).performClick();
        control(105).findViewById(R.id.btnApply).performClick();
        // The dimmer reacts to touch events rather than clicks, and a tap posts value 100.
        tap(control(111).findViewById(R.id.btnOnOff));
        control(112).findViewById(R.id.rdoUp).performClick();
        control(117).findViewById(R.id.btnApply).performClick();
        UIControl vrf = control(114);
        // VRF: plus raises the setpoint, then the mode dialog picks Heat and the power button
        // turns the unit off.
        vrf.findViewById(R.id.txtPlus).performClick();
        vrf.findViewById(R.id.btnMod).findViewById(R.id.txtTitle).performClick();
        vrf.findViewById(R.id.rdoHeat).performClick();
        vrf.findViewById(R.id.btnOnOff).performClick();
        UIControl knx = control(115);
        // KNX thermostat: fan speed Medium is sent as Med, and minus lowers the setpoint.
        knx.findViewById(R.id.btnFan).findViewById(R.id.txtTitle).performClick();
        knx.findViewById(R.id.rdoMedium).performClick();
        knx.findViewById(R.id.txtMinus).performClick();
        UIControl tv = control(116);
        tv.findViewById(R.id.txtOnOffTitle).performClick();
        long now = SystemClock.uptimeMillis();
        // The plus key is held until the volume reads %51 and then released; the expected post of
        // 130.05 equals 51 × 2.55.
        tv.findViewById(R.id.txtPlus).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> text(tv, R.id.txtSetTemp).equals("%51"));
        tv.findViewById(R.id.txtPlus).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        tv.findViewById(R.id.btnChannel).findViewById(R.id.txtTitle).performClick();
        ViewGroup channels = tv.findViewById(R.id.lyModGroup);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The channel group holds 8 choices; child 2 is sent as Channel3 and later shown as 3.
        assertEquals(8, channels.getChildCount());
        channels.getChildAt(2).performClick();

        waitForSetcontrol("{\"id\":\"101\",\"type\":\"OnOff\",\"value\":\"true\"}");
        waitForSetcontrol("{\"id\":\"108\",\"type\":\"VrfValve\",\"value\":2}");
        waitForSetcontrol("{\"id\":\"105\",\"type\":\"Output\",\"value\":1}");
        waitForSetcontrol("{\"id\":\"111\",\"type\":\"Dim\",\"value\":100}");
        waitForSetcontrol("{\"id\":\"112\",\"type\":\"Curtain\",\"value\":1}");
        waitForSetcontrol("{\"id\":\"117\",\"type\":\"Scene\",\"value\":\"4\"}");
        waitForSetcontrol("{\"id\":\"114\",\"type\":\"Vrf\",\"function\":\"ModValue\",\"value\":\"Heat\"}");
        waitForSetcontrol("{\"id\":\"114\",\"type\":\"Vrf\",\"function\":\"OnOffValue\",\"value\":\"false\"}");
        waitForSetcontrol("{\"id\":\"114\",\"type\":\"Vrf\",\"function\":\"SetTemp\",\"value\":\"24.0\"}");
        waitForSetcontrol("{\"id\":\"115\",\"type\":\"KnxThermo\",\"function\":\"FanSpeed\",\"value\":\"Med\"}");
        waitForSetcontrol("{\"id\":\"115\",\"type\":\"KnxThermo\",\"function\":\"SetTemp\",\"value\":\"21.0\"}");
        waitForSetcontrol("{\"id\":\"116\",\"type\":\"KnxMultimedia\",\"function\":\"OnOffValue\",\"value\":\"false\"}");
        waitForSetcontrol("{\"id\":\"116\",\"type\":\"KnxMultimedia\",\"function\":\"Volume\",\"value\":\"130.05\"}");
        waitForSetcontrol("{\"id\":\"116\",\"type\":\"KnxMultimedia\",\"function\":\"Channel\",\"value\":\"Channel3\"}");
        // Before any poll, the VRF shows its own setpoint with no decimal.
        assertEquals("24°", text(vrf, R.id.txtSetTemp));

        // Sets three controls as another client would; the states checked below come from the next
        // poll.
        setOnPanel("{\"id\":101,\"value\":\"false\"}");
        setOnPanel("{\"id\":111,\"value\":30}");
        setOnPanel("{\"id\":112,\"value\":2}");
        // After the poll the setpoints show the panel's one-decimal values, the TV volume reads
        // %50 again and the dimmer reads %30.
        waitFor(() -> text(vrf, R.id.txtSetTemp).equals("24.0°") && text(knx, R.id.txtSetTemp).equals("21.0°")
                && text(tv, R.id.txtSetTemp).equals("%50") && text(control(111), R.id.lblDim).equals("%30"));
        // Control 101, reported false, shows off with dim value 0; control 112, reported 2, shows
        // down.
        assertTrue(checked(control(101), R.id.btnOff) && ((UILightButton) control(101).findViewById(R.id.btnOnOff)).getDimValue() == 0);
        assertTrue(checked(control(108), R.id.btnOn) && checked(control(112), R.id.rdoDown));
        assertFalse(checked(vrf, R.id.btnOnOff) || checked(tv, R.id.btnOnOff));
        assertEquals("3", text(tv, R.id.txtChannel));
        assertEquals(30, ((SeekBar) control(111).findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void aQuickTapOnTheTvVolumeSendsTheSteppedVolume() throws Exception {
        login(new File("stubs/panel/panel.json"));
        tapMenu("Living Room");
        // Waits for the TV's first %50 so the press starts from a known volume.
        waitFor(() -> isShownOnPage("TV") && text(control(116), R.id.txtSetTemp).equals("%50"));
        View plus = control(116).findViewById(R.id.txtPlus);
        long now = SystemClock.uptimeMillis();
        // A press and release 50 ms apart, with no looper run between them, must still send one
        // volume step.
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitForSetcontrol("{\"id\":\"116\",\"type\":\"KnxMultimedia\",\"function\":\"Volume\",\"value\":\"130.05\"}");
    }

    @Test
    public void theFilterShowsOnlyItsCategory() throws Exception {
        login(new File("stubs/panel/panel.json"));
        tapMenu("Living Room");
        waitFor(() -> isShownOnPage("TV"));

        page().getView().findViewById(R.id.rdoFilterCurtain).performClick();
        waitFor(() -> !isShownOnPage("TV"));
        // The curtain filter leaves only the Curtain and Blind controls with their buttons, plus
        // the filter labels and Rooms.
        assertEquals("[All, Lights, Curtains, Climate, Other, Curtain, Up, Stop, Down, Blind, Up, Stop, Down, Rooms]", texts().toString());
    }

    @Test
    public void aSubPagePickedInTheDialogOpensWithOnlyItsCategories() throws Exception {
        login(new File("stubs/panel/panel.json"));
        tapMenu("Living Room");
        page().getView().findViewById(R.id.btnSubmenu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lstHome = dialog.findViewById(R.id.lstHome);
        // populateItems makes the list create its rows, so the click below has a view to act on.
        shadowOf(lstHome).populateItems();
        assertEquals("Bedroom", ((Menu) lstHome.getAdapter().getItem(1)).getText());
        shadowOf(lstHome).performItemClick(1);
        waitFor(() -> page().getMenu().getText().equals("Bedroom") && isShownOnPage("Bedroom Climate"));

        // The dialog closes once a page is picked.
        assertFalse(dialog.isShowing());
        // The Bedroom page offers only the Lights and Climate filters, followed by its first
        // controls.
        assertEquals("[All, Lights, Climate, Bedside Light, On, Off, Bedroom Climate]", texts().subList(0, 7).toString());
    }

    @Test
    public void scenarioApplyCallsApplyscenario() throws Exception {
        login(new File("stubs/panel/panel.json"));
        tapMenu("Scenarios");
        // Two scenarios, each with an Apply button; the second is scenario 302.
        assertEquals("[Wake Up, Apply, Holiday, Apply]", texts().toString());

        ViewGroup lstControls = page().getView().findViewById(R.id.lstControls);
        lstControls.getChildAt(1).findViewById(R.id.btnApply).performClick();
        waitFor(() -> panel.requests.contains("GET /service/applyscenario?scenarioId=302"));
    }

    @Test
    public void conciergeOpensFromTheSideMenuAndTheBackKeyReturns() throws Exception {
        login(new File("stubs/panel/panel.json"));
        Page dashboard = page();
        tapMenu("Concierge");
        // The concierge page shows only its title.
        assertEquals("[Concierge]", texts().toString());
        tapMenu("Scenarios");
        // Back from Scenarios returns to Concierge and reselects its menu entry; a second back
        // returns to the same dashboard instance.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> page() instanceof Concierge);
        assertTrue(main.findMenu(R.drawable.drw_container_menu_concierge).isSelected());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> page() == dashboard);
    }
}
