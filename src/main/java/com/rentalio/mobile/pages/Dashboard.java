/*
 * Shows a home-control dashboard with three parts: an arm-state indicator with an alarm title, a
 * grid of scene buttons three per row, and a vertical slider of room temperatures three per page.
 * onCreateView builds the view once, turns the "scene" entries of the menu's page JSON into Menu
 * items and hands them to SceneAdapter. Tapping a scene posts its id, type and sceneValue to the
 * setcontrol service. onResume starts a RequestThread that calls doRequest about once a second;
 * doRequest fetches the alarm state and then the VRF controls, and posts the view updates through
 * handler. The shared connectionErrorCount and the boolean doRequest returns decide when polling
 * stops and when reConnect is posted.
 */
package com.rentalio.mobile.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.uicontrols.AnimatedSlideView;
import com.android.uicontrols.ImageText;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.controls.UIArmState;
import com.rentalio.mobile.controls.UIMessageButton;
import com.rentalio.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A Page bound to one Menu, and also the click listener for every scene tile that SceneAdapter
 * creates.
 */
public class Dashboard extends Page implements View.OnClickListener {
    // controls
    UIArmState imgArmState;
    ProgressBar progressWait;
    AnimatedSlideView animatedView;
    SlideViewAdapter slideViewAdapter;
    TextView txtAlarmTitle;
    UIMessageButton txtMessageCount;

    View rootView = null;
    /**
     * Scene entries built by prepairControls. They are filled once, because onCreateView returns
     * the cached rootView on later calls.
     */
    List<Menu>  menus = new ArrayList<>();
    /**
     * Created with the page, so it posts onto the looper of the thread that constructed this
     * object. Polling callbacks use it to change views from outside the polling thread.
     */
    Handler handler = new Handler();
    /**
     * The menu whose page JSON supplies the controls array; getMenu also returns it.
     */
    Menu menu;

    @Override
    public Menu getMenu() {
        return menu;
    }

    /**
     * Only stores the menu. Views, resources and the activity are first used later, in
     * onCreateView.
     */
    public Dashboard(Menu menu) {
        this.menu = menu;
    }

    /**
     * Walks menu.getPage().get("controls") and adds one Menu for each entry whose controlType is
     * "scene". Other types are ignored, and entries without controlType are skipped.
     */
    private void prepairControls() {
        if(menu.getPage().containsKey("controls")){
            JSONArray controls = (JSONArray)menu.getPage().get("controls");
            for(int i = 0; i < controls.size(); i++){
                JSONObject control = (JSONObject)controls.get(i);
                if(control.containsKey("controlType")){
                    String controlType = control.get("controlType").toString();
                    switch (controlType){
                        case "scene":{
                            // A missing id, name or iconType throws on toString, and the catch
                            // drops just that control, so one bad entry does not stop the rest.
                            try{
                                // The iconType string is looked up as a drawable name in the app
                                // package. getIdentifier yields 0 when no drawable has that name,
                                // and that 0 then becomes the tile's image and view id.
                                int imageId = getResources().getIdentifier(control.get("iconType").toString(), "drawable", getActivity().getPackageName());
                                // The whole control JSON is kept as the Menu's page, so onClick
                                // can later read id, type and sceneValue from it.
                                menus.add(new Menu(control.get("id").toString(),
                                        imageId,
                                        control.get("name").toString(),
                                        control));
                            }catch (Exception ignored){

                            }

                            break;
                        }
                    }
                }
            }
        }

    }

