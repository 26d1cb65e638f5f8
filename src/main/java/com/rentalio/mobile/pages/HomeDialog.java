/*
 * Shows a fullscreen dialog listing saved connections, most recent login first, and reports the
 * tapped one to a ConnectionSelector. show wires the close button and item clicks. It then sets a
 * blurred screenshot of the calling activity as the window background and shows the dialog.
 * HomeList copies and sorts the connections once, so their order stays fixed while the dialog is
 * open.
 */
package com.rentalio.mobile.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.utils.BlurBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class HomeDialog {

    /**
     * The blurred background needs context to be an Activity; with any other context the cast
     * fails inside the try and the dialog keeps its theme background.
     */
    public static void show(final Context context, Collection<Connection> connections , final ConnectionSelector selector)
    {
        final Dialog dlg = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(R.layout.ly_loginsettings_homeselect);

        ListView lstHome = (ListView) dlg.findViewById(R.id.lstHome);
        lstHome.setAdapter(new HomeList(context, connections));

        dlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        lstHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Read from the adapter's sorted copy, so the position follows the displayed
                // order, not the order of the collection passed in.
                final Connection connection = (Connection)adapterView.getAdapter().getItem(i);
                view.findViewById(R.id.mnuTitle).setBackgroundResource(R.drawable.drw_loginsettings_homelist_item_select);

                // Dismissal and the callback wait 100 ms after the row is highlighted, so the
                // highlight is drawn before the dialog closes; with a null selector the dialog
                // just closes.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dlg.dismiss();
                        if (selector!=null) {
                            selector.onSelect(connection);
                        }
                    }
                }, 100);
            }
        });

        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Any failure while taking or blurring the screenshot is swallowed and the dialog is shown
        // anyway.
        try {
            Bitmap bitmap = BlurBuilder.takeScreenShotAndBlur((Activity) context);
            dlg.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));

        } catch (Exception ex) {

        }

        dlg.show();
    }

    static class HomeList extends BaseAdapter
    {
        ArrayList<Connection> myConnections = new ArrayList<>();

        Context context;
        LayoutInflater layoutInflater;

        public HomeList(Context context, Collection<Connection> connections){
            this.context = context;
            layoutInflater = LayoutInflater.from(this.context);

            this.myConnections.addAll(connections);
            // most recently used connection first
            Collections.sort(this.myConnections, new Comparator<Connection>() {
                @Override
                public int compare(Connection connection1, Connection connection2) {
                    Long first = connection1.getLastLogin();
                    Long second = connection2.getLastLogin();
                    // Comparing second to first sorts in descending order: for last logins 5 and
                    // 9, the connection with 9 is listed first.
                    return second.compareTo(first);
                }
            });
        }

        @Override
        public int getCount() {
            return myConnections.size();
        }

        @Override
        public Object getItem(int i) {
            return myConnections.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view==null){

                // A recycled view gets the title of its new position below.
                view = layoutInflater.inflate(R.layout.ly_loginsettings_homelist_item, null);
            }

            TextView txtTitle = (TextView) view.findViewById(R.id.mnuTitle);
            txtTitle.setText(myConnections.get(i).getConnectionName());

            return view;
        }
    }

    public interface ConnectionSelector
    {
        public void onSelect(Connection connection);
    }
}
