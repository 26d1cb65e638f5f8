/*
 * Shows a scene's name, an optional icon and an Apply button; pressing Apply posts the control's
 * id, type and sceneValue as JSON to /service/setcontrol. init inflates the layout, sets the icon
 * from the drawable named by iconTypeName, then passes control to setControl. onChangeControl
 * refreshes the title from the stored control.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UISceneControl extends UIControl implements View.OnClickListener {
    Button btnApply;

    public UISceneControl(Context context, JSONObject control) {
        super(context, control);
        init(context, null);
    }

    public UISceneControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onChangeControl(JSONObject obj) {
        // Uses the stored control field rather than obj, and is skipped while control is null.
        if (control != null)
            ((TextView) findViewById(R.id.txtTitle)).setText(control.get("name").toString());
    }

    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.ly_control_scene, this);

        btnApply = (Button) findViewById(R.id.btnApply);
        btnApply.setOnClickListener(this);

        // Any failure while setting the icon, including a null control or a missing view, is
        // swallowed, so the control still appears without an icon.
        try {
            if (control.containsKey("iconTypeName") && control.get("iconTypeName") != null && !control.get("iconTypeName").toString().equals("")) {
                int resId = getResources().getIdentifier(control.get("iconTypeName").toString(), "drawable", context.getPackageName());
                ImageView imgIcon = (ImageView) findViewById(R.id.rdoUpOff);
                imgIcon.setImageResource(resId);
            }
        } catch (Exception e) {

        }

        setControl(control);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnApply && control != null) {
            JSONObject obj = new JSONObject();
            obj.put("id", control.get("id").toString());
            obj.put("type", control.get("type".toString()));
            // sceneValue is sent as a string; for example, a stored 3 goes out as "3".
            obj.put("value", control.get("sceneValue").toString());

            // Response and error callbacks are empty, so the outcome is not reported.
            WebService.getInstance().postRequestAsync("/service/setcontrol", obj.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String value, HashMap<String, List<String>> headers) {

                }

                @Override
                public void onError(int statusCode, HashMap<String, List<String>> headers) {

                }
            });
        }
    }
}
