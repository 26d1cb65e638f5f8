/*
 * Shows the saved connections from getConnections() as a swipeable list with edit and delete
 * actions. Tapping a row marks that connection as the login one, saves the whole map as JSON under
 * "Connections" in the default shared preferences, and restarts through SplashScreen. While the
 * page is resumed, a background thread probes each connection about every two seconds and updates
 * its connected flag and error count. It then posts a redraw of the visible rows. HomeListAdapter
 * holds a sorted copy of the connections, and ConnectionView draws each row from the flags the
 * poller sets.
 */
package com.rentalio.mobile.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.ProxyManager;
import com.rentalio.mobile.SplashScreen;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.proxyRouter.Distributor.ProxyDistributorQuery;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeList extends Page {
    /**
     * Host handed to ProxyDistributorQuery in the poller; the cloud lookups are its only use.
     */
    static final String DISTRUBITE_SERVER = "relay.example";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is kept, so init and its listener setup run only on the first call for
        // this instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.ly_loginsettings_homeselect, parent, false);
        // The attrs argument is never read by init, so null is passed.
        init(getActivity(), null);
        return rootView;
    }

    SwipeMenuListView lstHome;
    View rootView = null;
    /**
     * Volatile because each poller thread compares itself against this field; a newer assignment
     * in onResume must become visible to an older thread so that its loop ends.
     */
    volatile Thread poller;

    /**
     * Must run after rootView is inflated, since every step looks up views inside it.
     */
    private void init(Context context, AttributeSet attrs) {


        lstHome = rootView.findViewById(R.id.lstHome);
        // The creator adds two items to each row, and that order sets the indexes in
        // onMenuItemClick: 0 is edit and 1 is delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity());

                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));

                // Converted from dp so the button keeps the same physical width on any screen
                // density.
                openItem.setWidth(dp2px(90));

                openItem.setTitle(getString(R.string.str_homelist_edit));

                openItem.setTitleSize(18);

                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(

                        getActivity());

                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,

                        0x3F, 0x25)));

                deleteItem.setWidth(dp2px(90));

                deleteItem.setTitle(getString(R.string.str_homelist_delete));

                deleteItem.setTitleSize(18);

                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        lstHome.setMenuCreator(creator);

        // The adapter gets a copy of the map's values, so later map changes reach the list only
        // when a new adapter is set.
        List<Connection> arrayList = new ArrayList<>();
        arrayList.addAll(getConnections().values());


        lstHome.setAdapter(new HomeListAdapter(context, arrayList));


        lstHome.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {


                // The index is the item's position in the swipe menu, in the order the creator
                // added them.
                switch (index) {
                    case 0:
                        // The position refers to the adapter's sorted list, so getItem returns the
                        // connection shown in that row.
                        MaestroMain.getInstance().prepairPage(new LoginSettings(((Connection) lstHome.getAdapter().getItem(position))));
                        break;
                    case 1:
                        Connection loginSettings = (Connection) lstHome.getAdapter().getItem(position);
                        delete(loginSettings);
                        List<Connection> arrayList = new ArrayList<>();
                        arrayList.addAll(getConnections().values());

                        // A new adapter is needed because the old one keeps its own copy that
                        // still holds the deleted connection; the new one also re-sorts the rest.
                        lstHome.setAdapter(new HomeListAdapter(getActivity(), arrayList));
                        break;
                }


                // false : close the menu; true : not close the menu
                return false;

            }

        });

        lstHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is cleared on every stored connection first, so only the tapped one is
                // saved as the login connection.
                for (Connection connection : getConnections().values()) {
                    connection.setLogin(false);
                }

                Connection loginSettings = (Connection) parent.getAdapter().getItem(position);
                loginSettings.setLogin(true);


                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                Gson gson = new GsonBuilder().create();

                // Stored under its toId key, the same key delete removes by, before the whole map
                // is serialized.
                getConnections().put(loginSettings.toId(), loginSettings);

                String connectionJson = gson.toJson(getConnections());
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("Connections", connectionJson);
                // commit writes synchronously, so the saved JSON is in place before SplashScreen
                // starts and this activity finishes.
                editor.commit();
                Intent intent = new Intent(getActivity(), SplashScreen.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        rootView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding opens the same LoginSettings page as editing, but with a new Connection.
                MaestroMain.getInstance().prepairPage(new LoginSettings(new Connection()));

            }
        });


    }

    /**
     * For example, 90 dp on a screen of density 2.0 gives 180 px; the cast truncates any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }

    /**
     * Removes the entry by its toId key and rewrites the full map under "Connections"; the list is
     * left alone, so the caller must rebuild the adapter.
     */
    private void delete(Connection connection) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new GsonBuilder().create();

        getConnections().remove(connection.toId());

        String connectionJson = gson.toJson(getConnections());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("Connections", connectionJson);
        editor.commit();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh thread; assigning it here makes any older loop fail its
        // identity check and stop.
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                ProxyDistributorQuery query;
                try {
                    // If construction throws, query stays null; a cloud connection then makes the
                    // pass throw, and the outer catch drops the rest of that pass, including the
                    // UI refresh.
                    query = new ProxyDistributorQuery(DISTRUBITE_SERVER, (byte) 1);
                } catch (SocketException e) {
                    e.printStackTrace();
                    query = null;
                }
                // Starting from 0 makes the first pass run at once.
                long lastCheck = 0;
                // Polls until the page stops being resumed or a newer poller starts. The loop wakes
                // every 200 ms, but a full probe pass runs only when at least 2000 ms have passed
                // since the previous pass ended.
                while (isResumed() && poller == Thread.currentThread()) {
                    try {
                        // For example, if a pass ends at 10000 ms, the next one starts on the
                        // first 200 ms wake after 12000 ms.
                        if (lastCheck + 2000 < System.currentTimeMillis()) {
                            try {
                                for (final Connection connection : getConnections().values()) {
                                    if (!connection.isCloud()) {
                                        Socket sock = new Socket();
                                        try {
                                            // A local connection is tried first on its internal
                                            // address at DEVICE_PORT with a 200 ms timeout;
                                            // success clears the error count.
                                            sock.connect(new InetSocketAddress(connection.getInternalIp(), ProxyManager.DEVICE_PORT), 200);
                                            connection.connectionErrorCount = 0;
                                        } catch (Exception e) {
                                            // internal address unreachable, fall back to the external one
                                            try {
                                                sock.close();
                                                sock = new Socket();
                                                // The external attempt uses the connection's own
                                                // port string; a non-numeric port throws and is
                                                // counted as a failure like a refused connect.
                                                sock.connect(new InetSocketAddress(connection.getExternalIp(), Integer.parseInt(connection.getPort())), 500);
                                                connection.connectionErrorCount = 0;
                                            } catch (Exception e2) {
                                                connection.connectionErrorCount++;
                                            }
                                        } finally {
                                            // A count of zero marks the connection as connected. A
                                            // count of 1 to 3 leaves the flag unchanged, so a
                                            // local connection shows offline only after four
                                            // failed passes in a row. The count is then held at 4.
                                            if (connection.connectionErrorCount == 0)
                                                connection.setConnected(true);
                                            else if (connection.connectionErrorCount > 3) {
                                                connection.setConnected(false);
                                                connection.connectionErrorCount = 4;
                                            }
                                            try {
                                                // Closes whichever socket was used last; the first
                                                // one was already closed before it was replaced.
                                                sock.close();
                                            } catch (Exception e) {

                                            }
                                        }
                                    } else {
                                        // With a blank serial number no cloud lookup is possible,
                                        // so the connection is marked offline at once and its
                                        // count is left unchanged.
                                        if (connection.getSerialNumber() == null || connection.getSerialNumber().trim().equals("")) {
                                            connection.setConnected(false);
                                            continue;
                                        }
                                        // Any non-null result within the 500 ms timeout counts as
                                        // reachable.
                                        if (query.queryDestination(connection.getSerialNumber(), ProxyManager.DEVICE_PORT, 500) != null) {
                                            connection.setConnected(true);
                                            connection.connectionErrorCount = 0;
                                            continue;
                                        } else {
                                            // The count is checked before it is increased, so a
                                            // cloud connection goes offline on the fifth failure
                                            // in a row: it counts 1, 2, 3 and 4, and then exceeds
                                            // 3.
                                            if (connection.connectionErrorCount > 3) {
                                                connection.setConnected(false);
                                                connection.connectionErrorCount = 4;
                                            } else
                                                connection.connectionErrorCount++;
                                        }
                                    }
                                }
                                // Posted to rootView so the view changes run on the main thread;
                                // only the rows currently on screen are refreshed.
                                rootView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            for (int i = 0; i < lstHome.getChildCount(); i++) {
                                                // Each list child is a SwipeMenuLayout whose first
                                                // child is the ConnectionView from getView. Rows
                                                // with an open swipe menu are skipped and refresh on
                                                // a later pass once closed.
                                                if (!((SwipeMenuLayout) lstHome.getChildAt(i)).isOpen()) {
                                                    ((ConnectionView) ((ViewGroup) lstHome.getChildAt(i)).getChildAt(0)).update();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } catch (Exception e) {


                            }
                            // Set after the pass ends, so slow probes stretch the whole cycle
                            // rather than overlapping.
                            lastCheck = System.currentTimeMillis();
                        }
                        // Any exception, including an interrupt during sleep, is swallowed; only
                        // the isResumed and poller checks end the loop.
                        Thread.sleep(200);
                    } catch (Exception e1) {

                    }
                }
                // Closed once the loop exits, whether it exited because the page paused or because
                // a newer poller took over.
                if (query != null)
                    query.close();
                System.out.println("close");
            }
        });
        poller.start();
    }

    @Override
    public Menu getMenu() {
        return null;
    }

    class HomeListAdapter extends BaseAdapter {
        /**
         * A private copy, sorted once in the constructor; it does not follow later changes to the
         * map.
         */
        ArrayList<Connection> myConnections = new ArrayList<>();
        LayoutInflater layoutInflater;
        Context context;

        public HomeListAdapter(Context context, Collection<Connection> list) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            myConnections.addAll(list);
            // Sorts by last login, newest first, because val2 is compared to val1; for example,
            // logins of 500 and 900 list 900 first.
            Collections.sort(myConnections, new Comparator<Connection>() {
                @Override
                public int compare(Connection o1, Connection o2) {
                    Long val1 = o1.getLastLogin();
                    Long val2 = o2.getLastLogin();
                    return val2.compareTo(val1);
                }
            });


        }

        @Override
        public int getCount() {
            return myConnections.size();
        }

        @Override
        public Object getItem(int position) {
            return myConnections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it is not stable when a new adapter re-sorts the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are reused; the connection is bound and drawn again on each call, so
            // a reused view shows its new row.
            if (convertView == null)
                convertView = new ConnectionView(getActivity());

            ((ConnectionView) convertView).setConnection(myConnections.get(position));

            ((ConnectionView) convertView).update();
            return convertView;
        }
    }

    /**
     * A list row that inflates the item layout into itself and draws the Connection given by
     * setConnection.
     */
    class ConnectionView extends FrameLayout {
        Connection connection;

        public Connection getConnection() {
            return connection;
        }


        public ConnectionView(@NonNull Context context) {
            super(context);
            inflate(context, R.layout.ly_loginsettings_homelist_item, this);
        }

        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        /**
         * setConnection must be called first. isCloud picks the label and icon set, and
         * isConnected picks the icon within it and the ready text.
         */
        public void update() {
            ((TextView) findViewById(R.id.mnuTitle)).setText(connection.getConnectionName());
            if (!connection.isCloud()) {
                ((TextView) findViewById(R.id.mnuInfo)).setText("Local Connection");
                ((ImageView) findViewById(R.id.imgOnline)).setImageResource(connection.isConnected() ? R.drawable.ic_homelist_localactive : R.drawable.ic_homelist_localpasife);

            } else {
                ((TextView) findViewById(R.id.mnuInfo)).setText("Cloud Connection");
                ((ImageView) findViewById(R.id.imgOnline)).setImageResource(connection.isConnected() ? R.drawable.ic_homelist_online : R.drawable.ic_homelist_offline);

            }
            if (connection.isConnected()) {
                ((TextView) findViewById(R.id.mnuConnected)).setText("Ready");

            } else {
                ((TextView) findViewById(R.id.mnuConnected)).setText("Not Ready");

            }

            // Each text view's enabled state follows the connected flag, so offline rows show
            // their disabled appearance.
            findViewById(R.id.mnuTitle).setEnabled(connection.isConnected());
            findViewById(R.id.mnuInfo).setEnabled(connection.isConnected());
            findViewById(R.id.mnuConnected).setEnabled(connection.isConnected());
        }
    }
}
