/*
 * Fetches settings from /service/getsetting on every resume, shows them in a form together with
 * the login of the most recently used saved connection, and posts edits back to
 * /service/setsetting. onCreateView inflates the layout once and caches it, init wires the
 * widgets, and onResume calls doRequest, whose listener hands the parsed JSON to prepairPage. On
 * success save writes the edited credentials into currentConnection and stores the whole map from
 * getConnections() in shared preferences under "Connections". Network callbacks change widgets
 * only through handler. The page also offers logout, switching to another saved connection, and a
 * date picker followed by a time picker.
 */
package com.rentalio.mobile.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.ProxyService;
import com.rentalio.mobile.SplashScreen;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;
import com.rentalio.service.OSSettings;
import com.rentalio.utils.DateUtils;
import com.android.fonts.FontUtils;
import com.rentalio.utils.HttpHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles clicks for its buttons and the date field itself. rootView and currentConnection live as
 * long as this instance, not as long as its view.
 */
public class Settings extends Page implements View.OnClickListener {
    FrameLayout progressWait;
    EditText txtUserName;
    EditText txtEmail;
    EditText txtTelNumber;
    EditText txtPassword;

    View btnSave;
    View btnClear;
    TextView txtDateTime;
    TextView txtConnectionName;
    Spinner txtLanguage;
    Button btnExit;

