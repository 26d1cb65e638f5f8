/*
 * Shows a full-screen dialog listing the sub-menu entries of a Menu and reports the tapped entry
 * through SubPageSelector. show builds the dialog on the connection-select layout, fills it from a
 * SubPage adapter, and closes it through btnClose or after a selection. The window background is a
 * blurred screenshot of the calling activity whenever one can be made.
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
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.utils.BlurBuilder;

public class SubPageDialog {

    public static void show(Context context, Menu state, final SubPageSelector selector) {

        final Dialog dlg = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(R.layout.ly_connection_select);
        ListView subPages = (ListView) dlg.findViewById(R.id.lstHome);
        subPages.setAdapter(new SubPage(context, state));
        dlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        subPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int posit, long l) {
                // Highlights the tapped row first and closes the dialog 100 ms later, so the
                // highlight is briefly visible. The selector runs after dismissal and may be null.
                view.findViewById(R.id.mnuTitle).setBackgroundResource(R.drawable.drw_loginsettings_homelist_item_select);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dlg.dismiss();
                        if (selector != null) {
                            selector.onSelect((Menu) adapterView.getAdapter().getItem(posit));
                        }
                    }
                }, 100);

            }
        });
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            // Requires an Activity. Any failure, including a context that is not an Activity, is
            // swallowed, and the dialog keeps its theme background.
            Bitmap bitmap = BlurBuilder.takeScreenShotAndBlur((Activity) context);
            dlg.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
        } catch (Exception e) {

        }
        dlg.show();
    }

    public interface SubPageSelector {
        void onSelect(Menu menu);
    }

    /**
     * Adapter over menu.getSubMenu(): the count, the items and the row titles all read that list,
     * and each item's id is its position.
     */
    static class SubPage extends BaseAdapter {
        LayoutInflater layoutInflater;
        Context context;
        Menu menu;

        public SubPage(Context context, Menu menu) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.menu = menu;
        }

        @Override
        public int getCount() {
            return menu.getSubMenu().size();
        }

        @Override
        public Object getItem(int position) {
            return menu.getSubMenu().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the given row view and inflates ly_connection_item only when none is passed
            // in.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.ly_connection_item, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.mnuTitle);
            textView.setText(menu.getSubMenu().get(position).getText());


            return view;
        }

    }
}
