/*
 * Renders a KNX thermostat card from a JSON control description and sends user changes to the
 * server's /service/setcontrol endpoint. init inflates the layout and wires the mode, fan,
 * plus/minus and on/off listeners. It also hides widgets whose KNX write or feedback address is
 * blank. onChangeControl copies incoming values into the views and resolves mode and fan feedback
 * codes to icons, passing send=false so that showing server state posts nothing back. User changes
 * go through the same handlers with send=true, or through the debounced set-temperature thread,
 * and each request carries the control's id and type plus a function name and value.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UIKnxThermo extends UIControl implements IThermostat {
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
     * Last applied mode and fan speed, passed to the selection dialogs as the preselected entry.
     * The Auto calls at the end of init overwrite both, so fanType starts as Auto, not close.
     */
    UIModSelectControl.ModType modType = UIModSelectControl.ModType.Auto;
    UIFanSelectControl.FanType fanType = UIFanSelectControl.FanType.close;

    public UIKnxThermo(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
    }

    public UIKnxThermo(Context context, JSONObject control) {
        super(context, control);
        init(context, null);
    }

    /**
     * Precondition: control must hold the JSON objects mod, fan, onOff and setTemp, each with a
     * writeAddr object, and roomTemp with a feedbackAddr. If one is missing, the visibility checks
     * below throw a NullPointerException or ClassCastException.
     */
    private void init(Context context, AttributeSet attr) {
        View.inflate(context, R.layout.ly_control_knxtermostat, this);

        txtRoomTemp = (TextView) findViewById(R.id.txtRoomTemp);
        txtSetTemp = (TextView) findViewById(R.id.txtSetTemp);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtPlus = (TextView) findViewById(R.id.txtPlus);
        txtMinus = (TextView) findViewById(R.id.txtMinus);
        btnMod = (UIModFanButton) findViewById(R.id.btnMod);
        btnFan = (UIModFanButton) findViewById(R.id.btnFan);
        txtOnOffTitle = (TextView) findViewById(R.id.txtOnOffTitle);
        btnOnOff = (Switch) findViewById(R.id.btnOnOff);


        // Offers only the modes listed in mod.writeAddr.values, in their listed order. Names other
        // than Heat, Cool, Fan, Dry and Auto are skipped, so an unrecognised list yields an empty
        // modes list.
        btnMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONArray values = (JSONArray) ((JSONObject) ((JSONObject) UIKnxThermo.this.control.get("mod")).get("writeAddr")).get("values");
                ArrayList<UIModSelectControl.ModType> modes = new ArrayList<UIModSelectControl.ModType>();
                for (Object valueObject : values) {
                    JSONObject value = (JSONObject) valueObject;
                    switch (value.get("name").toString()) {
                        case "Heat":
                            modes.add(UIModSelectControl.ModType.Heat);
                            break;
                        case "Cool":
                            modes.add(UIModSelectControl.ModType.Cool);
                            break;
                        case "Fan":
                            modes.add(UIModSelectControl.ModType.Fan);
                            break;
                        case "Dry":
                            modes.add(UIModSelectControl.ModType.Dry);
                            break;
                        case "Auto":
                            modes.add(UIModSelectControl.ModType.Auto);
                            break;
                    }
                }

                UIModSelectControl.show(UIKnxThermo.this, modType, modes);
            }
        });
        // Works like the mode button, but reads fan.writeAddr.values, where None and Medium map to
        // FanType.close and FanType.Med.
        btnFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray values = (JSONArray) ((JSONObject) ((JSONObject) UIKnxThermo.this.control.get("fan")).get("writeAddr")).get("values");
                ArrayList<UIFanSelectControl.FanType> fans = new ArrayList<UIFanSelectControl.FanType>();
                for (Object valueObject : values) {
                    JSONObject value = (JSONObject) valueObject;
                    switch (value.get("name").toString()) {
                        case "None":
                            fans.add(UIFanSelectControl.FanType.close);
                            break;
                        case "Low":
                            fans.add(UIFanSelectControl.FanType.Low);
                            break;
                        case "Medium":
                            fans.add(UIFanSelectControl.FanType.Med);
                            break;
                        case "High":
                            fans.add(UIFanSelectControl.FanType.High);
                            break;
                        case "Auto":
                            fans.add(UIFanSelectControl.FanType.Auto);
                            break;
                    }
                }
                UIFanSelectControl.show(UIKnxThermo.this, fanType, fans);

            }
        });

        // Shared by plus and minus: value, thread and lastClickTime live in this single listener
        // instance, so clicks on either button feed one pending send.
        View.OnClickListener clickListener = new View.OnClickListener() {
            Float value;
            Thread thread = null;
            long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                try {


                    // Locale.US parsing reads the leading number and stops at the degree sign, so
                    // "21.5°" gives 21.5. An empty or non-numeric text throws, and the catch below
                    // only logs it.
                    NumberFormat format = NumberFormat.getInstance(Locale.US);
                    Number number = format.parse(txtSetTemp.getText().toString());
                    value = number.floatValue();


                    // Steps are 1 degree, clamped to 16..30. For example, 29.5 + 1 = 30.5 becomes
                    // 30, and 16.5 - 1 = 15.5 becomes 16.
                    if (view.getId() == txtPlus.getId()) {
                        value++;

                        if (value > 30)
                            value = Float.valueOf("30");
                    } else if (view.getId() == txtMinus.getId()) {
                        value--;
                        if (value < 16)
                            value = Float.valueOf("16");
                    }
                    // When the set-temperature block is hidden, its text is not written here. The
                    // display shows the value that gets sent, so 21.5 + 1 shows "22.5°" and 22.5
                    // gets sent.
                    if (findViewById(com.ixrono.test.R.id.linearLayout).getVisibility() == View.VISIBLE) {
                        txtSetTemp.setText(value + "\u00B0");
                    }
                    // Every click pushes back the deadline the worker thread waits on, so a burst
                    // of clicks produces one request.
                    lastClickTime = System.currentTimeMillis();

                    lastUpdateTime = System.currentTimeMillis();

                    // The worker clears thread under this same lock right after reading value. A
                    // click that lands after the wait ends but before that lock still has its
                    // value sent; a click that lands after it starts a fresh thread.
                    synchronized (UIKnxThermo.this) {
                    if (thread == null) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Wait until no click has come for a second, then send the value once.
                                lastUpdateTime = System.currentTimeMillis();
                                // Polls every 200 ms, so the send happens between 1 s and about
                                // 1.2 s after the last click. For example, three plus clicks from
                                // 21 within a second post only 24.
                                while (lastClickTime + 1000 > System.currentTimeMillis()) {
                                    try {
                                        lastUpdateTime = System.currentTimeMillis();
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // value is read under the lock when the request is built, so the
                                // latest clicked value is sent, not the one that started the
                                // thread.
                                JSONObject json = new JSONObject();
                                json.put("id", UIKnxThermo.this.control.get("id").toString());
                                json.put("type", UIKnxThermo.this.control.get("type".toString()));
                                json.put("function", "SetTemp");
                                synchronized (UIKnxThermo.this) {
                                    json.put("value", value.toString());
                                    thread = null;
                                }

                                // Posted from the worker thread rather than through
                                // postRequestAsync. Both the response and any error are ignored,
                                // so a failed send leaves the display showing the unsent value.
                                WebService.getInstance().postRequest("/service/setcontrol", json.toJSONString(), new HttpHelper.ResponseListener<String>() {
                                    @Override
                                    public void onError(int responseCode, HashMap<String, List<String>> headers) {

                                    }

                                    @Override
                                    public void onResponse(String response, HashMap<String, List<String>> headers) {

                                    }
                                });

                            }
                        });
                        thread.start();
                    }
                    }
                } catch (Exception exp) {
                    Log.e("Error", exp.toString());
                }

            }

        };
        // Shared by the switch and its title. A Switch has already flipped its checked state when
        // its click listener runs, so isChecked is the new state; a title tap flips the switch by
        // hand to match.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean value = false;
                if (view.getId() == txtOnOffTitle.getId()) {
                    value = !btnOnOff.isChecked();
                    btnOnOff.setChecked(value);
                    btnOnOff.invalidate();
                } else
                    value = btnOnOff.isChecked();


                lastUpdateTime = System.currentTimeMillis();

                JSONObject json = new JSONObject();
                json.put("id", UIKnxThermo.this.control.get("id").toString());
                json.put("type", UIKnxThermo.this.control.get("type".toString()));
                json.put("function", "OnOffValue");
                json.put("value", value ? "true" : "false");

                // The title text changes at once, whatever the server later answers.
                UIKnxThermo.this.txtOnOffTitle.setText(value ? getContext().getString(R.string.str_control_termostat_on) : getContext().getString(R.string.str_control_termostat_off));


                WebService.getInstance().postRequestAsync("/service/setcontrol", json.toJSONString(), new HttpHelper.ResponseListener<String>() {
                    @Override
                    public void onError(int responseCode, HashMap<String, List<String>> headers) {

                    }

                    @Override
                    public void onResponse(String response, HashMap<String, List<String>> headers) {

                    }
                });

            }
        };
        btnOnOff.setOnClickListener(onClickListener);
        txtOnOffTitle.setOnClickListener(onClickListener);


        txtPlus.setOnClickListener(clickListener);
        txtMinus.setOnClickListener(clickListener);


        // The mode button is hidden when mod has no write address or an empty values list; the
        // list is read only when the address is non-blank.
        Object modeAddress = ((JSONObject)((JSONObject)control.get("mod")).get("writeAddr")).get("addr");
        if(modeAddress == null || modeAddress.toString().trim().equals("")){
            btnMod.setVisibility(View.GONE);
        }
        else {
            if(((JSONArray) ((JSONObject) ((JSONObject) control.get("mod")).get("writeAddr")).get("values")).size() == 0){
                btnMod.setVisibility(View.GONE);
            }
        }

        Object fanAddress = ((JSONObject)((JSONObject)control.get("fan")).get("writeAddr")).get("addr");
        if(fanAddress == null || fanAddress.toString().trim().equals("")){
            btnFan.setVisibility(View.GONE);
        }
        else {
            if(((JSONArray) ((JSONObject) ((JSONObject) control.get("fan")).get("writeAddr")).get("values")).size() == 0){
                btnFan.setVisibility(View.GONE);
            }
        }

        // Without a power write address, the image becomes INVISIBLE and keeps its space, while
        // the switch itself stays shown.
        Object powerAddress = ((JSONObject)((JSONObject)control.get("onOff")).get("writeAddr")).get("addr");
        if(powerAddress == null || powerAddress.toString().trim().equals("")){
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        }

        // Without a set-temperature address, the block is GONE and its text is cleared. Any
        // plus/minus click would then fail to parse the empty text and send nothing.
        Object setAddress = ((JSONObject)((JSONObject)control.get("setTemp")).get("writeAddr")).get("addr");
        if(setAddress == null || setAddress.toString().trim().equals("")){
            findViewById(com.ixrono.test.R.id.linearLayout).setVisibility(View.GONE);
            txtSetTemp.setText("");
        }

        // Room temperature is only displayed, so its feedback address, not a write address,
        // decides whether it is shown.
        Object tempAddress = ((JSONObject)((JSONObject)control.get("roomTemp")).get("feedbackAddr")).get("addr");
        if(tempAddress == null || tempAddress.toString().trim().equals("")){
            txtRoomTemp.setVisibility(View.INVISIBLE);
        }

        // Both icons start at Auto with send=false before setControl, so no request is posted and
        // an icon shows even when later feedback has no match.
        onModSelectedChange(UIModSelectControl.ModType.Auto, false);
        onFanSelectedChange(UIFanSelectControl.FanType.Auto, false);


        setControl(control);
    }

    /**
     * A null control is ignored. The onOff, setTemp and roomTemp values must be JSON doubles at
     * value.value; they are read outside any try, so a missing or Long-typed one throws before
     * mode and fan are touched.
     */
    @Override
    protected void onChangeControl(JSONObject control) {

        if (control != null) {
            txtTitle.setText(control.get("name").toString());

            double power = (Double)((JSONObject)((JSONObject) control.get("onOff")).get("value")).get("value");
            double setTemp = (Double)((JSONObject)((JSONObject) control.get("setTemp")).get("value")).get("value");
            double roomTemp = (Double)((JSONObject)((JSONObject) control.get("roomTemp")).get("value")).get("value");
            // power is compared with exactly 1, so 1.0 is on and any other number is off.
            btnOnOff.setChecked(power == 1);
            txtOnOffTitle.setText(power == 1 ? getContext().getString(R.string.str_control_termostat_on) : getContext().getString(R.string.str_control_termostat_off));
            // Written only while its block is visible, which keeps the text empty when there is no
            // set address.
            if(findViewById(com.ixrono.test.R.id.linearLayout).getVisibility() == View.VISIBLE) {
                txtSetTemp.setText(setTemp + "\u00B0");
            }
            txtRoomTemp.setText(roomTemp + "\u00B0");

            try {

                // Matched as text: a mod value of 3.0 becomes "3" and is compared with each
                // feedback entry's value, which matches only if stored as a string. The first
                // match decides, and feedback None shows the Auto icon. Any failure is swallowed
                // and leaves the previous icon.
                Double modValue = (Double)((JSONObject)((JSONObject) control.get("mod")).get("value")).get("value");

                String value = "" + modValue.intValue();
                JSONArray values = (JSONArray) ((JSONObject) ((JSONObject) control.get("mod")).get("feedbackAddr")).get("values");
                for (Object valObj : values) {
                    JSONObject item = (JSONObject) valObj;
                    if (item.get("value").equals(value)) {


                        switch (item.get("name").toString()) {
                            case "None":
                                onModSelectedChange(UIModSelectControl.ModType.Auto, false);
                                break;
                            case "Heat":
                                onModSelectedChange(UIModSelectControl.ModType.Heat, false);
                                break;
                            case "Cool":
                                onModSelectedChange(UIModSelectControl.ModType.Cool, false);
                                break;
                            case "Fan":
                                onModSelectedChange(UIModSelectControl.ModType.Fan, false);
                                break;
                            case "Dry":
                                onModSelectedChange(UIModSelectControl.ModType.Dry, false);
                                break;
                            case "Auto":
                                onModSelectedChange(UIModSelectControl.ModType.Auto, false);
                                break;
                        }
                        break;

                    }
                }
            } catch (Exception exp) {
            }
            try {


                // Resolved the same way, in its own try so a broken mod section does not block it;
                // here feedback None maps to FanType.close.
                Double fanValue = (Double)((JSONObject)((JSONObject) control.get("fan")).get("value")).get("value");

                String value = "" + fanValue.intValue();
                JSONArray values = (JSONArray) ((JSONObject) ((JSONObject) control.get("fan")).get("feedbackAddr")).get("values");
                for (Object valObj : values) {
                    JSONObject item = (JSONObject) valObj;
                    if (item.get("value").equals(value)) {
                        switch (item.get("name").toString()) {
                            case "None":
                                onFanSelectedChange(UIFanSelectControl.FanType.close, false);
                                break;
                            case "Low":
                                onFanSelectedChange(UIFanSelectControl.FanType.Low, false);
                                break;
                            case "Medium":
                                onFanSelectedChange(UIFanSelectControl.FanType.Med, false);
                                break;
                            case "High":
                                onFanSelectedChange(UIFanSelectControl.FanType.High, false);
                                break;
                            case "Auto":
                                onFanSelectedChange(UIFanSelectControl.FanType.Auto, false);
                                break;
                        }

                        break;

                    }
                }

            } catch (Exception exp) {

            }
        }
    }


    /**
     * With send true, posts function FanSpeed with the enum's toString as the value and ignores
     * the result. In every case it swaps the icon and stores the type for the next dialog; Auto
     * reuses the mode's auto icon.
     */
    @Override
    public void onFanSelectedChange(UIFanSelectControl.FanType type, boolean send) {
        if (send) {
            lastUpdateTime = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("id", this.control.get("id").toString());
            json.put("type", this.control.get("type".toString()));
            json.put("function", "FanSpeed");
            json.put("value", type.toString());

            WebService.getInstance().postRequestAsync("/service/setcontrol", json.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onError(int responseCode, HashMap<String, List<String>> headers) {

                }

                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {

                }
            });
        }

        switch (type) {
            case close:
                btnFan.setImage(R.drawable.ic_control_termostat_fantype_close);
                break;
            case Low:
                btnFan.setImage(R.drawable.ic_control_termostat_fantype_low);
                break;
            case Med:
                btnFan.setImage(R.drawable.ic_control_termostat_fantype_medium);
                break;
            case High:
                btnFan.setImage(R.drawable.ic_control_termostat_fantype_high);
                break;
            case Auto:
                btnFan.setImage(R.drawable.ic_control_termostat_modtype_auto);
                break;
        }
        this.fanType = type;
    }

    /**
     * Mode counterpart of onFanSelectedChange, posting function ModValue. The request goes out
     * before the icon changes.
     */
    @Override
    public void onModSelectedChange(UIModSelectControl.ModType type, boolean send) {
        if (send) {
            lastUpdateTime = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("id", this.control.get("id").toString());
            json.put("type", this.control.get("type".toString()));
            json.put("function", "ModValue");
            json.put("value", type.toString());

            WebService.getInstance().postRequestAsync("/service/setcontrol", json.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onError(int responseCode, HashMap<String, List<String>> headers) {

                }

                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {

                }
            });
        }

        switch (type) {
            case Heat:
                btnMod.setImage(R.drawable.ic_control_termostat_modtype_heat);
                break;
            case Cool:
                btnMod.setImage(R.drawable.ic_control_termostat_modtype_cool);
                break;
            case Fan:
                btnMod.setImage(R.drawable.ic_control_termostat_modtype_fan);
                break;
            case Dry:
                btnMod.setImage(R.drawable.ic_control_termostat_modtype_dry);
                break;
            case Auto:
                btnMod.setImage(R.drawable.ic_control_termostat_modtype_auto);
                break;
        }
        this.modType = type;
    }
}