    View rootView = null;
    /**
     * Bound to the looper of the thread that constructs the page. Every WebService callback below
     * routes its widget changes through it.
     */
    Handler handler = new Handler();
    SharedPreferences sharedPref;
    /**
     * prepairPage sets this to the saved connection with the latest lastLogin, taken from
     * getConnections(). save updates its credentials in place before persisting that map.
     */
    Connection currentConnection = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps entered values and skips init, so listeners and adapters
        // are attached only once per instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.ly_settings, container, false);
        init(getActivity(), null);
        return rootView;
    }

    private void init(Context context, AttributeSet attrs) {
        // Spinner positions map to language codes in both save and prepairPage: 0 is tr and 1 is
        // en.
        LanguageAdapter languageAdapter = new LanguageAdapter(context, android.R.layout.simple_spinner_dropdown_item);

        btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnClear = rootView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnExit = (Button) rootView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        rootView.findViewById(R.id.btnHome).setOnClickListener(this);
        progressWait = (FrameLayout) rootView.findViewById(R.id.progressWait);
        txtLanguage = (Spinner) rootView.findViewById(R.id.txtLanguage);
        txtDateTime = (TextView) rootView.findViewById(R.id.txtDateTime);
        txtConnectionName = (TextView) rootView.findViewById(R.id.txtConnectionName);
        txtUserName = (EditText) rootView.findViewById(R.id.txtUserName);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtTelNumber = (EditText) rootView.findViewById(R.id.txtTelNumber);
        // Inserts phone separators while typing. The formatted text, separators included, is what
        // save sends as telNumber.
        txtTelNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtDateTime.setOnClickListener(this);
        txtLanguage.setAdapter(languageAdapter);

        // Each icon is placed on a 32.5 by 29 dp canvas, so all four fields get left icons of
        // equal size.
        txtUserName.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_username, 32.5f, 29, context), null, null, null);
        txtPassword.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_password, 32.5f, 29, context), null, null, null);
        txtEmail.setCompoundDrawables(getResizeDrawable(R.drawable.ic_settings_mail, 32.5f, 29, context), null, null, null);
        txtTelNumber.setCompoundDrawables(getResizeDrawable(R.drawable.ic_settings_telnumber, 32.5f, 29, context), null, null, null);

    }

    /**
     * Places a drawable resource, unscaled and centred, on a transparent ARGB_8888 canvas of the
     * requested dp size. A size of 0 or less falls back to the bitmap's own dimension on that
     * axis.
     */
    private Drawable getResizeDrawable(int drawableId, float width, float height, Context context) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // At density 2.0, 32.5 dp becomes 65.0 px, and the int cast keeps 65.
        int dstWidth = width > 0 ? (int) dp2Px(width, context) : (int) bitmapWidth;
        int dstHeight = height > 0 ? (int) dp2Px(height, context) : (int) bitmapHeight;

        Bitmap resizedBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        // The source is drawn at its native pixel size, so a larger bitmap is cropped and a
        // smaller one padded. On a 65 by 58 px canvas, a 40 by 40 px bitmap gets offsets 12 and 9
        // after integer division.
        canvas.drawBitmap(bitmap, (resizedBitmap.getWidth() - bitmap.getWidth()) / 2, (resizedBitmap.getHeight() - bitmap.getHeight()) / 2, new Paint());

        Drawable result = new BitmapDrawable(context.getResources(), resizedBitmap);
        // setCompoundDrawables draws using the drawable's bounds, so they must be set here or the
        // icon stays empty.
        result.setBounds(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());

        return result;
    }

    /**
     * Inverse of dp2Px: at density 1.5, 48 px gives 32.0 dp.
     */
    private float px2Dp(float pxValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (pxValue / scale);
    }

    /**
     * Multiplies by the display density and leaves truncation to the caller.
     */
    private float dp2Px(float dpValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dpValue * scale);
    }


    /**
     * Groups time zones by raw UTC offset under a formatted key. Daylight saving time is ignored
     * because only getRawOffset is read.
     */
    private HashMap<String, List<TimeZone>> getTimeZones() {
        HashMap<String, List<TimeZone>> groups = new HashMap<>();
        String[] ids = TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++) {
            TimeZone timeZone = TimeZone.getTimeZone(ids[i]);
            // IDs without a slash are skipped, so only region/city style IDs are grouped.
            if (ids[i].matches(".*/.*")) {
                // Worked example with a raw offset of -9000000 ms: hour is 9000000 / 3600000 = 2,
                // and fraction is |-150| % 60 = 30. The sign comes from the raw offset, so the key
                // is "(GTM-02:30)".
                int hour = Math.abs(timeZone.getRawOffset()) / 3600000;
                int fraction = Math.abs(timeZone.getRawOffset() / 60000) % 60;
                String groupKey = String.format("(GTM%s%02d:%02d)", (timeZone.getRawOffset() >= 0 ? "+" : "-"), hour, fraction);
                // Zones with the same key share one list, in getAvailableIDs order. getTimeZones
                // never creates an empty list, and TimeZoneAdapter sorts each list in place.
                List<TimeZone> g = groups.get(groupKey);
                if (g == null) {
                    groups.put(groupKey, g = new ArrayList<>());
                }
                g.add(timeZone);
            }
        }

        return groups;
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            try {
                // The catch only covers exceptions thrown synchronously by save(). After that,
                // re-enabling is left to save(): its refused check and its response handlers.
                btnSave.setEnabled(false);
                btnClear.setEnabled(false);
                save();
            } catch (Exception e) {
                btnSave.setEnabled(true);
                btnClear.setEnabled(true);
            }
        } else if (view.getId() == R.id.btnClear) {
            // Clears only the four text fields. The date and language keep their values, and
            // nothing is sent until btnSave.
            txtTelNumber.setText("");
            txtEmail.setText("");
            txtUserName.setText("");
            txtPassword.setText("");
        } else if (view.getId() == btnExit.getId()) {
            // Builds the logout payload from the device name, the device id and the contentVersion
            // meta-data of the application.
            JSONObject jsonObject = new JSONObject();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Object contentVersion = applicationInfo.metaData.get("contentVersion");
            jsonObject.put("deviceName", OSSettings.getInstance().getDeviceName());
            try {
                // If the unique id cannot be computed, the deviceId key is left out and logout
                // still proceeds.
                jsonObject.put("deviceId", ProxyService.getUniqueId());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            jsonObject.put("contentVersion", contentVersion.toString());
            // The whole JSON payload, not just the id, is hex-encoded and sent as the deviceId
            // query parameter.
            String data = SplashScreen.toHex(jsonObject.toJSONString());
            // Success and failure are handled the same way: ProxyService is stopped and the page
            // returns to HomeList, so the local logout does not depend on the server's answer.
            WebService.getInstance().getRequestAsync("/service/logout?deviceId=" + data, new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String message, HashMap<String, List<String>> headers) {
                    ProxyService.getInstance().stopSelf();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((MaestroMain) getActivity()).loadPage(new HomeList());
                        }
                    });

                }

                @Override
                public void onError(int status, HashMap<String, List<String>> headers) {
                    ProxyService.getInstance().stopSelf();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((MaestroMain) getActivity()).loadPage(new HomeList());
                        }
                    });

                }
            });
        } else if (view.getId() == R.id.btnHome) {
            showHomeList();
        } else if (view.getId() == R.id.txtDateTime) {
            Calendar currentTime = Calendar.getInstance();
            // Opens the date picker on today's date. Its listener then opens a time picker seeded
            // with the current time, and the trailing true there selects 24-hour mode.
            DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, final int year, final int monthOfYear, final int dayOfMonth) {
                    Calendar currentTime = Calendar.getInstance();
                    TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog timePicker, int hour, int minute, int second) {
                            // Starts from now and overwrites every field down to milliseconds, so
                            // only the picked values remain.
                            Calendar selectedDate = Calendar.getInstance();

                            selectedDate.set(Calendar.YEAR, year);
                            // monthOfYear goes straight into Calendar.MONTH, the same zero-based
                            // value the picker was seeded with.
                            selectedDate.set(Calendar.MONTH, monthOfYear);
                            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            selectedDate.set(Calendar.HOUR_OF_DAY, hour);
                            selectedDate.set(Calendar.MINUTE, minute);
                            selectedDate.set(Calendar.SECOND, second);
                            selectedDate.set(Calendar.MILLISECOND, 0);

                            Date date = selectedDate.getTime();
                            // The format drops seconds. This text is exactly what save sends as
                            // dateTime.
                            txtDateTime.setText(DateUtils.format("dd/MM/yyyy HH:mm", date));
                        }
                    }, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), currentTime.get(Calendar.SECOND), true);
                    timePicker.show(getFragmentManager(), "Test");


                }
            }, currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));

            datePicker.show(getFragmentManager(), "Datepickerdialog");
        }
    }

    /**
     * Validates the form, then posts it as JSON. The response handlers restore the buttons and
     * hide the progress overlay that this method shows.
     */
    private void save() {
        // Date and user name must be non-blank after trimming, but the password is checked
        // untrimmed, so a password made only of spaces passes.
        if (txtDateTime.getText().toString().trim().equals("") || txtUserName.getText().toString().trim().equals("") || txtPassword.getText().toString().equals("")) {
            showValidError();
            btnSave.setEnabled(true);
            btnClear.setEnabled(true);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dateTime", txtDateTime.getText().toString());
        jsonObject.put("httpUserName", txtUserName.getText().toString());
        jsonObject.put("httpPassword", txtPassword.getText().toString());
        // Position 0 sends tr. Position 1, any other position and no selection (-1) all send en.
        switch (txtLanguage.getSelectedItemPosition()) {
            case 0:
                jsonObject.put("language", "tr");
                break;
            case 1:
                jsonObject.put("language", "en");
                break;
            default:
                jsonObject.put("language", "en");
                break;
        }
        jsonObject.put("email", txtEmail.getText().toString());
        jsonObject.put("telNumber", txtTelNumber.getText().toString());

        // The overlay stays up until one of the handlers below hides it on the handler thread.
        progressWait.setVisibility(View.VISIBLE);
        WebService.getInstance().postRequestAsync("/service/setsetting", jsonObject.toJSONString(), new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String message, HashMap<String, List<String>> headers) {

                //Update current connection
                if (currentConnection != null) {
                    // The stored credentials are trimmed, while the posted ones were sent as
                    // typed.
                    currentConnection.setUserName(txtUserName.getText().toString().trim());
                    currentConnection.setPassword(txtPassword.getText().toString().trim());
                }

                Gson gson = new GsonBuilder().create();
                // Serializes the whole map returned by getConnections() and replaces the stored
                // "Connections" entry. commit writes synchronously before the UI is restored.
                String json = gson.toJson(getConnections());
                sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("Connections", json);
                edit.commit();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressWait.setVisibility(View.GONE);
                        btnSave.setEnabled(true);
                        btnClear.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(int status, HashMap<String, List<String>> headers) {
                // Status -1 is handled as a connection failure. The 401 and -1 cases leave for
                // HomeList.
                if (status == 401) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoginError();
                            Toast.makeText(getActivity(), R.string.str_loginerror, Toast.LENGTH_SHORT).show();
                            ((MaestroMain) getActivity()).loadPage(new HomeList());
                            progressWait.setVisibility(View.GONE);
                            btnSave.setEnabled(true);
                            btnClear.setEnabled(true);
                        }
                    });
                } else if (status == -1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.str_connectionerror, Toast.LENGTH_SHORT).show();
                            ((MaestroMain) getActivity()).loadPage(new HomeList());
                            progressWait.setVisibility(View.GONE);
                            btnSave.setEnabled(true);
                            btnClear.setEnabled(true);
                        }
                    });
                } else {
                    // Any other status only restores the form and shows no message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressWait.setVisibility(View.GONE);
                            btnSave.setEnabled(true);
                            btnClear.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showHomeList() {
        // Stamping lastLogin with the current time makes this connection the one prepairPage picks
        // next, and its login flag, the only one set, the one SplashScreen logs in to. The whole
        // map is persisted before the splash screen restarts and this activity finishes.
        HomeDialog.show(getActivity(), getConnections().values(), new HomeDialog.ConnectionSelector() {
            @Override
            public void onSelect(Connection connection) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                Gson gson = new GsonBuilder().create();
                connection.setLastLogin(System.currentTimeMillis());
                for (Connection other : getConnections().values()) {
                    other.setLogin(false);
                }
                connection.setLogin(true);
                // Putting it under its toId key makes the selected object replace any stored entry
                // with the same id.
                getConnections().put(connection.toId(), connection);
                String json = gson.toJson(getConnections());
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("Connections", json);
                edit.commit();
                Intent intent = new Intent(getActivity(), SplashScreen.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are fetched again on every resume. When the fetch succeeds, unsaved edits to
        // date, language, phone, e-mail and credentials are overwritten.
        doRequest();

    }

    /**
     * Non-cancelable dialog shown when save finds a required field blank. Only its OK button
     * dismisses it.
     */
    protected void showValidError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_warning);
        builder.setTitle(R.string.str_loginsettings_warning);
        builder.setMessage(R.string.str_loginsettings_validerror);
        builder.setPositiveButton(R.string.str_dialogmessage_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Starts the asynchronous settings fetch. On success the parsed object goes to prepairPage; on
     * 401 or -1 an error is shown through handler.
     */
    private boolean doRequest() {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final local.
        final boolean[] result = {true};
        WebService.getInstance().getRequestAsync("/service/getsetting", new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String message, HashMap<String, List<String>> headers) {
                result[0] = true;
                // Any successful fetch resets the failure counter inherited from Page.
                connectionErrorCount = 0;
                JSONParser jsonParser = new JSONParser();
                try {
                    prepairPage((JSONObject) jsonParser.parse(message));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int status, HashMap<String, List<String>> headers) {
                result[0] = false;
                // Only 401 and -1 show a message. Other statuses fail silently.
                if (status == 401) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoginError();
                        }
                    });
                } else if (status == -1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConnectionError();

                        }
                    });
                }
            }
        });
        return result[0];
    }

    /**
     * Fills the form from the fetched settings and from the most recently used saved connection,
     * on the handler thread, then hides the progress overlay.
     */
    private void prepairPage(final JSONObject setting) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtDateTime.setText(setting.get("dateTime").toString());
                String language = setting.get("language").toString();

                // Codes other than tr and en leave the spinner on its current selection.
                switch (language) {
                    case "tr":
                        txtLanguage.setSelection(0);
                        break;
                    case "en":
                        txtLanguage.setSelection(1);
                        break;
                }


                txtTelNumber.setText(setting.get("telNumber").toString());
                txtEmail.setText(setting.get("email").toString());

                // Picks the connection with the largest lastLogin. Ties keep the first one in
                // iteration order, and values of 0 or below never win. For example, lastLogin
                // values 100, 300 and 200 select the one with 300.
                String lastConId = null;
                long lastCon = 0;
                for (String id : getConnections().keySet()) {
                    Connection connection = getConnections().get(id);
                    if (lastCon < connection.getLastLogin()) {
                        lastCon = connection.getLastLogin();
                        lastConId = id;
                    }
                }

                // If no connection qualifies, the credential fields and currentConnection keep
                // their previous values.
                if (lastConId != null) {
                    currentConnection = getConnections().get(lastConId);
                    txtConnectionName.setText(currentConnection.getConnectionName());
                    txtUserName.setText(currentConnection.getUserName());
                    txtPassword.setText(currentConnection.getPassword());
                }
                progressWait.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Menu getMenu() {
        return null;
    }

    /**
     * Spinner adapter over the settings_language string array. Its order must put the tr entry at
     * 0 and the en entry at 1 to match save and prepairPage.
     */
    class LanguageAdapter extends ArrayAdapter<String> {

        public LanguageAdapter(Context context, int resource) {
            super(context, resource);
            String[] lngs = context.getResources().getStringArray(R.array.settings_language);
            addAll(lngs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a styled white TextView for the closed spinner. Open drop-down rows use
            // ArrayAdapter's own simple_spinner_dropdown_item layout, because getDropDownView is
            // not overridden here.
            TextView textView = new TextView(getContext());
            textView.setTypeface(FontUtils.getFont("MyriadPro-Regular"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.88f);
            textView.setTextColor(Color.WHITE);
            textView.setText(getItem(position));
            return textView;
        }
    }

    /**
     * Spinner adapter whose items are the offset keys from getTimeZones. Each row shows up to
     * three city names and the display name of the group's first zone.
     */
    class TimeZoneAdapter extends ArrayAdapter<String> {
        HashMap<String, List<TimeZone>> timeZones;
        List<String> timeZoneKeys = new ArrayList<>();

        public TimeZoneAdapter(Context context, int resource, HashMap<String, List<TimeZone>> timeZones) {
            super(context, resource);
            this.timeZones = timeZones;

            for (String key : timeZones.keySet()) {
                // Sorts each group by city name, which is the text after the last slash with
                // underscores turned into spaces. For example, America/Argentina/Buenos_Aires
                // sorts as "Buenos Aires".
                Collections.sort(timeZones.get(key), new Comparator<TimeZone>() {
                    @Override
                    public int compare(TimeZone timeZone, TimeZone timeZone2) {
                        return timeZone.getID().replaceAll(".*/", "").replaceAll("_", " ").compareTo(timeZone2.getID().replaceAll(".*/", "").replaceAll("_", " "));
                    }
                });
                timeZoneKeys.add(key);
            }
            // Keys are compared as plain strings. '+' sorts before '-', so all positive offsets
            // come first, followed by negative ones in rising magnitude, such as (GTM-01:00)
            // before (GTM-05:00).
            Collections.sort(timeZoneKeys);

            for (String key : timeZoneKeys) {
                add(key);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse the same layout as the closed spinner.
            return getView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getActivity(), R.layout.ly_settings_timezone, null);

            // The item is the group key, so this looks up the zones that share that offset. The
            // list is never empty, so the first element read below exists.
            List<TimeZone> timeZones1 = timeZones.get(getItem(position));

            String cities = "";
            // at most three city names are listed
            int count = 0;

            for (TimeZone timeZone : timeZones1) {
                // Stops after three names have been added.
                if (count > 2) {
                    break;
                }

                String city = timeZone.getID().replaceAll(".*/", "").replaceAll("_", " ");
                // Empty names are skipped and do not count toward the three.
                if (city != null && !city.trim().equals("")) {
                    cities += city + ",";
                    count++;
                }

            }
            if (!cities.equals("")) {
                // Drops the trailing comma, so Berlin,Madrid,Paris, becomes Berlin,Madrid,Paris.
                cities = cities.substring(0, cities.length() - 1);
            }

            TextView txtTimeZoneName = (TextView) view.findViewById(R.id.txtTimeZoneName);
            txtTimeZoneName.setText(cities);

            TextView txtTimeZone = (TextView) view.findViewById(R.id.txtTimeZone);
            // Shows the key, a dash, and the long display name of the first zone in the default
            // locale.
            txtTimeZone.setText(getItem(position) + "-" + timeZones1.iterator().next().getDisplayName());
            return view;
        }


    }


}
