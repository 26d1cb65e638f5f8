/*
 * Thermostat view that builds its layout from either XML attributes or a JSON control description,
 * binds its sub-views and shows the control's state. Each user action (set-point plus/minus,
 * on/off, mode picker, fan picker) posts a request to "/service/setcontrol" with the control's id,
 * type, a function name and a value, and stamps lastUpdateTime. onChangeControl copies server
 * state into the views and routes mode and fan through onModSelectedChange and onFanSelectedChange
 * with updateServer false, so redrawing from the server never posts a request. modType and fanType
 * hold the current selection that is handed to the pickers.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.uicontrols.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class UITermostatControl extends UIControl implements IThermostat
{
    //region Variables
    TextView txtRoomTemp;
    TextView txtSetTemp;
    TextView txtTitle;
    TextView txtPlus;
    TextView txtMinus;

    UIModFanButton btnMod;
    UIModFanButton btnFan;

    TextView txtOnOffTitle;
    Switch btnOnOff;

    /**
     * Current mode passed to the mode picker as its starting value; kept in step by
     * onModSelectedChange.
     */
    UIModSelectControl.ModType modType = UIModSelectControl.ModType.Auto;
    /**
     * Starts as close, but init replaces it with Auto through onFanSelectedChange before
     * setControl runs.
     */
    UIFanSelectControl.FanType fanType = UIFanSelectControl.FanType.close;
    //endregion

    public UITermostatControl(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML path: init picks the layout from the styled type attribute.
        init(context, attrs);
    }

    public UITermostatControl(Context context, JSONObject jsonObject) {
        super(context, jsonObject);
        // attrs is null here, so init picks the layout from the control's "vrfType" field instead.
        init(context, null);
    }

    /**
     * Precondition: either attrs or control must be non-null; otherwise no layout is inflated,
     * every findViewById below returns null, and the first setOnClickListener throws.
     */
    private void init(final Context context, AttributeSet attrs) {
        if ( attrs!=null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlType, 0, 0);

            // Index 0 is the first attribute of the ControlType styleable; a missing attribute
            // gives null and falls to the default layout.
            String type = a.getString(0);
            if (type != null) {
                // "T3" is tested before "T2", so a value containing both gets layout 3; any other
                // value also gets layout 3.
                if (type.contains("T3"))
                    View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat3, this);
                else if (type.contains("T2"))
                    View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat2, this);
                else
                    View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat3, this);
            } else {
                View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat3, this);
            }
            // The TypedArray must be recycled once read, and before any later
            // obtainStyledAttributes call reuses it.
            a.recycle();
        }
        else if (control!=null) {
            // "vrfType" must be present, or toString throws; "scs" selects layout 3 and every
            // other value selects layout 2.
            String str = control.get("vrfType").toString();
            if (str.equals("scs")) {
                View view = View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat3, this);


                // Under-floor heating in automatic mode cannot be switched by hand
                if (control.containsKey("underFloor")) {
                    // The cast requires a JSON boolean; a string such as "true" throws
                    // ClassCastException.
                    if ((Boolean) control.get("underFloor")) {
                        if (control.containsKey("underFloorMod")){
                            String val = control.get("underFloorMod").toString();
                            if (val.equals("Auto")) {
                                view.findViewById(com.rentalio.inspinia.R.id.btnOnOff).setEnabled(false);
                                view.findViewById(com.rentalio.inspinia.R.id.btnOnOff).setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Returning true consumes every touch, so the disabled
                                        // switch cannot be toggled by a tap either.
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }



            }
            else
                View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_termostat2, this);
        }

        // Both layouts must define all of these ids, because the listeners below dereference each
        // view without a null check.
        txtRoomTemp = (TextView) findViewById(com.rentalio.inspinia.R.id.txtRoomTemp);
        txtSetTemp = (TextView) findViewById(com.rentalio.inspinia.R.id.txtSetTemp);
        txtTitle = (TextView) findViewById(com.rentalio.inspinia.R.id.txtTitle);
        txtPlus = (TextView) findViewById(com.rentalio.inspinia.R.id.txtPlus);
        txtMinus = (TextView) findViewById(com.rentalio.inspinia.R.id.txtMinus);

        btnMod = (UIModFanButton) findViewById(com.rentalio.inspinia.R.id.btnMod);
        btnFan = (UIModFanButton) findViewById(com.rentalio.inspinia.R.id.btnFan);

        txtOnOffTitle = (TextView) findViewById(com.rentalio.inspinia.R.id.txtOnOffTitle);
        btnOnOff = (Switch) findViewById(com.rentalio.inspinia.R.id.btnOnOff);

        //region Set Listeners

        btnMod.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // For "scs" the mode picker gets the current mode plus Auto, Dry and Fan as extra
                // arguments; other types pass only the current mode.
                if (control.get("vrfType").toString().equals("scs")) {
                    UIModSelectControl.show(UITermostatControl.this, modType, UIModSelectControl.ModType.Auto, UIModSelectControl.ModType.Dry, UIModSelectControl.ModType.Fan);
                }
                else  {
                    UIModSelectControl.show(UITermostatControl.this, modType);
                }
            }
        });

        btnFan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control.get("vrfType").toString().equals("scs")) {
                    // For "scs" the fan picker gets close and Auto as extra arguments; other types
                    // pass only close.
                    UIFanSelectControl.show(UITermostatControl.this, fanType, UIFanSelectControl.FanType.close,UIFanSelectControl.FanType.Auto);
                }
                else  {
                    UIFanSelectControl.show(UITermostatControl.this, fanType, UIFanSelectControl.FanType.close);
                }
            }
        });

        // Shared by plus and minus. thread, lastClickTime and value live across clicks, so a burst
        // of clicks updates one pending value and sends it once.
        View.OnClickListener listener = new OnClickListener() {
            Thread thread = null;
            long lastClickTime = 0;
            Float value;

            @Override
            public void onClick(View v) {
                try {

                    // NumberFormat.parse reads the leading number and stops at the degree sign, so
                    // "22.0°" becomes 22.0; an unreadable label throws and is logged below.
                    value = NumberFormat.getInstance(Locale.US).parse(txtSetTemp.getText().toString()).floatValue();

                    if (v.getId() == txtPlus.getId())
                    {
                        // One degree per click, clamped to 16..30: at 30, plus gives 31, then 30.
                        value++;
                        if (value>30) value=30f;
                    }
                    else if (v.getId() == txtMinus.getId())
                    {
                        value--;
                        if (value<16) value=16f;
                    }

                    // intValue truncates the displayed value, so 22.5 shows as "22°", and the next
                    // click reparses that label.
                    txtSetTemp.setText(value.intValue() + "\u00b0");

                    // Each click moves the deadline the worker waits for.
                    lastClickTime = System.currentTimeMillis();
                    lastUpdateTime = System.currentTimeMillis();

                    // Same lock as the worker's clear of thread, so a click either finds the
                    // running worker or starts a new one, never two.
                    synchronized (UITermostatControl.this) {
                    if (thread==null) {
                        // Only the first click of a burst creates a worker; later clicks just
                        // change value and lastClickTime.
                        thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                lastUpdateTime = System.currentTimeMillis();
                                // Wait until the user has stopped clicking for a second before sending
                                while ((lastClickTime + 1000) > System.currentTimeMillis()) {
                                    try {
                                        lastUpdateTime = System.currentTimeMillis();
                                        // Polls every 200 ms. Clicks at t=0 and t=600 end the wait
                                        // on the first tick at or after t=1600.
                                        Thread.sleep(200);

                                    } catch (InterruptedException e) {
                                        // An interrupt is only printed; the loop keeps waiting for
                                        // the deadline.
                                        e.printStackTrace();
                                    }

                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", control.get("id").toString());
                                // "type".toString() is just "type", so the raw value is stored
                                // here, while "id" above is stored as a string.
                                jsonObject.put("type", control.get("type".toString()));
                                jsonObject.put("function", "SetTemp");
                                synchronized (UITermostatControl.this) {
                                    // Reading value under the lock means a click that lands after
                                    // this point sees thread as null and starts a fresh worker for
                                    // its own value.
                                    jsonObject.put("value", value.toString());
                                    // Cleared once the value is read, so that a later click
                                    // starts a new worker.
                                    thread = null;
                                }
                                // Runs on the worker thread. Both callbacks are empty, so failures
                                // are ignored and the label keeps the new value.
                                WebService.getInstance().postRequest("/service/setcontrol", jsonObject.toJSONString(), new HttpHelper.ResponseListener<String>() {
                                    @Override
                                    public void onResponse(String response, HashMap<String, List<String>> headers) {
                                    }
                                    @Override
                                    public void onError(int code, HashMap<String, List<String>> headers) {
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unparsable label or a missing "id", drops the click
                    // after logging.
                    Log.e("Error", ex.toString());
                }
            }
        };
        //endregion

        View.OnClickListener listener2 = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // When the switch itself is clicked, it has already toggled before this listener
                // runs, so isChecked is the new state; only a click on the title needs the manual
                // flip below.
                boolean isChecked = btnOnOff.isChecked();

                if (v.getId() == txtOnOffTitle.getId()) {
                    isChecked = !isChecked;
                    btnOnOff.setChecked(isChecked);
                    // Forces a redraw after the state is changed from code.
                    btnOnOff.invalidate();
                }

                lastUpdateTime = System.currentTimeMillis();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", control.get("id").toString());
                jsonObject.put("type", control.get("type".toString()));
                jsonObject.put("function", "OnOffValue");
                // Sent as the strings "true" or "false", not as a JSON boolean.
                jsonObject.put("value", isChecked ? "true" : "false");
                txtOnOffTitle.setText(isChecked ? getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_on) : getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_off));
                // Fire-and-forget: errors are ignored and the switch is not reverted.
                WebService.getInstance().postRequestAsync("/service/setcontrol", jsonObject.toJSONString(), new HttpHelper.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response, HashMap<String, List<String>> headers) {
                    }
                    @Override
                    public void onError(int code, HashMap<String, List<String>> headers) {
                    }
                });
            }
        };


        btnOnOff.setOnClickListener(listener2);
        txtOnOffTitle.setOnClickListener(listener2);
        txtPlus.setOnClickListener(listener);
        txtMinus.setOnClickListener(listener);
        // Sets default icons and fields without posting, because updateServer is false.
        onModSelectedChange(UIModSelectControl.ModType.Auto,false);
        onFanSelectedChange(UIFanSelectControl.FanType.Auto,false);

        // Runs last, once every view and listener exists; in the XML path control may be null, and
        // onChangeControl ignores a null source.
        setControl(control);
    }

    /**
     * Expects "name" and "vrfType", plus "mod", "fan", "onOff", "setTemp" and "roomTemp", each as
     * an object with a "value" key; a missing key or a wrong type throws.
     */
    @Override
    protected void onChangeControl(JSONObject controlSource) {

        if (controlSource != null) {
            txtTitle.setText(controlSource.get("name").toString());

            if (controlSource.get("vrfType").toString().equals("scs")) {
                // Mode and fan visibility change only for "scs"; other types leave both buttons as
                // the layout sets them.
                btnMod.setVisibility((Boolean)controlSource.get("modVisible") ? View.VISIBLE : View.GONE);
                btnFan.setVisibility((Boolean)controlSource.get("fanVisible") ? View.VISIBLE : View.GONE);
            }


            String mod = ((JSONObject) controlSource.get("mod")).get("value").toString();
            String fan = ((JSONObject) controlSource.get("fan")).get("value").toString();
            boolean onOff = (Boolean) ((JSONObject) controlSource.get("onOff")).get("value");
            // Both temperatures must arrive as Double (for example 22.0), because this cast
            // accepts no other number type.
            double setTemp = (Double)((JSONObject) controlSource.get("setTemp")).get("value");
            double roomTemp = (Double)((JSONObject) controlSource.get("roomTemp")).get("value");


            btnOnOff.setChecked(onOff);
            txtOnOffTitle.setText(onOff ? getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_on) : getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_off));
            // Written as, for example, "22.0°", which the plus/minus listener parses back to 22.0.
            txtSetTemp.setText(setTemp + "\u00b0");
            txtRoomTemp.setText(roomTemp + "\u00b0");

            // Server names map onto FanType: "None" becomes close. An unknown string leaves the
            // fan icon and fanType unchanged.
            switch (fan) {

                case "None": {
                    onFanSelectedChange(UIFanSelectControl.FanType.close, false);
                }
                break;


                case "Low": {
                    onFanSelectedChange(UIFanSelectControl.FanType.Low, false);
                }
                break;

                case "Med": {
                    onFanSelectedChange(UIFanSelectControl.FanType.Med, false);
                }
                break;
                case "High": {
                    onFanSelectedChange(UIFanSelectControl.FanType.High, false);
                }
                break;
                case "Auto": {
                    onFanSelectedChange(UIFanSelectControl.FanType.Auto, false);
                }
                break;


                default:
                    break;
            }


            // "None" and "Auto" both display as Auto mode. Any other unknown string leaves the
            // mode unchanged.
            switch (mod) {
                case "None": {
                    onModSelectedChange(UIModSelectControl.ModType.Auto, false);
                }
                break;

                case "Heat": {
                    onModSelectedChange(UIModSelectControl.ModType.Heat, false);
                }
                break;

                case "Cool": {
                    onModSelectedChange(UIModSelectControl.ModType.Cool, false);
                }

                break;

                case "Fan": {
                    onModSelectedChange(UIModSelectControl.ModType.Fan, false);
                }
                break;

                case "Dry": {
                    onModSelectedChange(UIModSelectControl.ModType.Dry, false);
                }
                break;

                case "Auto": {
                    onModSelectedChange(UIModSelectControl.ModType.Auto, false);
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Within this file it is always called with false; a true updateServer posts "FanSpeed" with
     * the enum name (for example "close" or "Low") before the icon changes.
     */
    @Override
    public void onFanSelectedChange(UIFanSelectControl.FanType newFan, boolean updateServer) {

        if (updateServer) {
            lastUpdateTime = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", control.get("id").toString());
            jsonObject.put("type", control.get("type".toString()));
            jsonObject.put("function", "FanSpeed");
            jsonObject.put("value", newFan.toString());
            WebService.getInstance().postRequestAsync("/service/setcontrol", jsonObject.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {
                }

                @Override
                public void onError(int code, HashMap<String, List<String>> headers) {
                }
            });
        }

        switch (newFan)
        {
            case close:
                btnFan.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_fantype_close);
                break;
            case Low:
                btnFan.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_fantype_low);
                break;
            case Med:
                btnFan.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_fantype_medium);
                break;
            case High:
                btnFan.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_fantype_high);
                break;
            case Auto:
                // The Auto fan shows the Auto mode drawable.
                btnFan.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_auto);
                break;
                
        }

        // Stored last, so the next fan picker opens with this value, whether or not a request was
        // sent.
        fanType = newFan;
    }

    /**
     * Same pattern as the fan handler: a true updateServer posts "ModValue" with the enum name;
     * the icon and modType update in every case.
     */
    @Override
    public void onModSelectedChange(UIModSelectControl.ModType newMod, boolean updateServer) {

        if (updateServer) {
            lastUpdateTime = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", control.get("id").toString());
            jsonObject.put("type", control.get("type".toString()));
            jsonObject.put("function", "ModValue");
            jsonObject.put("value", newMod.toString());
            WebService.getInstance().postRequestAsync("/service/setcontrol", jsonObject.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {

                }

                @Override
                public void onError(int code, HashMap<String, List<String>> headers) {

                }
            });
        }

        switch (newMod)
        {
            case Heat:
                btnMod.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_heat);
                break;
            case Cool:
                btnMod.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_cool);
                break;
            case Fan:
                btnMod.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_fan);
                break;
            case Dry:
                btnMod.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_dry);
                break;
            case Auto:
                btnMod.setImage(com.rentalio.inspinia.R.drawable.ic_control_termostat_modtype_auto);
                break;

        }

        // The next mode picker opens with this value.
        modType = newMod;
    }
}
