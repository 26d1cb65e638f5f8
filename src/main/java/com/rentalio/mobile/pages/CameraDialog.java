/*
 * Shows a full-screen dialog that lists cameras by name over a blurred screenshot of the calling
 * activity. The list passed to show is stored in a static field that the adapter and click handler
 * read, so whichever list was passed last is the one they use. Tapping a row highlights it, then
 * 100 ms later dismisses the dialog and passes the chosen camera object to the handler on a new
 * background thread. The close button dismisses without calling the handler.
 */
package com.rentalio.mobile.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.utils.BlurBuilder;

import java.util.List;

import org.json.simple.JSONObject;

public class CameraDialog {
    /**
     * Written by each show call and read by HomeList and the row click handler, so a later show
     * call changes what an already open dialog reads.
     */
    static List<JSONObject> cameraList;

    /**
     * Called on a newly started thread, not the UI thread, so implementations must post any view
     * changes back to the main thread.
     */
    public interface CameraHandler{
        void onSelectedCamera(JSONObject json);
    }

    public static void show(List<JSONObject> cameraList, Context _ctx, CameraHandler cameraHandler){
        CameraDialog.cameraList = cameraList;
        final Dialog dlg = new Dialog(_ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(R.layout.ly_cameras_cameraselect);
        ListView lstHomeList = (ListView) dlg.findViewById(R.id.lstHome);
        lstHomeList.setAdapter(new HomeList(_ctx));

        dlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        lstHomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The highlight is set before the 100 ms delay so it is visible before the dialog
                // closes.
                view.findViewById(R.id.mnuTitle).setBackgroundResource(R.drawable.drw_loginsettings_homelist_item_select);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(cameraHandler!= null){
                            //Do this in separate thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row position is looked up in the static list only when
                                    // this thread runs, so it indexes whatever list was stored at
                                    // that moment.
                                    cameraHandler.onSelectedCamera(CameraDialog.cameraList.get(i));
                                }
                            }).start();

                        }
                        // Dismissal happens whether or not a handler was supplied.
                        dlg.dismiss();
                    }
                }, 100);
            }
        });

        Window window = dlg.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try{
            // The cast requires the context to be an Activity; a failed cast or blur is swallowed,
            // leaving the default background while the dialog still shows.
            Bitmap bitmap = BlurBuilder.takeScreenShotAndBlur((Activity)_ctx);
            Drawable d = new BitmapDrawable(_ctx.getResources(), bitmap);
            window.setBackgroundDrawable(d);
        }catch (Exception ex){}

        dlg.show();
    }

    /**
     * Holds no data of its own; every method reads the static cameraList.
     */
    static class HomeList extends BaseAdapter{
        Context _ctx;
        LayoutInflater inflater;
        public HomeList(Context ctx){
            this._ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return cameraList.size();
        }

        @Override
        public Object getItem(int i) {
            return cameraList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler relies on position instead.
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            // Inflates only when no recycled row view is offered, otherwise reuses it.
            if(v==null){
                v = inflater.inflate(R.layout.ly_cameras_cameraselect_item, null);
            }

            JSONObject camera = cameraList.get(i);
            TextView mnuTitle = (TextView) v.findViewById(R.id.mnuTitle);
            // A camera object without a "name" key yields null here, and toString then throws.
            mnuTitle.setText(camera.get("name").toString());
            return v;
        }
    }
}
