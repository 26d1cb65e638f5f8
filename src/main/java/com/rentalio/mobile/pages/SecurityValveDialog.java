/*
 * Shows a full-screen dialog over a blurred screenshot of the calling activity, listing one
 * UISecurityValve per JSON object in valves, in array order.
 */
package com.rentalio.mobile.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.controls.UISecurityValve;
import com.rentalio.utils.BlurBuilder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SecurityValveDialog {

    public static void show(Context context, final JSONArray valves) {
        //region GET UI ELEMENTS
        final Dialog dlg = new Dialog( context, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        dlg.setContentView( R.layout.ly_security_valve_dialog);
        //endregion
        //region CREATE VALVE
        ViewGroup lyValveContainer =(ViewGroup)dlg.findViewById(R.id.lyValveContainer);
        // Each element is cast to JSONObject, so an element of any other type throws a
        // ClassCastException before the dialog is shown.
        for ( Object objValve:valves ) { JSONObject valve=(JSONObject)objValve;
            UISecurityValve uiValve=new UISecurityValve(context,valve);
            lyValveContainer.addView(uiValve);
        }
        // The last valve has its line hidden. Its index is valves.size()-1, so with 3 valves child
        // 2 is changed. An empty array adds nothing and skips this step.
        if (valves.size() > 0) {
            UISecurityValve uiValve=(UISecurityValve)lyValveContainer.getChildAt(valves.size()-1);
            uiValve.setVisibleLine(false);
        }
        //endregion
        //region BUTTONS
        dlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        //endregion
        //region BLUR BACKGROUND
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // As in the keypad dialog, a non-Activity context or a failed blur is swallowed, leaving
        // the theme background.
        try {
            Bitmap screenShotBmp = BlurBuilder.takeScreenShotAndBlur((Activity) context);
            dlg.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources(), screenShotBmp));
        } catch (Exception ex) {
        }
        //endregion
        dlg.show();
    }
}
