/*
 * Drives a multimedia device tile with an on/off switch, a volume percentage stepped by plus and
 * minus buttons, and a channel button that opens a channel picker. Each user action updates the
 * display, stamps lastUpdateTime and posts a setcontrol request. The request carries the control
 * id, the type, a function (Volume, OnOffValue or Channel) and a value. Server state arrives as
 * JSON in onChangeControl, which fills the same views and the channel list. That update is skipped
 * for one second after any local change, so a stale update does not overwrite the user's input.
 * Volume is shown as a 0 to 100 percentage but exchanged with the server on a 0 to 255 scale.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.android.uicontrols.R;
import com.android.uicontrols.TextView;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UIMultimediaControl extends UIControl implements IChannelSelect {

    android.widget.TextView txtTitle;
    android.widget.TextView txtSetTemp;

    android.widget.TextView txtOnOffTitle;
    Switch btnOnOff;

    TextView txtPlus;
    TextView txtMinus;

    UIChannelButton btnChannel;

    /**
     * Currently shown channel number, or null before a server match or a user choice.
     */
    Integer channel = null;
    /**
     * Channel numbers parsed from the server's channel values list; rebuilt on each accepted
     * server update and handed to the picker.
     */
    List<Integer> channels = new ArrayList<Integer>();

    public UIMultimediaControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UIMultimediaControl(Context context, JSONObject jsonObject) {
        super(context, jsonObject);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // The styled attributes are obtained and recycled without being read; both branches
        // inflate the same layout.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlType, 0, 0);
            View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_multimedia, this);
            a.recycle();
        } else if (control != null) {
            View.inflate(context, com.rentalio.inspinia.R.layout.ly_control_multimedia, this);
        }

        txtSetTemp = (android.widget.TextView) findViewById(com.rentalio.inspinia.R.id.txtSetTemp);
        txtTitle = (android.widget.TextView) findViewById(com.rentalio.inspinia.R.id.txtTitle);

        txtPlus = (TextView) findViewById(com.rentalio.inspinia.R.id.txtPlus);
        txtMinus = (TextView) findViewById(com.rentalio.inspinia.R.id.txtMinus);

        btnChannel = (UIChannelButton) findViewById(com.rentalio.inspinia.R.id.btnChannel);

        txtOnOffTitle = (android.widget.TextView) findViewById(com.rentalio.inspinia.R.id.txtOnOffTitle);
        btnOnOff = (Switch) findViewById(com.rentalio.inspinia.R.id.btnOnOff);

        btnChannel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this control as the callback, together with the current channel, which
                // may be null, and the list filled by onChangeControl.
                UIChannelSelectControl.show(UIMultimediaControl.this, channel, channels);
            }
        });

        // while pressed, step the volume percentage; on release, send it scaled to 0..255
        OnTouchListener btnTouch = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                try {
                    // Release, cancel and hover exit send the value. The listener returns false,
                    // so the view still handles the event normally.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        lastUpdateTime = System.currentTimeMillis();
                        // Parses with a US locale after stripping the percent sign. For example,
                        // "%50" becomes 50, is scaled to 50 * 255 / 100 = 127.5, and is sent as
                        // the string "127.5".
                        Float temp = NumberFormat.getInstance(Locale.US).parse(txtSetTemp.getText().toString().replace("%","")).floatValue();
                        temp = temp * 255 / 100;
                        final JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("id", control.get("id").toString());
                        jsonRequest.put("type", control.get("type".toString()));
                        jsonRequest.put("function", "Volume");
                        jsonRequest.put("value", temp.toString());
                        // postRequest is called on a new thread here, whereas the on/off handler
                        // calls postRequestAsync directly.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WebService.getInstance().postRequest("/service/setcontrol", jsonRequest.toJSONString(), new HttpHelper.ResponseListener<String>() {
                                    @Override
                                    public void onError(int status, HashMap<String, List<String>> responseHeader) {

                                    }

                                    @Override
                                    public void onResponse(String answer, HashMap<String, List<String>> responseHeader) {

                                    }
                                });
                            }
                        }).start();
                        } else {
                        // Every other event, including each move while the button is held, steps
                        // the value by one, clamped to 0..100; for example, "%100" plus one stays
                        // "%100". An event from a view that is neither button leaves the number
                        // unchanged but still rewrites the text.
                        Float temp = NumberFormat.getInstance(Locale.US).parse(txtSetTemp.getText().toString().replace("%","")).floatValue();
                        if (v.getId() == txtPlus.getId()) {
                            temp += 1;
                            if (temp > 100)
                                temp = 100.0F;
                        } else if (v.getId() == txtMinus.getId()) {
                            temp -= 1;
                            if (temp < 0)
                                temp = 0.0F;
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        txtSetTemp.setText("%" + temp.intValue());
                    }
                } catch (Exception ex) {
                }
                return false;
            }
        };

        OnClickListener btnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the switch itself has already flipped its state before this listener
                // runs, so status is read as it stands. Tapping the title flips the switch by hand
                // to match.
                boolean status = btnOnOff.isChecked();
                if (v.getId() == txtOnOffTitle.getId()) {
                    status = !status;
                    btnOnOff.setChecked(status);
                    btnOnOff.invalidate();
                }
                lastUpdateTime = System.currentTimeMillis();
                final JSONObject req = new JSONObject();
                req.put("id", control.get("id").toString());
                req.put("type", control.get("type".toString()));
                req.put("function", "OnOffValue");
                // The value is sent as the string "true" or "false", not as a boolean.
                req.put("value", status ? "true" : "false");
                txtOnOffTitle.setText(status ? getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_on) : getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_off));
                // send request
                WebService.getInstance().postRequestAsync("/service/setcontrol", req.toJSONString(), new HttpHelper.ResponseListener<String>() {
                    @Override
                    public void onError(int status, HashMap<String, List<String>> responseHeader) {

                    }

                    @Override
                    public void onResponse(String answer, HashMap<String, List<String>> responseHeader) {
                    }
                });

            }
        };

        btnOnOff.setOnClickListener(btnClick);
        txtOnOffTitle.setOnClickListener(btnClick);

        // setDispatchTouchEvent belongs to this library's TextView. Both buttons share one
        // listener, which tells them apart by view id.
        txtPlus.setDispatchTouchEvent(btnTouch);
        txtMinus.setDispatchTouchEvent(btnTouch);

        // Starts with no channel; with a null channel, nothing is shown on the button and nothing
        // is sent.
        onChannelSelect(null, false);

        setControl(control);
    }

    @Override
    protected void onChangeControl(final JSONObject control) {
        if (control != null) {
            try {
                // ignore server updates shortly after a local change
                if (lastUpdateTime + 1000 >= System.currentTimeMillis())
                    return;

                // Each of channel, volume and onOff must be a JSON object here. A missing one
                // throws a NullPointerException, which the catch below prints, and all later steps
                // of this update are skipped.
                JSONObject channelWriteAddr = (JSONObject) ((JSONObject)control.get("channel")).get("writeAddr");
                JSONObject volumeWriteAddr = (JSONObject) ((JSONObject)control.get("volume")).get("writeAddr");
                JSONObject onOffWriteAddr = (JSONObject) ((JSONObject)control.get("onOff")).get("writeAddr");
                // A function without a non-empty write address has its views hidden. Nothing in
                // this class shows them again, so they stay hidden for later updates.
                if((volumeWriteAddr == null) || (volumeWriteAddr.get("addr") == null)|| (volumeWriteAddr.get("addr").toString().equals("")))
                {
                    findViewById(com.ixrono.test.R.id.linearLayout).setVisibility(View.GONE);
                    findViewById(com.rentalio.inspinia.R.id.txtSetTemp).setVisibility(View.GONE);
                }
                if((channelWriteAddr == null) || (channelWriteAddr.get("addr") == null)|| (channelWriteAddr.get("addr").toString().equals("")))
                {
                    btnChannel.setVisibility(View.GONE);
                }
                if((onOffWriteAddr == null) || (onOffWriteAddr.get("addr") == null)|| (onOffWriteAddr.get("addr").toString().equals("")))
                {
                    findViewById(com.rentalio.inspinia.R.id.imageView).setVisibility(View.GONE);
                }

                txtTitle.setText(control.get("name").toString());
                // Values are read as numbers from each section's value.value field; onOff counts
                // as on only when it equals 1.
                Number onOffValue = (Number) ((JSONObject)((JSONObject)control.get("onOff")).get("value")).get("value");
                Number volumeValue = (Number) ((JSONObject)((JSONObject)control.get("volume")).get("value")).get("value");
                Number channelValue = (Number) ((JSONObject)((JSONObject)control.get("channel")).get("value")).get("value");
                JSONArray channelArray = channelWriteAddr == null ? new JSONArray() : (JSONArray) channelWriteAddr.get("values");

                btnOnOff.setChecked(onOffValue.intValue() == 1);
                txtOnOffTitle.setText(btnOnOff.isChecked() ? getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_on): getContext().getString(com.rentalio.inspinia.R.string.str_control_termostat_off));

                Float temp = volumeValue.floatValue();
                // Example: a server volume of 191 gives 191 * 100 / 255 = 74.9, shown as "%74"
                // because intValue truncates.
                temp = temp * 100 / 255;
                txtSetTemp.setText("%" + temp.intValue());
                // The list is rebuilt from scratch, so the picker sees only the channels from this
                // update.
                channels.clear();
                Integer newChannel = null;
                for (int i = 0; i < channelArray.size(); i++) {
                    JSONObject obj = (JSONObject) channelArray.get(i);
                    String name = obj.get("name").toString();
                    String valStr = obj.get("value").toString();
                    // Names are expected as "Channel" followed by an integer; for example,
                    // "Channel3" gives 3. Any other form throws NumberFormatException and ends the
                    // loop.
                    channels.add(Integer.parseInt(name.replace("Channel","")));
                    // The first entry whose value text equals the server's channel number becomes
                    // the shown channel. It is set with userSet false, so nothing is posted back.
                    // If no entry matches, the previous channel stays.
                    if (valStr.equals("" + channelValue.intValue()))
                        if (newChannel == null) {
                            newChannel = Integer.parseInt(name.replace("Channel", ""));
                            onChannelSelect(newChannel, false);
                        }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onChannelSelect(Integer channel, boolean userSet) {
        // Stored even when null, but only a non-null channel updates the button or can send a
        // request.
        this.channel = channel;
        if (channel != null) {
            btnChannel.setChannelName(channel.toString());
            if (userSet) {
                final JSONObject json = new JSONObject();
                json.put("id", control.get("id").toString());
                json.put("type", control.get("type".toString()));
                json.put("function", "Channel");
                // Sent in the same "Channel" plus number form that onChangeControl parses; for
                // example, 5 becomes "Channel5".
                json.put("value", "Channel" + channel.toString());
                // Stamped before sending, so a server update arriving within the next second is
                // ignored.
                lastUpdateTime = System.currentTimeMillis();
                btnChannel.setChannelName(channel.toString());
                // send update request
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (json != null) {
                            WebService.getInstance().postRequestAsync("/service/setcontrol", json.toJSONString(), new HttpHelper.ResponseListener<String>() {
                                @Override
                                public void onError(int status, HashMap<String, List<String>> responseHeader) {

                                }

                                @Override
                                public void onResponse(String answer, HashMap<String, List<String>> responseHeader) {

                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
