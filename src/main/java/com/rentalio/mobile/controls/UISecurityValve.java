/*
 * Builds a valve control whose layout and behavior depend on the control's workType: onoff shows
 * On/Off radios, pulse shows an Apply button, and pid shows Down/Up/Stop radios. Each mode's click
 * listeners turn the selection into a number and pass it to doRequest, which sends a GET to
 * /service/setvalve with the valve id and that number. The initial selection comes from the
 * control's numeric value, read once in init. onChangeControl is empty, so later updates to
 * control do not change the view.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UISecurityValve extends UIControl {

    public UISecurityValve(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UISecurityValve(Context context, JSONObject control) {
        super(context, control);
        init(context, null);
    }


    /**
     * control must be non-null and carry a workType; a workType outside the three cases inflates
     * nothing, leaving the view empty.
     */
    private void init(Context context, AttributeSet attrs){
        String workType = control.get("workType").toString();
        switch (workType){
            case "onoff":
                View.inflate(context, R.layout.ly_security_valve_onoff, this);
                final RadioButton btnOn = (RadioButton)findViewById(R.id.btnOn);
                final RadioButton btnOff = (RadioButton)findViewById(R.id.btnOff);

                View.OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A RadioButton toggles before its click listener runs, so On sends 1 and
                        // Off sends 0.
                        doRequest(btnOn.isChecked()?1:0);
                    }
                };

                btnOn.setOnClickListener(onClickListener);
                btnOff.setOnClickListener(onClickListener);

                // Skipped when the view is rendered in the layout editor.
                if(!isInEditMode()) {

                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    ((TextView) findViewById(R.id.txtTitle)).setText(control.get("name").toString());
                    // value must be a whole number, which the parser yields as a Long; 1 checks On
                    // and anything else, including 0, checks Off.
                    long value = (long)control.get("value");

                    if(value==1)
                        btnOn.setChecked(true);
                    else
                        btnOff.setChecked(true);
                }
            break;
            case "pulse":
                View.inflate(context, R.layout.ly_security_valve_pulse, this);

                ((TextView)findViewById(R.id.txtTitle)).setText(control.get("name").toString());

                findViewById(R.id.btnApply).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pulse mode sends 1 on every press.
                        doRequest(1);
                    }
                });
            break;
            case "pid":
                View.inflate(context, R.layout.ly_security_valve_pid, this);
                ((TextView)findViewById(R.id.txtTitle)).setText(control.get("name").toString());

                final RadioButton rdoDown = (RadioButton)findViewById(R.id.rdoDown);
                final RadioButton rdoUp = (RadioButton)findViewById(R.id.rdoUp);
                final RadioButton rdoStop = (RadioButton)findViewById(R.id.rdoStop);


                OnClickListener clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Radios are tested in the order Stop, Up, Down, sending 0, 2 and 1
                        // respectively; with none checked, nothing is sent.
                        if(rdoStop.isChecked())
                            doRequest(0);
                        else if(rdoUp.isChecked())
                            doRequest(2);
                        else if(rdoDown.isChecked())
                            doRequest(1);
                    }
                };

                rdoDown.setOnClickListener(clickListener);
                rdoUp.setOnClickListener(clickListener);
                rdoStop.setOnClickListener(clickListener);


                // A value outside 0 to 2 leaves all three radios unchecked.
                long value = (long) control.get("value");

                findViewById(R.id.rdoDown).setOnClickListener(clickListener);
                findViewById(R.id.rdoUp).setOnClickListener(clickListener);
                findViewById(R.id.rdoStop).setOnClickListener(clickListener);

                if (value == 0){
                    rdoStop.setChecked(true);
                }
                else if (value == 2){
                    rdoUp.setChecked(true);
                }
                else if (value == 1){
                    rdoDown.setChecked(true);
                }
                break;
        }

    }

    /**
     * Shows or hides the imgLine view; the chosen layout must contain imgLine, or this throws.
     */
    public void setVisibleLine(boolean isVisible){
        findViewById(R.id.imgLine).setVisibility(isVisible?VISIBLE:GONE);
    }

    private void doRequest(int val){
        // For example, valve id 7 with val 2 requests /service/setvalve?valve=7&value=2; both
        // callbacks are empty, so the response is ignored.
        WebService.getInstance().getRequestAsync("/service/setvalve?valve="+control.get("id").toString()+"&value="+val, new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String value, HashMap<String, List<String>> headers) {

            }

            @Override
            public void onError(int statusCode, HashMap<String, List<String>> headers) {

            }
        });
    }

    @Override
    protected void onChangeControl(JSONObject obj) {

    }
}
