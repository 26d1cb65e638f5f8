/*
 * Reads the saved connections, then either hides the side menu and shows the home list, or, after
 * a login, builds the menu from the settings JSON in the intent and opens a first page. Menu
 * entries come from page types: getMenuImage picks the icon and drops unknown types, and
 * createPage finds the page class by reflection. loadPage links each page to the previous one and
 * replaces the content fragment, and key presses reach the current page before the activity.
 */
package com.rentalio.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.MainMenuAdapter;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.pages.HomeList;
import com.rentalio.mobile.pages.Page;
import com.rentalio.mobile.schema.Connection;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.utils.log.IOLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Main screen: the side menu built from the home's settings and the page it shows. Without a
 * login it shows the home list.
 */
public class MaestroMain extends Activity {
    /**
     * Set in onCreate, so it holds the most recently created activity; getInstance returns null
     * before any onCreate.
     */
    static MaestroMain instance;
    Map<String, Connection> connections;
    List<Menu> menus = new ArrayList<Menu>();
    MainMenuAdapter menuAdapter;
    Page currentPage;

    public static MaestroMain getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.ly_maestromain);
        // Saved connections as a JSON map; the default {} gives an empty map.
        String data = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Connections", "{}");
        connections = new GsonBuilder().create().fromJson(data, new TypeToken<Map<String, Connection>>() {}.getType());

        ListView lstMenu = findViewById(R.id.lstMenu);
        // Without a login the method returns before the adapter is made, so menuAdapter stays null
        // and setSelectedMenu does nothing.
        if (!getIntent().getBooleanExtra("isLogin", false)) {
            lstMenu.setVisibility(View.GONE);
            loadPage(new HomeList());
            return;
        }
        // A parse error or missing settings is only logged; menus built before the failure stay,
        // and an empty list opens no page.
        try {
            prepairMenus((JSONObject) new JSONParser().parse(getIntent().getStringExtra("settings")));
        } catch (Exception e) {
            IOLog.logE(e);
        }
        menuAdapter = new MainMenuAdapter(this, lstMenu, menus);
        menuAdapter.setListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                prepairPage((Menu) parent.getAdapter().getItem(position));
            }
        });
        lstMenu.setAdapter(menuAdapter);

        // An alarm start opens the first top-level menu with the security icon; otherwise, or if
        // there is none, the first menu; with no menus no page opens.
        Menu first = getIntent().getBooleanExtra("isAlarm", false) ? findMenu(R.drawable.drw_container_menu_security) : null;
        if (first == null && menus.size() > 0)
            first = menus.get(0);
        if (first != null)
            prepairPage(first);
    }

    /**
     * One menu for each page of settings.pageList; the "Dynamic" pages go under one smart-home
     * menu. A page's "pageType" names its page class (see createPage).
     */
    private void prepairMenus(JSONObject settings) {
        Menu smartHome = null;
        for (Object item : (JSONArray) settings.get("pageList")) {
            JSONObject page = (JSONObject) item;
            // A missing pageType becomes the text null, which has no icon and is skipped.
            String pageType = String.valueOf(page.get("pageType"));
            int imageId = getMenuImage(pageType);
            if (imageId == 0)
                continue;
            Menu menu = new Menu(String.valueOf(page.get("uuId")), imageId, String.valueOf(page.get("name")), page);
            // Dynamic pages are grouped: Dashboard, Dynamic Lights and Dynamic Blinds give two
            // menus, Dashboard and one smart-home menu holding Lights and Blinds, placed where the
            // first Dynamic page was.
            if (pageType.equals("Dynamic")) {
                if (smartHome == null) {
                    smartHome = new Menu("smarthome", imageId, getString(R.string.str_menu_smarthome));
                    menus.add(smartHome);
                }
                smartHome.getSubMenu().add(menu);
            } else {
                menus.add(menu);
            }
        }
    }

    /**
     * Icon for a page type; 0 marks a type that gets no menu.
     */
    static int getMenuImage(String pageType) {
        switch (pageType) {
            case "Dashboard":
                return R.drawable.drw_container_menu_dashboard;
            case "Dynamic":
                return R.drawable.drw_container_menu_smarthome;
            case "Security":
                return R.drawable.drw_container_menu_security;
            case "Cameras":
                return R.drawable.drw_container_menu_cameras;
            case "ScenarioPage":
                return R.drawable.drw_container_menu_scenario;
            case "Concierge":
                return R.drawable.drw_container_menu_concierge;
            case "Settings":
                return R.drawable.drw_container_menu_settings;
            default:
                return 0;
        }
    }

    /**
     * Makes the page of the class in com.rentalio.mobile.pages that the menu's "pageType" names,
     * through its (Context, Menu), (Menu) or empty constructor; null for a menu without a page or
     * a class not in the build.
     */
    Page createPage(Menu menu) {
        if (menu == null || menu.getPage() == null)
            return null;
        try {
            // A pageType of Cameras, for example, loads com.rentalio.mobile.pages.Cameras; an
            // unknown name throws ClassNotFoundException, which is logged and gives null.
            Class<?> type = Class.forName(Page.class.getPackage().getName() + "." + menu.getPage().get("pageType"));
            // The first public constructor of a known shape wins, and getConstructors has no fixed
            // order. Any two-parameter constructor gets (this, menu); a constructor that rejects
            // those arguments throws, which is logged and gives null.
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 2)
                    return (Page) constructor.newInstance(this, menu);
                if (parameters.length == 1 && parameters[0] == Menu.class)
                    return (Page) constructor.newInstance(menu);
                if (parameters.length == 0)
                    return (Page) constructor.newInstance();
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }
        return null;
    }

    public Map<String, Connection> getConnections() {
        return connections;
    }

    public Connection getCurrentConnection() {
        // Looks up the connection named by the intent's connectionId extra; null when no saved
        // connection has that id.
        return connections.get(getIntent().getStringExtra("connectionId"));
    }

    public void loadPage(Page page) {
        // Links the new page to the one it replaces, null for the first page, before the fragment
        // swap.
        page.setPreviousPage(currentPage);
        currentPage = page;
        // commitAllowingStateLoss commits even after the activity state is saved, so the change
        // can be lost on restore.
        getFragmentManager().beginTransaction().replace(R.id.lyContent, page).commitAllowingStateLoss();
    }

    public void prepairPage(Page page) {
        setSelectedMenu(page.getMenu());
        loadPage(page);
    }

    public void prepairPage(Menu menu) {
        // The menu is marked selected even when no page can be made for it.
        setSelectedMenu(menu);
        Page page = createPage(menu);
        if (page != null)
            loadPage(page);
    }

    public void setSelectedMenu(Menu menu) {
        if (menuAdapter != null)
            menuAdapter.setSelectedMenu(menu);
    }

    public Menu findMenu(int imageId) {
        // Searches only the top-level menus, not the smart-home submenu, and returns the first
        // match.
        for (Menu menu : menus) {
            if (menu.getImageId() == imageId)
                return menu;
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A page that returns false from onKeyDown consumes the key, so the activity's own
        // handling, such as closing on back, is skipped; true passes the key on.
        if (currentPage != null && !currentPage.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