    @Nullable
    @Override
    @RequiresApi(api = android.os.Build.VERSION_CODES.M)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the inflated view keeps its listeners and adapters, and stops prepairControls
        // from adding the same scenes to menus a second time.
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.ly_dashboard, container, false);
        imgArmState = (UIArmState)rootView.findViewById(R.id.imgArmState);
        txtMessageCount = (UIMessageButton)rootView.findViewById(R.id.txtMessageCount);
        txtAlarmTitle = (TextView)rootView.findViewById(R.id.txtAlarmTitle);
        progressWait = (ProgressBar) rootView.findViewById(R.id.progressWait);
        ListView lstScene = (ListView)rootView.findViewById(R.id.lstScene);
        animatedView = (AnimatedSlideView) rootView.findViewById(R.id.animatedView);
        // Starts with no temperatures, so its count is 0 until the first successful getvrfcontrols
        // poll sets a list.
        slideViewAdapter = new SlideViewAdapter(null);
        animatedView.setAdapter(slideViewAdapter);
        animatedView.setOrientation(LinearLayout.VERTICAL);
        // Initial state shown until the first getstateresults reply arrives.
        imgArmState.setState(UIArmState.ArmState.DISARM);
        txtMessageCount.setMessageCount(0);
        // Tapping the arm indicator asks the activity for the menu with the security drawable and
        // opens it. When findMenu returns null, nothing happens.
        imgArmState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Menu menu = ((MaestroMain) getActivity()).findMenu(R.drawable.drw_container_menu_security);
            if(menu != null){
                ((MaestroMain) getActivity()).prepairPage(menu);
            }
            }
        });

        // Must run before the SceneAdapter is built, because the adapter keeps this same menus
        // list and sizes its rows from it.
        prepairControls();
        lstScene.setAdapter(new SceneAdapter(menus));

        return rootView;
    }

    /**
     * Lays out menus in rows of three tiles. Each row is one horizontal LinearLayout built in code
     * rather than inflated.
     */
    class SceneAdapter extends BaseAdapter {
        List<Menu> menus = null;
        LayoutInflater layoutInflater;
        public SceneAdapter(List<Menu> menus){
            this.menus = menus;
            layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Rounds up to whole rows. For example, 7 scenes give 7/3 = 2 rows plus 1 for the
            // remainder, so 3 rows, the last holding only the seventh scene.
            return (menus.size() / 3) + (menus.size() % 3 > 0 ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Rows are not backed by single items, so no item or id is given.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // A row is built unless convertView was already built for this position, in which
            // case it is returned as is.
            if(convertView == null || !Integer.valueOf(position).equals(convertView.getTag())){
                // The position tag set here is what the check above compares against on later
                // calls.
                LinearLayout layout = new LinearLayout(layoutInflater.getContext());
                layout.setTag(position);
                // One params object is shared by every tile in this row, so each tile gets the
                // same 5 dp left and right margins.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setGravity(Gravity.CENTER);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                int j = 0;
                // Starts at the row's first index, position * 3. The counter j stops it after
                // three tiles, and the loop also stops at the list's end; with 7 scenes, row 2
                // covers index 6 only.
                for(int i = position * 3; i < menus.size(); i++){
                    if(j == 3) break;
                    Menu menu = menus.get(i);
                    ImageText imageText = new ImageText(layoutInflater.getContext(), null);
                    // The tile's view id is taken from the drawable id of the scene's icon.
                    imageText.setId(menu.getImageId());
                    imageText.setBackgroundResource(R.drawable.drw_dashboard_scene);
                    imageText.setTextColor(Color.WHITE);
                    imageText.setImage(menu.getImageId());
                    imageText.setFontName("MyriadPro-Regular");
                    imageText.setDownTextSize(12.02f);
                    // The tag carries the Menu to onClick, which reads the control JSON from it.
                    imageText.setTag(menu);
                    imageText.setDownTitle(menu.getText());
                    imageText.setOnClickListener(Dashboard.this);
                    // Converts 5 dp to pixels for this screen's density; for example, a density of
                    // 2 gives 10 px.
                    int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, layoutInflater.getContext().getResources().getDisplayMetrics());
                    params.setMargins(dp, 0, dp, 0);
                    imageText.setLayoutParams(params);
                    layout.addView(imageText);
                    j++;
                }
                convertView = layout;
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        // Only scene tiles have this listener and a Menu tag. A null tag means there is nothing to
        // send.
        Object object = v.getTag();
        if(object != null){
            Menu menu = (Menu)object;
            JSONObject control = menu.getPage();
            // Builds the request body for setcontrol: the control's id and sceneValue as strings,
            // and its type value as stored.
            JSONObject reqObj = new JSONObject();
            reqObj.put("id", control.get("id").toString());
            reqObj.put("type",control.get("type".toString()));
            reqObj.put("value",control.get("sceneValue").toString());
            // The reply is ignored, and an error only prints its status code.
            WebService.getInstance().postRequestAsync("/service/setcontrol",reqObj.toJSONString(), new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {
                }
                @Override
                public void onError(int statusCode, HashMap<String, List<String>> headers) {
                    System.out.println(statusCode);
                }
            });
        }
    }



    /**
     * Holder for one room reading from getvrfcontrols: the control id, the display name and the
     * roomTemp value as text.
     */
    class Temperature{
        String title;
        String degree;

        String id = "";
        public String getId() {
            return id;
        }

        public Temperature(String id, String title, String degree){
            this.title = title;
            this.degree = degree;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public String getDegree() {
            return degree;
        }


    }

    /**
     * Feeds AnimatedSlideView pages of up to three temperature tiles. setTemps replaces temps on
     * the handler's thread whenever a poll succeeds.
     */
    class SlideViewAdapter implements AnimatedSlideView.SlideViewAdapter{
        List<Temperature> temps;

        public void setTemps(List<Temperature> temps) {
            this.temps = temps;
        }

        LayoutInflater layoutInflater;
        public SlideViewAdapter(List<Temperature> temps){
            this.temps = temps;
            this.layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // A null list means no data yet and gives 0 pages. Otherwise the count rounds up; for
            // example, 4 readings give 2 pages.
            return temps == null ? 0 : (temps.size() / 3) + (temps.size() % 3 > 0 ? 1 : 0);
        }

        @Override
        public void onDraw(View view, int position) {
            LinearLayout layout = new LinearLayout(layoutInflater.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            int j = 0;
            // Uses the same three-per-page walk as SceneAdapter, starting at position * 3.
            for(int i = position * 3; i < temps.size(); i++){
                if(j == 3) break;
                Temperature temperature = temps.get(i);
                ImageText imageText = new ImageText(layoutInflater.getContext(), null);
                imageText.setBackgroundResource(R.drawable.ic_dashboard_templine);
                // Adds 8.5 dp of right margin after each tile, converted to pixels. The single
                // params object is shared by all tiles on the page.
                float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.5f, layoutInflater.getContext().getResources().getDisplayMetrics());
                params.setMargins(0, 0, (int) dp, 0);
                imageText.setLayoutParams(params);
                imageText.setFontName("MyriadPro-Regular");
                imageText.setUpTextSize(20.01f);
                imageText.setDownTextSize(9.47f);
                imageText.setDownTitle(temperature.getTitle());
                // The degree is shown as received, with the Celsius suffix appended.
                imageText.setUpTitle(temperature.getDegree() + "°C");
                layout.addView(imageText);
                j++;
            }
            ((ViewGroup)view).addView(layout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new polling thread. The loop ends once the page is no longer
        // resumed or a newer thread has been started.
        requestThread = new RequestThread();
        // The field is assigned before start, so the new thread's own check requestThread == this
        // holds. Any older thread sees the field change and leaves its loop.
        requestThread.start();
    }



    /**
     * Runs one poll on the calling thread: getstateresults first, then getvrfcontrols only if
     * results[0] is still true. Returning false tells RequestThread to stop polling.
     */
    private boolean doRequest(){
        // A one-element array lets the anonymous listeners change the result. It starts true, so
        // polling continues unless a listener clears it.
        final boolean results[] = {true};
        WebService.getInstance().getRequest("/service/getstateresults", new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String response, HashMap<String, List<String>> headers) {
                results[0] = true;
                // A good state reply clears the error streak that onError builds up.
                connectionErrorCount = 0;
                JSONParser parser = new JSONParser();
                try {
                    JSONObject object = (JSONObject) parser.parse(response);
                    // Only the alarmState object is read. A missing key or a non-boolean value
                    // throws, and the whole reply is dropped with a stack trace.
                    object = (JSONObject) object.get("alarmState");
                    String armState = object.get("armState").toString();
                    final boolean isAlarm = (boolean) object.get("isAlarm");
                    final boolean hirsiz = (boolean) object.get("hirsiz");
                    final boolean yangin = (boolean) object.get("yangin");
                    final boolean gecemodu = (boolean) object.get("gecemodu");
                    final boolean gaz = (boolean) object.get("gaz");
                    final boolean subaskini = (boolean) object.get("subaskini");
                    // Parsing stays on the polling thread; only the view changes are posted to the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // When isAlarm is true, the title follows the first set flag in
                                // the order hirsiz, gecemodu, yangin, gaz, subaskini, and armState
                                // is not read. If none of these flags is set, the title keeps its
                                // previous text.
                                if (isAlarm) {
                                    imgArmState.setState(UIArmState.ArmState.ALARM);
                                    if (hirsiz) {
                                        // Newlines in the string resource are replaced by spaces,
                                        // so the title shows on one line.
                                        txtAlarmTitle.setText(
                                                getResources().getString(R.string.str_security_state_alarm_hirsiz)
                                                        .toString().replaceAll("\\n", " ")
                                        );
                                    } else if (gecemodu) {
                                        txtAlarmTitle.setText(
                                                getResources().getString(R.string.str_security_state_alarm_hirsiz)
                                                        .toString().replaceAll("\\n", " ")
                                        );
                                    } else if (yangin) {
                                        txtAlarmTitle.setText(
                                                getResources().getString(R.string.str_security_state_alarm_yangin)
                                                        .toString().replaceAll("\\n", " ")
                                        );
                                    } else if (gaz) {
                                        txtAlarmTitle.setText(
                                                getResources().getString(R.string.str_security_state_alarm_gaz)
                                                        .toString().replaceAll("\\n", " ")
                                        );
                                    } else if (subaskini) {
                                        txtAlarmTitle.setText(
                                                getResources().getString(R.string.str_security_state_alarm_subaskini)
                                                        .toString().replaceAll("\\n", " ")
                                        );
                                    }
                                } else if (armState.equals("std_arm")) {
                                    // Without an alarm, armState picks the title and the indicator
                                    // state. An unknown value leaves both as they were.
                                    txtAlarmTitle.setText(R.string.str_dashboard_security_stdarm);
                                    txtAlarmTitle.invalidate();
                                    imgArmState.setState(UIArmState.ArmState.STD_ARM);
                                } else if (armState.equals("nightmode_arm")) {
                                    txtAlarmTitle.setText(R.string.str_dashboard_security_nightmode_arm);
                                    txtAlarmTitle.invalidate();
                                    imgArmState.setState(UIArmState.ArmState.NIGHTMODE_ARM);
                                } else if (armState.equals("disarm")) {
                                    txtAlarmTitle.setText(R.string.str_dashboard_security_disarm);
                                    txtAlarmTitle.invalidate();
                                    imgArmState.setState(UIArmState.ArmState.DISARM);
                                }
                            }catch (Exception e){

                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, HashMap<String, List<String>> headers) {
                // Once the streak already equals MAX_CONNECTION_ERROR, any further error ends
                // polling, whatever its status.
                if(connectionErrorCount == MAX_CONNECTION_ERROR){
                    results[0] = false;
                }
                try{
                    // A 401 stops polling at once, counts as an error and posts reConnect on the
                    // handler.
                    if(statusCode == 401){
                        results[0] = false;
                        connectionErrorCount++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reConnect();
                            }
                        });
                    }else if(statusCode == -1){
                        // A status of -1 only adds to the streak. reConnect is posted once, on the
                        // error that makes the count reach MAX_CONNECTION_ERROR, and polling goes
                        // on until the next error after that.
                        connectionErrorCount++;
                        if(connectionErrorCount == MAX_CONNECTION_ERROR ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reConnect();
                                }
                            });
                        }
                    }
                }catch (Exception ignored){
                    ignored.printStackTrace();
                }
            }
        });

        // temperature values
        if(results[0]){
            // This check reads results[0] right after getRequest returns, so it sees whatever the
            // state listener had set by then.
            WebService.getInstance().getRequest("/service/getvrfcontrols", new HttpHelper.ResponseListener<String>() {
                @Override
                public void onResponse(String response, HashMap<String, List<String>> headers) {
                    results[0] = true;
                    JSONParser parser = new JSONParser();
                    final java.util.List<Temperature> temps = new ArrayList<>();
                    try {
                        JSONArray array = (JSONArray) parser.parse(response);
                        for (Object o : array) {
                            JSONObject object = (JSONObject) o;
                            // Inactive controls are left out. Because of the casts, a control
                            // missing active or roomTemp aborts the whole list for this poll.
                            if ((boolean) object.get("active")) {
                                JSONObject roomTemp = (JSONObject) object.get("roomTemp");
                                String degree = roomTemp.get("value").toString();
                                String title = object.get("name").toString();
                                temps.add(new Temperature(object.get("id").toString(), title, degree));
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The slider is reloaded while it shows no page or a single one,
                                // which does not cycle. With more pages, polls only replace the list.
                                if (slideViewAdapter.getCount() <= 1) {
                                    slideViewAdapter.setTemps(temps);
                                    animatedView.reload();
                                } else {
                                    slideViewAdapter.setTemps(temps);
                                }
                                // The spinner is hidden after the first list arrives, even an
                                // empty one, and stays hidden.
                                progressWait.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int statusCode, HashMap<String, List<String>> headers) {
                    // Follows the same error rules as the state request, but a successful reply
                    // here does not reset connectionErrorCount.
                    if(connectionErrorCount == MAX_CONNECTION_ERROR){
                        results[0] = false;
                    }
                    if(statusCode == 401){
                        results[0] = false;
                        connectionErrorCount++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reConnect();
                            }
                        });
                    }else if(statusCode == -1){
                        connectionErrorCount++;
                        if(connectionErrorCount == MAX_CONNECTION_ERROR ) {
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
        }
        // false ends RequestThread's loop; true means poll again.
        return results[0];
    }

    /**
     * volatile so each polling thread sees when a newer thread has replaced it, and stops.
     */
    volatile RequestThread requestThread;

    class RequestThread extends Thread{
        @Override
        public void run() {
            // Polls about once a second. The loop also ends when isResumed turns false.
            while (isResumed() && requestThread == this){
                try {
                    if(!doRequest()) break;
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
