/*
 * Shows the scenarios of one menu page as a vertical list of controls. The constructor takes the
 * page's JSON from the Menu. onCreateView inflates the layout once and, if the page has a
 * "scenarioList" array, hands it to prepairControls, which adds a UIScenarioControl for each entry
 * marked visible.
 */
package com.rentalio.mobile.pages;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.controls.UIScenarioControl;

import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ScenarioPage extends Page {
    View rootView = null;
    LayoutInflater layoutInflater;
    Handler handler = new Handler();
    ReentrantLock lock = new ReentrantLock();
    LinearLayout lstControls;
    Menu menu;

    ProgressBar progressWait;
    JSONObject page;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScenarioPage(Context context, Menu menu) {
        super();
        page = menu.getPage();
        this.menu = menu;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view built on the first call, so the controls are not added a second time
        // when the view is requested again.
        if (rootView != null) {
            return rootView;
        }
        layoutInflater = LayoutInflater.from(getActivity());
        rootView = inflater.inflate(com.rentalio.inspinia.R.layout.ly_scenariopage, container, false);
        lstControls = rootView.findViewById(com.rentalio.inspinia.R.id.lstControls);
        progressWait = rootView.findViewById(com.rentalio.inspinia.R.id.progressWait);
        if (page.containsKey("scenarioList"))
            prepairControls((JSONArray) page.get("scenarioList"));
        return rootView;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void prepairControls(JSONArray scenarioList) {
        try {
            lock.lock();
            // Each entry must be a JSON object with a boolean "userVisible". A missing key makes
            // the unboxing cast throw NullPointerException, and the finally block still releases
            // the lock.
            for (Object scenario : scenarioList) {
                JSONObject entry = (JSONObject) scenario;
                if (!(boolean) entry.get("userVisible"))
                    continue;
                UIScenarioControl uiScenarioControl = new UIScenarioControl(getActivity(), entry);

                // The progress bar is hidden only when at least one visible entry exists. With no
                // visible entries it keeps the state set by the layout.
                progressWait.setVisibility(View.INVISIBLE);
                lstControls.addView(uiScenarioControl);
            }

        } finally {
            lock.unlock();
        }
    }


}
