/*
 * Renders one on/off style device control. It picks a layout either from an XML attribute or from
 * the JSON control description, then wires the On, Off and optional Stop radios plus an optional
 * UILightButton to a single click handler. onChangeControl maps an incoming JSON value onto the
 * radios and the light button's dim level. onClick reads the radios back, writes the new value
 * into the local control JSON and posts it to /service/setcontrol. VrfValve uses a three-state
 * number (0 stop, 1 off, 2 on), pulse Output and Shifter always send 1, and a bus NC Output is
 * shown inverted.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UIOnOffControl extends UIControl implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * rdoStop is null when the chosen layout has no btnStop view; init checks for that, and
     * onChangeControl touches it only for VrfValve.
     */
    RadioButton rdoOn, rdoOff, rdoStop;
    /**
     * Set only when the inflated layout's btnOnOff is a UILightButton and null otherwise; every
     * use checks its type first.
     */
    View btnOnOff;
    /**
     * True only while onClick runs the setChecked calls that copy the light button's dim level
     * onto the radios.
     */
    boolean userClick = false;

    /**
     * Used for XML inflation; init picks the layout from the ControlType attribute.
     */
    public UIOnOffControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Used when building from server JSON; passing null attrs makes init choose the layout from
     * the control's type field.
     */
    public UIOnOffControl(Context context, JSONObject control) {
        super(context, control);
        init(context, null);
    }

    /**
     * Inflates exactly one layout into this view, then looks up the shared ids btnOn, btnOff,
     * btnStop and btnOnOff. Every layout chosen here must therefore contain btnOn and btnOff, or
     * the listener calls below throw.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, com.android.uicontrols.R.styleable.ControlType, 0, 0);
            // Index 0 of the ControlType styleable; a missing attribute gives null, which falls
            // through to the general layout.
            String type = array.getString(0);

            if (type != null) {
                if (type.equals("GOnOff")) {
                    View.inflate(context, R.layout.ly_control_general_onoff, this);
                } else if (type.equals("LOnOff")) {
                    View.inflate(context, R.layout.ly_control_light_onoff, this);
                } else if (type.equals("ROnOff")) {
                    View.inflate(context, R.layout.ly_control_radyator_onoff, this);
                } else if (type.equals("EOnOff")) {
                    View.inflate(context, R.layout.ly_control_elektrik_onoff, this);
                } else if (type.equals("VOnOff")) {
                    View.inflate(context, R.layout.ly_control_vana_onoff, this);
                } else if (type.equals("POnOff")) {
                    View.inflate(context, R.layout.ly_control_priz_onoff, this);
                } else if (type.equals("VSOnOff")) {
                    View.inflate(context, R.layout.ly_control_vana_onoffstop, this);
                } else if (type.equals("KOnOff")) {
                    View.inflate(context, R.layout.ly_control_klima_onoff, this);
                } else {
                    // Unknown type names also get the general layout.
                    View.inflate(context, R.layout.ly_control_general_onoff, this);
                }

            } else {
                View.inflate(context, R.layout.ly_control_general_onoff, this);

            }

            // Returns the TypedArray to the framework, so it must not be read after this point.
            array.recycle();
        } else {
            // The type key must be present, because calling toString on the null that a missing
            // key returns throws.
            String type = control.get("type").toString();

            if (type != null) {
                if (type.equals("AllOnOff")) {
                    View.inflate(context, R.layout.ly_control_general_onoff, this);
                } else if (type.equals("OnOff")) {
                    // For "OnOff", the onOffType values "Light" and "Vrf" pick their own layouts.
                    // Any other value falls back to the general on/off layout.
                    if (control.get("onOffType").equals("Light")) {
                        // The custom-icon layout is used only when iconType is present and is
                        // neither empty nor image_50. The icon is then resolved by name among the
                        // app's drawables.
                        if (control.containsKey("iconType") && control.get("iconType") != null && !control.get("iconType").toString().equals("") && !control.get("iconType").toString().equals("image_50")) {
                            View view = View.inflate(context, R.layout.ly_control_light_onoff_other, this);
                            ImageView imgIcon = view.findViewById(R.id.btnOnOff);
                            imgIcon.setImageResource(getResources().getIdentifier(control.get("iconType").toString(), "drawable", context.getPackageName()));
                        } else {
                            View.inflate(context, R.layout.ly_control_light_onoff, this);
                        }
                    } else if (control.get("onOffType").equals("Vrf")) {
                        View.inflate(context, R.layout.ly_control_klima_onoff, this);
                    } else {
                        View.inflate(context, R.layout.ly_control_general_onoff, this);
                    }
                } else if (type.equals("Heat")) {
                    View.inflate(context, R.layout.ly_control_radyator_onoff, this);
                } else if (type.equals("Valve")) {
                    View.inflate(context, R.layout.ly_control_vana_onoff, this);
                } else if (type.equals("POnOff")) {
                    View.inflate(context, R.layout.ly_control_priz_onoff, this);
                } else if (type.equals("VrfValve")) {
                    View.inflate(context, R.layout.ly_control_vana_onoffstop, this);
                } else if (type.equals("Output")) {
                    // Output layouts may take a drawable icon named by iconType, resolved the same
                    // way as the light icon above.
                    View.inflate(context, R.layout.ly_control_output, this);

                    if (control.containsKey("iconType") && control.get("iconType") != null && !control.get("iconType").toString().equals("")) {
                        int resId = getResources().getIdentifier(control.get("iconType").toString(), "drawable", context.getPackageName());
                        ImageView imgIcon = (ImageView) findViewById(R.id.btnOnOff);
                        imgIcon.setImageResource(resId);
                    }

                    // Pulse mode hides the radio group and shows an Apply button instead, which is
                    // routed through the same onClick; workType must be present here.
                    if (control.get("workType").toString().equals("pulse")) {
                        findViewById(R.id.rdoGroupOnOff).setVisibility(View.GONE);
                        findViewById(R.id.btnApply).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnApply).setOnClickListener(this);
                    }

                } else if (type.equals("Shifter")) {
                    // Shifter follows the same pulse rule as Output.
                    View.inflate(context, R.layout.ly_control_shifter, this);

                    if (control.get("workType").toString().equals("pulse")) {
                        findViewById(R.id.rdoGroupOnOff).setVisibility(View.GONE);
                        findViewById(R.id.btnApply).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnApply).setOnClickListener(this);
                    }
                } else if (type.equals("Faucet")) {
                    View.inflate(context, R.layout.ly_control_faucet_onoff, this);
                } else if (type.equals("Heat")) {
                    View.inflate(context, R.layout.ly_control_klima_onoff, this);
                } else {
                    View.inflate(context, R.layout.ly_control_general_onoff, this);
                }

            } else {
                View.inflate(context, R.layout.ly_control_general_onoff, this);

            }
        }

        // These lookups search the whole view after inflation, so they find whichever layout was
        // chosen above.
        rdoOn = findViewById(R.id.btnOn);
        rdoOff = findViewById(R.id.btnOff);
        // btnStop may be absent from the chosen layout, in which case rdoStop is null.
        rdoStop = (RadioButton) findViewById(R.id.btnStop);

        rdoOn.setOnClickListener(this);
        rdoOff.setOnClickListener(this);

        if (rdoStop != null) {
            rdoStop.setOnClickListener(this);
        }

        // Some layouts above cast btnOnOff to ImageView, so the field is kept only when it is a
        // UILightButton whose dim level mirrors the radios.
        if (findViewById(R.id.btnOnOff) instanceof UILightButton) {
            btnOnOff = findViewById(R.id.btnOnOff);
            btnOnOff.setOnClickListener(this);
        }

        // Called only after the radio and button fields are assigned, because onChangeControl
        // dereferences them.
        setControl(control);

    }

    @Override
    protected void onChangeControl(JSONObject obj) {
        // A null object leaves the views unchanged.
        if (obj != null) {

            // Every branch expects value to be a nested JSONObject that holds its own value key.
            String type = obj.get("type").toString();
            ((TextView) findViewById(R.id.txtTitle)).setText(obj.get("name").toString());

            if (type.equals("VrfValve")) {
                // The JSON parser yields Long for whole numbers, hence the long cast. Values other
                // than 0, 1 or 2 leave the radios as they were; for example, 2 checks On.
                long value = (long) ((JSONObject) obj.get("value")).get("value");
                if (value == 0) {
                    rdoStop.setChecked(true);
                } else if (value == 1) {
                    rdoOff.setChecked(true);
                } else if (value == 2) {
                    rdoOn.setChecked(true);
                }


            } else if (type.equals("Output") && obj.get("outputType").toString().equals("bus") && obj.get("outputNoc").toString().equals("NC")) {

                // For a bus NC output the stored boolean is inverted. False checks On and sets the
                // light button to 100, while true checks Off and sets it to 0.
                if (!(boolean) (((JSONObject) obj.get("value")).get("value"))) {
                    rdoOn.setChecked(true);

                    if (btnOnOff != null) {
                        if (btnOnOff instanceof UILightButton) {
                            ((UILightButton) btnOnOff).setDimValue(100);
                        }
                    }
                } else {
                    rdoOff.setChecked(true);

                    if (btnOnOff != null) {
                        if (btnOnOff instanceof UILightButton) {
                            ((UILightButton) btnOnOff).setDimValue(0);
                        }
                    }
                }

            } else {

                // For all other types, true checks On with dim 100 and false checks Off with dim
                // 0.
                if ((boolean) ((JSONObject) obj.get("value")).get("value")) {
                    rdoOn.setChecked(true);

                    if (btnOnOff != null) {
                        if (btnOnOff instanceof UILightButton) {
                            ((UILightButton) btnOnOff).setDimValue(100);
                        }
                    }
                } else {
                    rdoOff.setChecked(true);

                    if (btnOnOff != null) {
                        if (btnOnOff instanceof UILightButton) {
                            ((UILightButton) btnOnOff).setDimValue(0);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        // lastUpdateTime, a base-class field, is stamped on every click, including Apply.
        lastUpdateTime = System.currentTimeMillis();

        // The Apply button of pulse layouts skips radio syncing and goes straight to building the
        // request.
        if (view.getId() != R.id.btnApply) {

            // A tap on the light button copies its dim level to the radios: 100 checks On and 0
            // checks Off. Any level in between changes no radio, so the request then sends
            // whichever state was already checked.
            if (view.getId() == R.id.btnOnOff && btnOnOff instanceof UILightButton) {

                if (((UILightButton) btnOnOff).getDimValue() == 100) {
                    userClick = true;
                    rdoOn.setChecked(true);
                    userClick = false;
                } else if (((UILightButton) btnOnOff).getDimValue() == 0) {
                    userClick = true;
                    rdoOff.setChecked(true);
                    userClick = false;
                }
            } else if (btnOnOff instanceof UILightButton && btnOnOff != null) {
                // A radio tap pushes the matching full or zero level to the light button so the
                // two stay in step.
                if (view.getId() == R.id.btnOn) {
                    ((UILightButton) btnOnOff).setDimValue(100);
                } else if (view.getId() == R.id.btnOff) {
                    ((UILightButton) btnOnOff).setDimValue(0);
                }
            }
        }

        JSONObject jsonData;

        // The request is built from control's id and type, and the value is also written back into
        // control's nested value, so later reads of control see what was sent.
        String type = control.get("type").toString();

        // Pulse outputs and shifters always send 1, whatever radio is selected.
        if ((type.equals("Output") || type.equals("Shifter")) && control.get("workType").toString().equals("pulse")) {
            jsonData = new JSONObject();
            jsonData.put("id", control.get("id").toString());
            jsonData.put("type", control.get("type").toString());
            jsonData.put("value", 1);
            ((JSONObject) control.get("value")).put("value", 1);


        } else if (type.equals("VrfValve")) {
            jsonData = new JSONObject();
            jsonData.put("id", control.get("id").toString());
            jsonData.put("type", control.get("type").toString());
            // On maps to 2 and Off to 1; anything else, meaning Stop, maps to 0. This matches the
            // decoding in onChangeControl.
            jsonData.put("value", rdoOn.isChecked() ? 2 : rdoOff.isChecked() ? 1 : 0);
            ((JSONObject) control.get("value")).put("value", rdoOn.isChecked() ? 2 : rdoOff.isChecked() ? 1 : 0);


        } else {
            jsonData = new JSONObject();
            jsonData.put("id", control.get("id").toString());
            jsonData.put("type", control.get("type").toString());
            // The request carries the string "true" or "false", while the local copy stores a
            // boolean. The panel inverts a bus NC output itself, so only the local copy, which
            // is shown inverted, stores the inverted state.
            jsonData.put("value", rdoOn.isChecked() ? "true" : "false");

            // For example, with On checked on a bus NC output, the request sends "true" but
            // control stores false, which onChangeControl again shows as On.
            boolean value = rdoOn.isChecked();
            if (type.equals("Output") && control.get("outputType").toString().equals("bus") && control.get("outputNoc").toString().equals("NC")) {
                value = !value;
            }
            ((JSONObject) control.get("value")).put("value", value);
        }

        // Both callbacks are empty, so a failed request still leaves the radios and the local
        // control JSON showing the new state.
        WebService.getInstance().postRequestAsync("/service/setcontrol", jsonData.toJSONString(), new HttpHelper.ResponseListener<String>() {
            @Override
            public void onError(int errorCode, HashMap<String, List<String>> responseHeaders) {
            }

            @Override
            public void onResponse(String response, HashMap<String, List<String>> responseHeaders) {
            }
        });
    }

    /**
     * Required by the implemented interface; no view in this class registers this listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }
}
