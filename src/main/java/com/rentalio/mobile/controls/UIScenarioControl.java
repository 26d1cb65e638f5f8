/*
 * Shows a scenario's name with an Apply button; a tap on Apply sends a GET to
 * /service/applyscenario with the control's id as scenarioId. Both constructors share init, which
 * inflates the layout and wires the button before handing control to setControl.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UIScenarioControl extends UIControl implements View.OnClickListener {
    Button btnApply;

    public UIScenarioControl(Context context, JSONObject control) {
        super(context, control);
        init(context, null);
    }

    public UIScenarioControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onChangeControl(JSONObject obj) {
        // Reads the stored control field rather than obj, and does nothing while control is null.
        if(control!=null)
            ((TextView) findViewById(R.id.txtTitle)).setText(control.get("name").toString());
    }

    private void init(Context context, AttributeSet attrs){
        View.inflate(context, R.layout.ly_control_scenario, this);

        btnApply = (Button) findViewById(R.id.btnApply);
        btnApply.setOnClickListener(this);

        setControl(control);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnApply && control!=null){
            String id = control.get("id").toString();

            if(id!=null){
                // For example, id 42 produces /service/applyscenario?scenarioId=42; both callbacks
                // are empty, so the outcome is not reported.
                WebService.getInstance().getRequestAsync("/service/applyscenario?scenarioId="+id, new HttpHelper.ResponseListener<String>() {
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
}
