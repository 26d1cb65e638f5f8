/*
 * Shows a security panel and lets the user change its arm state. While the page is resumed, a
 * background thread polls the security-settings endpoint about once a second. Each parsed JSON
 * reply goes to prepairPage, which reads the state on the calling thread and then posts a view
 * update to the handler. The keypad, standard-arm and night-mode buttons open a keypad dialog and
 * send the entered password with a disarm, std_arm or nightmode_arm mode; any reply other than the
 * authentication-error marker goes back through prepairPage. The last reply is kept in
 * lastResponse, so the keypad button can act as an arm button while the system is disarmed.
 */
package com.rentalio.mobile.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.uicontrols.ImageText;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.controls.UIShimmerTextView;
import com.rentalio.utils.HttpHelper;
import com.romainpiel.shimmer.Shimmer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One click handler serves the keypad, both arm buttons and the valve button, and it branches on
 * the view id.
 */
public class Security extends Page implements View.OnClickListener {

    /**
     * Only the menu is stored here; the views are looked up later, in onCreateView, once the
     * layout is inflated.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Security(Context context, Menu menu) {
        this.menu = menu;
    }


    /**
     * Cached after the first inflation, so the same view tree and bound fields are reused every
     * time the page is shown again.
     */
    View rootView = null;

    TextView txtHirsiz, txtYangin, txtGaz, txtSuBaskini;
    Shimmer shimmer;
    UIShimmerTextView txtAlarmState;
    ImageView btnKeyPad;
    ImageText btnStdArm, btnNightModeArm, btnValve;
    ProgressBar progressWait;
    /**
     * Replaced by each posted view update from the reply's "valves" array. It stays null until the
     * first update runs, and the valve dialog receives it as is.
     */
    JSONArray valves;
    RelativeLayout lyAlarmState;
    Menu menu;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached tree keeps init from running twice, so views are not looked up
        // again and listeners are not bound again.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.ly_security, container, false);
        // init reads every view through rootView, so it must run only after the assignment above.
        init(getActivity(), null);

