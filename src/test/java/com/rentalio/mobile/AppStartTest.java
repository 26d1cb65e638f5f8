/*
 * Robolectric tests of the app's start against a panel web service that AppRunner starts before
 * each test and stops after it, together with the app. Each login test saves a home through
 * AppRunner, runs the splash screen until it yields MaestroMain, and then checks the screen and
 * the request lines the panel recorded in panel.requests. The last two tests call WebService
 * directly against the same panel, and the boot receiver with no panel involved.
 */
package com.rentalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.gson.Gson;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.pages.HomeList;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.panel.PanelWebService;
import com.rentalio.utils.HttpHelper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Recreated for every test; its requests list holds the request lines this panel received,
     * which the tests filter, index and count.
     */
    PanelWebService panel;

    @Before
    public void startPanel() throws Exception {
        // Started with port 0; the tests reach it later through AppRunner.panelPort.
        panel = AppRunner.startPanel(0);
    }

    @After
    public void stopPanel() {
        // The app is finished before its panel stops, so no screen is left sending requests to a
        // stopped panel.
        AppRunner.finish();
        panel.stop();
    }

    @Test
    public void loginOpensMaestroMainWithTheMenusOfTheHomesSettings() throws Exception {
        AppRunner.saveHome("admin", "1234");
        MaestroMain main = (MaestroMain) AppRunner.runSplash(new ArrayList<android.app.Activity>());

        ListView lstMenu = main.findViewById(R.id.lstMenu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lstMenu.getAdapter().getCount(); i++) {
            Menu menu = (Menu) lstMenu.getAdapter().getItem(i);
            // Each entry is the menu title followed by its submenu count, so "Smart Home2" means
            // Smart Home with two submenus.
            titles.add(menu.getText() + menu.getSubMenu().size());
        }
        assertEquals("[Dashboard0, Smart Home2, Scenarios0, Security0, Cameras0, Concierge0, Settings0]", titles.toString());
        // The Smart Home menu is looked up by its drawable, and index 1 is its second submenu.
        assertEquals("Bedroom", main.findMenu(R.drawable.drw_container_menu_smarthome).getSubMenu().get(1).getText());
        assertEquals("PNL0001", main.getCurrentConnection().getDeviceSerial());
        // Token updates are removed first because, as the wrong-password test notes, they can
        // reach this panel at varying points; after that the login must be the first request.
        panel.requests.removeIf(request -> request.startsWith("GET /service/updatenotificationid"));
        // The query carries the saved credentials; only the start of deviceId is fixed here.
        assertTrue(panel.requests.get(0).startsWith("GET /service/login?userName=admin&password=1234&deviceId=7B"));
    }

    @Test
    public void aHomeSavedUnderAnOlderKeyIsFoundByItsDeviceSerial() throws Exception {
        Connection home = AppRunner.saveHome("admin", "1234");
        home.setDeviceSerial("PNL0001");
        // Overwrites the stored map with one whose only key is "legacy-key", so the home can be
        // found only by the deviceSerial the intent names.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Connections", new Gson().toJson(Collections.singletonMap("legacy-key", home))).commit();
        // The extras say the start is not for an alarm and name the serial of the saved home.
        MaestroMain main = (MaestroMain) AppRunner.runSplash(new ArrayList<android.app.Activity>(),
                new Intent().putExtra("isAlarm", false).putExtra("deviceSerial", "PNL0001"));

        assertEquals("My Home", main.getCurrentConnection().getConnectionName());
    }

    @Test
    public void wrongPasswordEndsOnTheHomeListWithTheLoginError() throws Exception {
        AppRunner.saveHome("admin", "wrong");
        MaestroMain main = (MaestroMain) AppRunner.runSplash(new ArrayList<android.app.Activity>());

        // The failed login shows a toast and leaves the home list in the content area instead of
        // the menus.
        assertEquals("Login Error", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lyContent) instanceof HomeList);
        // the token update, sent while the login starts, reaches this panel or the one asked before
        panel.requests.removeIf(request -> request.startsWith("GET /service/updatenotificationid"));
        // Only the login remains, so the failed login is not followed by any further request to
        // this panel.
        assertEquals(1, panel.requests.size());
    }

    @Test
    public void webServiceKeepsTheLoginSessionAndTellsErrorsApart() throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        HttpHelper.ResponseListener<String> listener = new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String result, HashMap<String, java.util.List<String>> headers) {
                results.add(200);
            }

            @Override
            public void onError(int status, HashMap<String, java.util.List<String>> headers) {
                results.add(status);
            }
        };
        WebService service = WebService.getInstance();
        service.setHost("http://127.0.0.1:" + AppRunner.panelPort);
        // Expected results in order: bad login 401; getsetting without a session 401; good login
        // 200; getsetting with that session 200; setcontrol 200; getsetting on a port with no
        // listener -1. Asserting right after the calls needs each listener call to have happened
        // by then, in call order.
        service.login("/service/login?userName=admin&password=bad&deviceId=00", listener);
        service.getRequest("/service/getsetting", listener);
        service.login("/service/login?userName=admin&password=1234&deviceId=00", listener);
        service.getRequest("/service/getsetting", listener);
        service.postRequest("/service/setcontrol", "{\"id\":111,\"type\":\"Dim\",\"value\":\"70\"}", listener);
        // Opening and closing a socket on port 0 yields a port that was free and now has nobody
        // listening, so the last request cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        service.setHost("http://127.0.0.1:" + closed.getLocalPort());
        service.getRequest("/service/getsetting", listener);
        assertEquals("[401, 401, 200, 200, 200, -1]", results.toString());
    }

    @Test
    public void bootReceiverStartsProxyService() {
        Application app = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // ProxyService is the first started service, the wake lock is released again afterwards,
        // and no second service was started.
        assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
