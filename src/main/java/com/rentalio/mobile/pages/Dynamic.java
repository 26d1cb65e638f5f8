/*
 * Shows a page of smart-home controls, keeps them current by polling the web service, and lets the
 * user filter them by category. onCreateView builds the views once and renders the page's embedded
 * "controls" array. Each onResume starts a RequestThread that calls doRequest repeatedly, and each
 * parsed response goes through prepairPage. prepairPage picks the list for the current filter on
 * the calling thread, then posts view work to the handler. There, prepairControls either builds
 * one UIControl per active control (filter -1, first render) or updates existing views by id and
 * shows or hides them. The filter field and allControls are shared by the polling thread, the
 * radio-group listener and the posted runnables.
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
import android.widget.RadioGroup;

import com.android.uicontrols.RadioButton;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.WebService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.controls.UIControl;
import com.rentalio.mobile.controls.UICurtainControl;
import com.rentalio.mobile.controls.UIDimControl;
import com.rentalio.mobile.controls.UIKnxThermo;
import com.rentalio.mobile.controls.UIMultimediaControl;
import com.rentalio.mobile.controls.UIOnOffControl;
import com.rentalio.mobile.controls.UISceneControl;
import com.rentalio.mobile.controls.UITermostatControl;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Dynamic extends Page {
    /**
     * Cached after the first onCreateView so later calls return the same views, with their
     * controls already built, instead of inflating and rendering again.
     */
    View rootView = null;

	LayoutInflater layoutInflater;
	ProgressBar progressWait;
    RadioButton rdoFilterAll, rdoFilterLight, rdoFilterCurtain, rdoFilterTermo, rdoFilterOther;
    LinearLayout lstControls;
    RadioGroup grbFilters;

    /**
     * Latest control list, from the page JSON or the last poll response; the filter listener reads
     * it to change the visible set without a new request.
     */
    JSONArray allControls = null;

    /**
     * Bound to the looper of the thread that constructs this page; view updates and reConnect
     * posted from the polling thread run there.
     */
    Handler handler = new Handler();
    /**
     * Held by prepairControls so two runs never add or update children of lstControls at the same
     * time.
     */
    ReentrantLock lock = new ReentrantLock();
    /**
     * Only the thread stored here keeps polling; volatile so an older RequestThread sees the
     * replacement and leaves its loop.
     */
    volatile Thread requestThread = null;

    JSONObject page;
    Menu menu;

    /**
     * Reads the page JSON from the menu up front; no views exist until onCreateView runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Dynamic(Context context, Menu menuRef){
        this.page = menuRef.getPage();
        this.menu = menuRef;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(rootView != null)
        {
            return rootView;
        }

        layoutInflater = LayoutInflater.from(getActivity());
		rootView = inflater.inflate(R.layout.ly_dynamic, container, false);

        this.lstControls = (LinearLayout) this.rootView.findViewById(R.id.lstControls);
        this.grbFilters = (RadioGroup) this.rootView.findViewById(R.id.grbFilters);
        this.rdoFilterAll = (RadioButton) this.rootView.findViewById(R.id.rdoFilterAll);
        this.rdoFilterLight = (RadioButton) this.rootView.findViewById(R.id.rdoFilterLight);
        this.rdoFilterCurtain = (RadioButton) this.rootView.findViewById(R.id.rdoFilterCurtain);
        this.rdoFilterTermo = (RadioButton) this.rootView.findViewById(R.id.rdoFilterTermo);
        this.rdoFilterOther = (RadioButton) this.rootView.findViewById(R.id.rdoFilterOther);
		this.progressWait = (ProgressBar) this.rootView.findViewById(R.id.progressWait);

        // Checked before the listener below is registered, so this does not fire onCheckedChanged
        // and filter stays -1 for the first render.
        this.rdoFilterAll.setChecked(true);

        this.rootView.findViewById(R.id.btnSubmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submenu comes from the smart-home container menu of the hosting MaestroMain;
                // choosing an entry asks the activity to prepare that page.
                Menu submenuList = ((MaestroMain)getActivity()).findMenu(R.drawable.drw_container_menu_smarthome);
                if (submenuList != null)
                {
                    SubPageDialog.show(Dynamic.this.getActivity(), submenuList, new SubPageDialog.SubPageSelector() {
                        @Override
                        public void onSelect(Menu subMenu) {
                            ((MaestroMain)getActivity()).prepairPage(subMenu);
                        }
                    });
                }
            }
        });


        // Maps the checked button to filter 0 (all), 1 (light), 2 (curtain), 3 (thermo) or 4
        // (other) and applies it at once from the cached allControls. calculateFilters reads the
        // updated field, not an argument.
        this.grbFilters.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rdoFilterAll)
                {
                    Dynamic.this.filter = 0;
                }
                else if (checkedId==R.id.rdoFilterLight)
                {
                    Dynamic.this.filter = 1;
                }
                else if (checkedId==R.id.rdoFilterCurtain)
                {
                    Dynamic.this.filter = 2;
                }
                else if (checkedId==R.id.rdoFilterTermo)
                {
                    Dynamic.this.filter = 3;
                }
                else if (checkedId==R.id.rdoFilterOther)
                {
                    Dynamic.this.filter = 4;
                }

                // Filter 0 passes the whole list, so every existing view whose id is present
                // becomes visible again.
                if (filter == 0)
                {
                    prepairControls(Dynamic.this.filter, Dynamic.this.allControls);
                }
                else
                {
                    prepairControls(Dynamic.this.filter, calculateFilters(allControls));
                }
            }
        });

        Menu topMenuList = ((MaestroMain)getActivity()).findMenu(R.drawable.drw_container_menu_smarthome);
        // The submenu button is hidden when this page has no menu, the activity has no smart-home
        // menu, or that menu has no entries.
        if (this.menu==null || topMenuList==null || topMenuList.getSubMenu().size()==0)
		{
            this.rootView.findViewById(R.id.btnSubmenu).setVisibility(View.GONE);
		}

        // Renders the controls embedded in the page JSON straight away, with filter still -1, so
        // the views exist before the first poll answers.
        JSONArray controls = (JSONArray) this.page.get("controls");
        prepairPage(controls);
		return rootView;
	}

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress bar shows and the content and footer hide until prepairPage's posted
        // runnable makes them visible again.
        progressWait.setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.main_swipe).setVisibility(View.INVISIBLE);
        this.rootView.findViewById(R.id.lyfooter).setVisibility(View.INVISIBLE);

        // Replacing requestThread ends the loop of any thread started by an earlier resume.
        requestThread = new RequestThread();
        requestThread.start();
    }

    /**
     * A new thread starts on every resume. It stops when the page is no longer resumed, a newer
     * thread has started, or doRequest returns false. An exception in one round is printed, and
     * polling continues.
     */
    class RequestThread extends Thread
    {
        public void run(){
            while(Dynamic.this.isResumed() && Dynamic.this.requestThread == this)
            {
                try
                {
                    if (!doRequest()) break;
                    // Waits one second between rounds; an interrupt lands in the catch below, and
                    // the loop then re-checks its condition.
                    Thread.sleep(1000);

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one poll for this page's uuId. The callbacks write into a one-element array because an
     * anonymous class cannot assign a local. The method returns whatever result[0] holds when
     * getRequest returns.
     */
    private boolean doRequest(){
        // becomes false once three connection errors have been counted, which stops polling
        final boolean[] result = {true};

        WebService.getInstance().getRequest("/service/getcontrols?pageid=" + page.get("uuId").toString(), new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String response, HashMap<String, List<String>> headers) {
                result[0] = true;
                // A successful response clears the error count, so errors stop polling only when
                // they come without a success between them.
                Dynamic.this.connectionErrorCount = 0;

                JSONParser parser = new JSONParser();
                try {
                    // A response that fails to parse is printed and leaves allControls and the
                    // views as they were.
                    allControls = (JSONArray) parser.parse(response);
                    prepairPage(allControls);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, HashMap<String, List<String>> headers) {

                // Checked before this error is counted, so polling stops on an error that arrives
                // after the count has already reached MAX_CONNECTION_ERROR. Codes other than 401
                // and -1 are never counted.
                if (Dynamic.this.connectionErrorCount==MAX_CONNECTION_ERROR)
                {
                    result[0] = false;
                }

                try {
                    // A 401 posts reConnect every time. A -1 posts it only on the error that
                    // brings the count exactly to MAX_CONNECTION_ERROR.
                    if (code==401)
                    {
                        Dynamic.this.connectionErrorCount++;
                        handler.post(new Runnable() {
                            public void run() {
                                reConnect();
                            }
                        });
                    }
                    else if (code==-1)
                    {
                        Dynamic.this.connectionErrorCount++;
                        if (Dynamic.this.connectionErrorCount==MAX_CONNECTION_ERROR) {
                            handler.post(new Runnable() {
                                public void run() {
                                    reConnect();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex){

                }
            }
        });

        return result[0];
    }

    /**
     * Stores the new list, builds the list to show for the current filter, then hands view work to
     * the handler. On null it returns after storing, so allControls becomes null and nothing is
     * redrawn.
     */
    private void prepairPage(JSONArray response)
    {
        this.allControls = response;
        final JSONArray filteredControls =  new JSONArray();

        if (this.allControls==null) return;

        // Filters -1 and 0 both take every control, inactive ones included; for -1 allControls is
        // replaced with the copy, which holds the same elements.
        if (this.filter==0 || this.filter==-1){
            for (Object control : this.allControls)
            {
                filteredControls.add(control);
            }

            if (this.filter==-1)
            {
                this.allControls = filteredControls;
            }
        }
        else
        {
            JSONArray filteredResult = calculateFilters(this.allControls);
            for (Object control : filteredResult)
            {
                filteredControls.add(control);
            }
        }
		
		// The branch is chosen by filter as it is when the runnable runs, not as it was when it
		// was posted.
		handler.post(new Runnable(){
            public void run(){
                try{
                    Dynamic.this.rootView.findViewById(R.id.main_swipe).setVisibility(View.VISIBLE);
                    Dynamic.this.rootView.findViewById(R.id.lyfooter).setVisibility(View.VISIBLE);

                    if (Dynamic.this.filter==-1) {

                        // First render only: each category button starts hidden and is shown if at
                        // least one active control falls in it, using the same type groups as
                        // calculateFilters. For example, an active OnOff whose onOffType is Vrf
                        // shows the thermo button.
                        rdoFilterLight.setVisibility(View.GONE);
                        rdoFilterTermo.setVisibility(View.GONE);
                        rdoFilterCurtain.setVisibility(View.GONE);
                        rdoFilterOther.setVisibility(View.GONE);

                        for (JSONObject control : (Iterable<JSONObject>) Dynamic.this.allControls) {

                            if ((Boolean) control.get("active") == false) continue;

                            switch (control.get("type").toString()) {
                                case "Dim":
                                case "AllOnOff":
                                    rdoFilterLight.setVisibility(View.VISIBLE);
                                    break;
                                case "OnOff":
                                    if (control.get("onOffType").equals("Light")) {
                                        rdoFilterLight.setVisibility(View.VISIBLE);
                                    } else if (control.get("onOffType").equals("Vrf")) {
                                        rdoFilterTermo.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case "Curtain":
                                case "Jaluzi":
                                    rdoFilterCurtain.setVisibility(View.VISIBLE);
                                    break;
                                case "Heat":
                                case "VrfValve":
                                case "KnxThermo":
                                case "Vrf":
                                    rdoFilterTermo.setVisibility(View.VISIBLE);
                                    break;

                                case "KnxMultimedia":
                                case "Output":
                                case "Valve":
                                case "Faucet":
                                case "Shifter":
                                case "Scene":
                                    rdoFilterOther.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        // The size counts inactive controls too, since filteredControls was copied
                        // without the active check.
                        if (filteredControls.size() == 0) {
                            rdoFilterAll.setVisibility(View.GONE);
                        } else {
                            grbFilters.setVisibility(View.VISIBLE);
                        }

                        Dynamic.this.prepairControls(Dynamic.this.filter, filteredControls);
                        // After the first build, later responses and filter changes take the
                        // update path in prepairControls.
                        Dynamic.this.filter = 0;
                    }
                    else
                    {
                        Dynamic.this.prepairControls(Dynamic.this.filter, filteredControls);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps active controls whose type belongs to the category in the filter field; the argument
     * only supplies the list. Types not listed, and OnOff controls whose onOffType is neither
     * Light nor Vrf, match no category. With filter 0 or -1 the result is empty.
     */
    private JSONArray calculateFilters(JSONArray allControls)
    {
        JSONArray filteredControls =  new JSONArray();
        for (JSONObject control : (Iterable<JSONObject>) allControls)
        {
			if ((Boolean) control.get("active") == false) continue;
            switch (control.get("type").toString())
            {
                case "Dim":
                case "AllOnOff":
                    if (Dynamic.this.filter==1)
                    {
                        filteredControls.add(control);
                    }
                    break;
                case "OnOff":
                    // OnOff is split by onOffType: Light goes to filter 1 and Vrf to filter 3.
                    if (control.get("onOffType").equals("Light"))
                    {
                        if (Dynamic.this.filter==1){
                            filteredControls.add(control);
                        }
                    }
                    else if (control.get("onOffType").equals("Vrf"))
                    {
                        if (Dynamic.this.filter==3){
                            filteredControls.add(control);
                        }
                    }
                    break;


                case "Curtain":
                case "Jaluzi":
                    if (Dynamic.this.filter==2){
                        filteredControls.add(control);
                    }
                    break;

                case "Heat":
                case "VrfValve":
                case "KnxThermo":
                case "Vrf":
                    if (Dynamic.this.filter==3){
                        filteredControls.add(control);
                    }
                    break;

                case "KnxMultimedia":
                case "Output":
                case "Valve":
                case "Faucet":
                case "Shifter":
                case "Scene":
                    if (Dynamic.this.filter==4){
                        filteredControls.add(control);
                    }
                    break;
            }
        }
        return filteredControls;
    }

    /**
     * -1 until the first render has built the views, then 0 to 4 as set by the radio group.
     */
    int filter=-1;

    /**
     * Uses the filter argument, not the field, to choose between building and updating.
     */
    private void prepairControls(int filter, JSONArray controls) {

        try{
            lock.lock();

            // Build path: one view per active control, chosen by type; types not listed add
            // nothing. Heat, VrfValve, Faucet and Shifter use the same on/off view as OnOff.
            if (filter==-1) {
                for (JSONObject control : (Iterable<JSONObject>) controls) {

                    if ((Boolean) control.get("active") == false) continue;

                    UIControl newControl = null;
                    switch (control.get("type").toString()) {
                        case "Scene":
                            newControl = new UISceneControl(getActivity(), control);
                            break;

                        case "AllOnOff":
                        case "OnOff":
                        case "Output":
                        case "Valve":
                            newControl = new UIOnOffControl(getActivity(), control);
                            break;

                        case "Heat":
                        case "VrfValve":
                        case "Faucet":
                        case "Shifter":
                            newControl = new UIOnOffControl(getActivity(), control);
                            break;

                        case "Dim":
                            newControl = new UIDimControl(getActivity(), control);
                            break;

                        case "Vrf":
                            newControl = new UITermostatControl(getActivity(), control);
                            break;

                        case "KnxThermo":
                            newControl = new UIKnxThermo(getActivity(), control);
                            break;

                        case "KnxMultimedia":
                            newControl = new UIMultimediaControl(getActivity(), control);
                            break;

                        case "Curtain":
                        case "Jaluzi":
                            newControl = new UICurtainControl(getActivity(), control);
                            break;
                    }

                    if (newControl == null) continue;

                    progressWait.setVisibility(View.INVISIBLE);
                    lstControls.addView(newControl);
                }
            } else {
                // Update path: each child is cast to UIControl and matched by the string form of
                // its id against the given list. A match gets the fresh JSON and is shown; a child
                // with no match is hidden. With filter 2 only curtain controls are in the list, so
                // light and thermo views hide. Controls that got no view in the first build never
                // get one here.
                for (int j = 0; j < lstControls.getChildCount(); j++)
                {
                    UIControl uiControl = (UIControl) lstControls.getChildAt(j);
                    boolean found = false;

                    for (JSONObject control : (Iterable<JSONObject>) controls) {
                        if (control.get("id").toString().equals(uiControl.getControl().get("id").toString()))
                        {
                            found = true;
                            uiControl.setControl(control);
                            break;
                        }
                    }

                    if (!found)
                    {
                        uiControl.setVisibility(View.GONE);
                    }
                    else
                    {
                        uiControl.setVisibility(View.VISIBLE);
                    }
                }
			}
			// Hidden at the end of either path, even when nothing was added.
			progressWait.setVisibility(View.GONE);
        }
        finally {
            lock.unlock();
        }
    }
}