        return rootView;
    }

    /**
     * Binds the widget fields and click listeners. The context and attrs arguments are not read.
     */
    private void init(Context context, AttributeSet attrs) {
        shimmer = new Shimmer();

        btnKeyPad = rootView.findViewById(R.id.btnKeyPad);
        txtAlarmState = rootView.findViewById(R.id.txtAlarmState);

        lyAlarmState = rootView.findViewById(R.id.lyAlarmState);
        btnStdArm = rootView.findViewById(R.id.btnStdArm);
        btnNightModeArm = rootView.findViewById(R.id.btnNightModeArm);
        btnValve = rootView.findViewById(R.id.btnValve);

        txtHirsiz = rootView.findViewById(R.id.txtHirsiz);
        txtYangin = rootView.findViewById(R.id.txtYangin);
        txtGaz = rootView.findViewById(R.id.txtGaz);
        txtSuBaskini = rootView.findViewById(R.id.txtSubaskini);

        progressWait = rootView.findViewById(R.id.progressWait);

        btnKeyPad.setOnClickListener(this);

        btnStdArm.setOnClickListener(this);
        btnNightModeArm.setOnClickListener(this);
        btnValve.setOnClickListener(this);
    }

    /**
     * Set at the start of each prepairPage call, from the poller or from a mode-change reply.
     * onClick reads it to choose what the keypad button does.
     */
    JSONObject lastResponse;
    /**
     * Every view change is posted here. A Handler made with no looper argument uses the looper of
     * the thread that creates this page.
     */
    Handler handler = new Handler();

    @Override
    public void onClick(View v) {
        // Until the first reply is stored, lastResponse is null, so the keypad button always opens
        // the disarm dialog.
        if (v.getId() == R.id.btnKeyPad) {
            String currentState = "";

            if (lastResponse != null) {
                JSONObject statejo = (JSONObject) lastResponse.get("state");
                currentState = statejo.get("armState").toString();

                JSONArray controlTypes = new JSONArray();
                // Collects each control's "type" value so that contains() can test which arm modes
                // the reply offers.
                for (Object control : (JSONArray) lastResponse.get("controls"))
                    controlTypes.add(((JSONObject) control).get("type"));

                // When disarmed and not alarming, the keypad acts as an arm button
                if (!(boolean) statejo.get("isAlarm") && currentState.equals("disarm")) {
                    if (controlTypes.contains("armDisarm")) {
                        onClick(btnStdArm);
                    } else if (controlTypes.contains("nightMode")) {
                        onClick(btnNightModeArm);
                    }

                    // The click ends here even when neither control type is present, so in that
                    // case no dialog opens.
                    return;
                }
            }

            // When the system is alarming or armed, the keypad asks for the password and sends it
            // with mode disarm.
            SecurityKeypadDialog.show(getActivity(), new SecurityKeypadDialog.KeyPadSelector() {
                @Override
                public void onKeypadResult(String password, final SecurityKeypadDialog.ResultSelector resultSelector) {
                    // encodeQueryValue escapes the password, so characters such as '&' or '='
                    // cannot split the query string.
                    WebService.getInstance().getRequestAsync("/service/setsecuritymod" + "?password=" + encodeQueryValue(password) + "&mod=disarm", new HttpHelper.ResponseListener<String>() {
                        @Override
                        public void onResponse(String responseString, HashMap<String, List<String>> headers) {
                            // The server marks a wrong password with this plain string, so the
                            // check runs before any JSON parsing.
                            if (!responseString.equals("AUTHENTICATION_ERROR")) {
                                JSONParser parser = new JSONParser();

                                try {
                                    Object obj = parser.parse(responseString);
                                    JSONObject jsonObject = (JSONObject) obj;
                                    prepairPage(jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // valid() is called even if parsing or prepairPage threw above,
                                // because that exception is only printed.
                                resultSelector.valid();
                            } else {
                                resultSelector.invalid();
                            }
                        }

                        @Override
                        public void onError(int errorCode, HashMap<String, List<String>> headers) {
                            // On 401 the dialog gets neither valid() nor invalid(); reConnect runs
                            // on the handler thread instead. Every other error code reports the
                            // password as invalid.
                            if (errorCode == 401) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reConnect();
                                    }
                                });
                            } else {
                                resultSelector.invalid();
                            }
                        }
                    });
                }
            });
        } else if (v.getId() == R.id.btnStdArm) {
            SecurityKeypadDialog.show(getActivity(), new SecurityKeypadDialog.KeyPadSelector() {
                @Override
                public void onKeypadResult(String password, final SecurityKeypadDialog.ResultSelector resultSelector) {
                    // Same flow as the disarm request, but with mode std_arm.
                    WebService.getInstance().getRequestAsync("/service/setsecuritymod" + "?password=" + encodeQueryValue(password) + "&mod=std_arm", new HttpHelper.ResponseListener<String>() {
                        @Override
                        public void onResponse(String responseString, HashMap<String, List<String>> headers) {
                            if (!responseString.equals("AUTHENTICATION_ERROR")) {
                                JSONParser parser = new JSONParser();

                                try {
                                    Object obj = parser.parse(responseString);
                                    JSONObject jsonObject = (JSONObject) obj;
                                    jsonObject.put("armRemainingTime", -1);
                                    prepairPage(jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                resultSelector.valid();
                            } else {
                                resultSelector.invalid();
                            }
                        }

                        @Override
                        public void onError(int errorCode, HashMap<String, List<String>> headers) {
                            if (errorCode == 401) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reConnect();
                                    }
                                });
                            } else {
                                resultSelector.invalid();
                            }
                        }
                    });
                }
            });
        } else if (v.getId() == R.id.btnNightModeArm) {
            SecurityKeypadDialog.show(getActivity(), new SecurityKeypadDialog.KeyPadSelector() {
                @Override
                public void onKeypadResult(String password, final SecurityKeypadDialog.ResultSelector resultSelector) {
                    // Same flow as the disarm request, but with mode nightmode_arm.
                    WebService.getInstance().getRequestAsync("/service/setsecuritymod" + "?password=" + encodeQueryValue(password) + "&mod=nightmode_arm", new HttpHelper.ResponseListener<String>() {
                        @Override
                        public void onResponse(String responseString, HashMap<String, List<String>> headers) {
                            if (!responseString.equals("AUTHENTICATION_ERROR")) {
                                JSONParser parser = new JSONParser();

                                try {
                                    Object obj = parser.parse(responseString);
                                    JSONObject jsonObject = (JSONObject) obj;
                                    prepairPage(jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                resultSelector.valid();
                            } else {
                                resultSelector.invalid();
                            }
                        }

                        @Override
                        public void onError(int errorCode, HashMap<String, List<String>> headers) {
                            if (errorCode == 401) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reConnect();
                                    }
                                });
                            } else {
                                resultSelector.invalid();
                            }
                        }
                    });
                }
            });
        } else if (v.getId() == R.id.btnValve) {
            // Passes the valve list from the latest posted update, which is null if no update has
            // run yet.
            SecurityValveDialog.show(getActivity(), valves);
        }
    }

    /**
     * Marked volatile so that a running thread sees when onResume installs a newer poller and
     * leaves its loop.
     */
    volatile RequestThread poller;

    /**
     * Polls once per pass: one request, then a pause of one second, so a slow request stretches
     * the interval.
     */
    class RequestThread extends Thread {
        @Override
        public void run() {
            // The loop ends when the fragment stops being resumed, when a newer poller replaces
            // this one, or when doRequest returns false.
            while (isResumed() && poller == this) {
                try {
                    if (!doRequest())
                        return;

                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the page to its waiting look, with every button and indicator hidden, until the
        // first reply's update reveals what the reply allows.
        rootView.findViewById(R.id.lyAlarmContainer).setVisibility(View.INVISIBLE);
        txtAlarmState.setText(R.string.str_security_please_wait);
        btnKeyPad.setVisibility(View.INVISIBLE);

        btnStdArm.setVisibility(View.GONE);
        btnValve.setVisibility(View.GONE);
        btnNightModeArm.setVisibility(View.GONE);
        txtHirsiz.setVisibility(View.GONE);
        txtYangin.setVisibility(View.GONE);

        txtGaz.setVisibility(View.GONE);
        txtSuBaskini.setVisibility(View.GONE);

        txtAlarmState.setReflectionColor(Color.argb(50, 255, 255, 255));
        // The white shimmer marks the "please wait" state. A later update cancels it or restarts
        // it in another colour.
        shimmer.start(txtAlarmState);

        // A new poller starts on every resume. The previous one leaves its loop once it is no
        // longer the current poller.
        poller = new RequestThread();
        poller.start();
    }

    // Returns false once the connection error count has reached 3, which stops the polling thread
    private boolean doRequest() {
        // A one-element array lets the anonymous listener write the result. The method returns
        // whatever it holds once getRequest returns.
        final boolean[] result = {true};

        WebService.getInstance().getRequest("/service/getsecuritysetting", new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String responseString, HashMap<String, List<String>> headers) {
                result[0] = true;

                JSONParser parser = new JSONParser();

                try {
                    Object obj = parser.parse(responseString);
                    JSONObject jsonObject = (JSONObject) obj;
                    prepairPage(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, HashMap<String, List<String>> headers) {
                // The limit is tested before this call's own increment. So the error that brings
                // the count up to MAX_CONNECTION_ERROR still returns true, and only a later error,
                // seen with the count already at the limit, returns false and ends the poller.
                // With a limit of 3 and only -1 errors, the third error posts reConnect and
                // polling goes on; the fourth error stops it. onResponse never resets the count.
                if (connectionErrorCount == MAX_CONNECTION_ERROR)
                    result[0] = false;

                // A 401 counts as an error every time, and it hides the progress bar and calls
                // reConnect at once.
                if (errorCode == 401) {
                    connectionErrorCount++;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressWait.setVisibility(View.GONE);
                            reConnect();
                        }
                    });
                } else if (errorCode == -1) {
                    connectionErrorCount++;

                    if (connectionErrorCount == MAX_CONNECTION_ERROR) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reConnect();
                            }
                        });
                    }
                }
            }
        });

        return result[0];
    }

    /**
     * Makes callers on different threads (the poller and HTTP callbacks) take turns storing
     * lastResponse and reading the state. The view changes run later on the handler thread,
     * outside the lock.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Reads the state fields at once on the calling thread; a missing key or a value of the wrong
     * type throws, is printed by the outer catch, and then nothing is posted. All view changes
     * happen in the posted runnable, in this order: arm state, indicator flags, control buttons,
     * alarm lists, then visibility.
     */
    private void prepairPage(JSONObject jsonObject) {
        try {
            lock.lock();

            lastResponse = jsonObject;
            JSONObject state = (JSONObject) jsonObject.get("state");

            final String armState = state.get("armState").toString();
            final boolean isAlarm = (boolean) state.get("isAlarm");
            final boolean hirsiz = (boolean) state.get("hirsiz");
            final boolean yangin = (boolean) state.get("yangin");
            final boolean gecemodu = (boolean) state.get("gecemodu");
            final boolean gaz = (boolean) state.get("gaz");
            final boolean subaskini = (boolean) state.get("subaskini");
            // json-simple parses whole numbers as Long, so the cast to long matches a numeric
            // value as parsed.
            final long armRemainingTime = (long) state.get("armRemainingTime");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // All four indicators start disabled on each update, so only the flags set
                        // in this reply light them again.
                        txtHirsiz.setEnabled(false);
                        txtYangin.setEnabled(false);
                        txtGaz.setEnabled(false);
                        txtSuBaskini.setEnabled(false);

                        valves = (JSONArray) jsonObject.get("valves");
                        JSONArray alarmsArr = (JSONArray) jsonObject.get("alarms");
                        JSONArray controls = (JSONArray) jsonObject.get("controls");

                        // While alarming, both arm buttons and the valve button are disabled, and
                        // the status text is rebuilt from scratch out of the alarm names.
                        if (isAlarm) {
                            shimmer.cancel();
                            btnNightModeArm.setEnabled(false);
                            btnStdArm.setEnabled(false);

                            btnValve.setEnabled(false);

                            lyAlarmState.setBackgroundResource(R.drawable.ic_security_alarm_bg);
                            txtAlarmState.setText("");

                            for (int i = 0; i < alarmsArr.size(); i++) {
                                JSONObject alarm = (JSONObject) alarmsArr.get(i);
                                switch (alarm.get("type").toString()) {
                                    case "flooding":
                                    case "gas":
                                    case "fire":
                                    case "thief":
                                        // Only alarms of the four known types whose state is not
                                        // "none" are listed. Their names are joined with line
                                        // breaks in the order of the array.
                                        if (!alarm.get("state").equals("none")) {
                                            if (txtAlarmState.getText().equals(""))
                                                txtAlarmState.setText(alarm.get("name").toString());
                                            else
                                                txtAlarmState.setText(txtAlarmState.getText() + "\n" + alarm.get("name").toString());
                                        }
                                        break;
                                }
                            }

                            btnKeyPad.setVisibility(View.VISIBLE);
                        } else {
                            btnValve.setEnabled(true);

                            lyAlarmState.setBackgroundResource(R.drawable.ic_security_disarm_bg);
                            txtAlarmState.setText(R.string.str_security_state_disarm);

                            // An armState that matches no case keeps the disarm background and
                            // text set just above, and it leaves both arm buttons as the previous
                            // update left them.
                            switch (armState) {
                                case "nightmode_arm":
                                case "nightmode_arm_wait":
                                    btnNightModeArm.setEnabled(false);
                                    btnStdArm.setEnabled(true);

                                    lyAlarmState.setBackgroundResource(R.drawable.ic_security_nigtmode_bg);

                                    // In the wait state, whole seconds are appended only when the
                                    // time is positive. For example, 15000 ms appends 15, 999 ms
                                    // appends 0, and 0 or -1 appends nothing.
                                    if (armState.equals("nightmode_arm_wait")) {
                                        txtAlarmState.setReflectionColor(Color.argb(50, 0, 0, 200));
                                        shimmer.start(txtAlarmState);

                                        txtAlarmState.setText(getResources().getString(R.string.str_security_state_nightmode_wait).trim() + (armRemainingTime > 0 ? (armRemainingTime / 1000) : ""));
                                    } else {
                                        shimmer.cancel();
                                        txtAlarmState.setText(R.string.str_security_state_nightmode);
                                    }
                                    break;

                                // Same pattern as night mode, with a green shimmer; here the
                                // standard button is the one disabled.
                                case "std_arm":
                                case "std_arm_wait":
                                    btnNightModeArm.setEnabled(true);
                                    btnStdArm.setEnabled(false);

                                    lyAlarmState.setBackgroundResource(R.drawable.ic_security_std_arm_bg);

                                    if (armState.equals("std_arm_wait")) {
                                        txtAlarmState.setReflectionColor(Color.argb(50, 0, 200, 0));
                                        shimmer.start(txtAlarmState);

                                        txtAlarmState.setText(getResources().getString(R.string.str_security_state_std_arm_wait).trim() + (armRemainingTime > 0 ? (armRemainingTime / 1000) : ""));
                                    } else {
                                        shimmer.cancel();
                                        txtAlarmState.setText(R.string.str_security_state_std_arm);
                                    }
                                    break;


                                // Both arm buttons are enabled, so either mode can be chosen from
                                // the disarmed state.
                                case "disarm":
                                    shimmer.cancel();

                                    btnNightModeArm.setEnabled(true);
                                    btnStdArm.setEnabled(true);

                                    lyAlarmState.setBackgroundResource(R.drawable.ic_security_disarm_bg);
                                    txtAlarmState.setText(R.string.str_security_state_disarm);
                                    break;
                            }
                        }

                        if (hirsiz)
                            txtHirsiz.setEnabled(true);

                        // The gecemodu flag enables the same txtHirsiz indicator as the hirsiz
                        // flag.
                        if (gecemodu)
                            txtHirsiz.setEnabled(true);

                        if (yangin)
                            txtYangin.setEnabled(true);

                        if (gaz)
                            txtGaz.setEnabled(true);

                        if (subaskini)
                            txtSuBaskini.setEnabled(true);

                        // Both arm buttons are hidden first, and each stays hidden unless the
                        // controls array has its type. Enabling above and visibility here are
                        // separate.
                        btnStdArm.setVisibility(View.GONE);
                        btnNightModeArm.setVisibility(View.GONE);

                        txtAlarmState.setVisibility(View.VISIBLE);

                        for (int i = 0; i < controls.size(); i++) {
                            JSONObject control = (JSONObject) controls.get(i);
                            switch (control.get("type").toString()) {
                                case "armDisarm":
                                    txtAlarmState.setVisibility(View.VISIBLE);

                                    btnStdArm.setVisibility(View.VISIBLE);
                                    btnStdArm.setDownTitle(getString(R.string.str_security_button_arm));
                                    break;

                                case "nightMode":
                                    txtAlarmState.setVisibility(View.VISIBLE);

                                    btnNightModeArm.setVisibility(View.VISIBLE);
                                    btnNightModeArm.setDownTitle(getString(R.string.str_security_button_nightmode));

                                    break;
                            }
                        }

                        // If the reply has no "valves" array, this throws; the inner catch then
                        // skips the remaining view changes and the progress bar stays as it was.
                        btnValve.setVisibility(valves.size() > 0 ? View.VISIBLE : View.GONE);

                        // The four alarm lists are cleared and hidden before the rebuild, so names
                        // from an earlier reply do not carry over.
                        txtHirsiz.setVisibility(View.GONE);
                        txtHirsiz.setText("");
                        txtGaz.setVisibility(View.GONE);
                        txtGaz.setText("");
                        txtSuBaskini.setVisibility(View.GONE);
                        txtSuBaskini.setText("");
                        txtYangin.setVisibility(View.GONE);
                        txtYangin.setText("");

                        // Each alarm is listed under its type's view whatever its state; the alarm
                        // branch above filters by state, this loop does not. Types other than the
                        // four known ones are ignored.
                        for (int i = 0; i < alarmsArr.size(); i++) {
                            JSONObject alarm = (JSONObject) alarmsArr.get(i);
                            switch (alarm.get("type").toString()) {
                                case "thief":
                                    txtHirsiz.setVisibility(View.VISIBLE);

                                    if (!txtHirsiz.getText().toString().equals(""))
                                        txtHirsiz.setText(txtHirsiz.getText() + "\n" + alarm.get("name").toString());
                                    else
                                        txtHirsiz.setText(alarm.get("name").toString());
                                    break;

                                case "fire":
                                    txtYangin.setVisibility(View.VISIBLE);

                                    if (!txtYangin.getText().toString().equals(""))
                                        txtYangin.setText(txtYangin.getText() + "\n" + alarm.get("name").toString());
                                    else
                                        txtYangin.setText(alarm.get("name").toString());
                                    break;

                                case "gas":
                                    txtGaz.setVisibility(View.VISIBLE);

                                    if (!txtGaz.getText().toString().equals(""))
                                        txtGaz.setText(txtGaz.getText() + "\n" + alarm.get("name").toString());
                                    else
                                        txtGaz.setText(alarm.get("name").toString());
                                    break;

                                case "flooding":
                                    txtSuBaskini.setVisibility(View.VISIBLE);

                                    if (!txtSuBaskini.getText().toString().equals(""))
                                        txtSuBaskini.setText(txtSuBaskini.getText() + "\n" + alarm.get("name").toString());
                                    else
                                        txtSuBaskini.setText(alarm.get("name").toString());
                                    break;
                            }
                        }

                        // The container shows whenever the array is non-empty, even if none of its
                        // entries had a known type.
                        rootView.findViewById(R.id.lyAlarmContainer).setVisibility(alarmsArr.size() > 0 ? View.VISIBLE : View.GONE);

                        // This decides the keypad's final visibility for every update, including
                        // the alarm branch, which had already shown it.
                        btnKeyPad.setVisibility(controls.size() > 0 || isAlarm ? View.VISIBLE : View.GONE);

                        progressWait.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not parsing threw, so a bad reply does not leave the lock held for
            // the next caller.
            lock.unlock();
        }
    }

    /**
     * Form-encodes a query value with UTF-8, so a space becomes '+' and reserved characters become
     * %XX escapes.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrapper only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Menu getMenu(){
        return menu;
    }
}
