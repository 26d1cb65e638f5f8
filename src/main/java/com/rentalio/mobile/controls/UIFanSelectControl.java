/*
 * A fan speed picker shown as an overlay inside a thermostat view, which is cast from IThermostat
 * to ViewGroup. One static instance is reused and rebuilt only when the host's context differs.
 * show hides the host's first child, adds the picker, checks the current speed, and sets which
 * options are visible. One overload lists the options to show, the other lists those to hide. The
 * static fields parent, instance and userChanged are shared by every call. A user selection
 * reports through parent.onFanSelectedChange, then removes the picker, restores the host's first
 * child and clears parent. The close button does the same without reporting.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.android.uicontrols.RadioButton;
import com.rentalio.inspinia.R;

import java.util.List;

import org.json.simple.JSONObject;

public  class UIFanSelectControl extends UIControl {
    /**
     * Each constant matches one radio id: rdoClose, rdoLow, rdoMedium, rdoHigh and rdoAuto.
     */
    public enum FanType { close, Low,Med, High,Auto }

    /**
     * The host showing the picker, or null once it has been dismissed.
     */
    static IThermostat parent;
    static  UIFanSelectControl instance;
    /**
     * Set while show checks a radio button, so the change listener ignores that programmatic
     * check.
     */
    static boolean userChanged=false;
    RadioGroup lyFanGroup;
    ImageView btnClose;

    /**
     * Shows only the options in added. A null or empty list leaves every option and separator
     * hidden.
     */
    public static void show(IThermostat parent,FanType current, List<FanType> added){
        // Created with the parent's context, and created again when the parent has another context.
        if(instance==null || instance.getContext()!=((ViewGroup)parent).getContext()) {
            // Detaching the old instance first keeps a stale picker from staying inside an earlier
            // host.
            if(instance!=null && instance.getParent()!=null)
                ((ViewGroup)instance.getParent()).removeView(instance);
            instance=new UIFanSelectControl(((ViewGroup)parent).getContext());
        }
        // The picker is moved away from any previous host, even when that host is parent itself,
        // and that host's first child is shown again before the new host hides its own.
        if(UIFanSelectControl.parent!= null){
            ((ViewGroup)UIFanSelectControl.parent).removeView(instance);
            ((ViewGroup)UIFanSelectControl.parent).getChildAt(0).setVisibility(View.VISIBLE);
        }
        UIFanSelectControl.parent=parent;


        ((ViewGroup)parent).getChildAt(0).setVisibility(View.INVISIBLE);
        ((ViewGroup)parent).addView(instance);
        // Every child is made visible to undo hides from an earlier show. In this overload the
        // named options are hidden again just below.
        ViewGroup lyFanGroup=(ViewGroup) instance.findViewById(R.id.lyFanGroup);
        for (int i=0;i<lyFanGroup.getChildCount();i++){
            lyFanGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        // Checking a button here would fire onCheckedChanged, which reports and dismisses. The
        // flag makes the listener return early until it is cleared at the end. The current option
        // is checked even if added later hides it.
        userChanged=true;
        switch (current){
            case close:
                ((RadioButton)instance.findViewById(R.id.rdoClose)).setChecked(true);
                break;
            case Low:
                ((RadioButton)instance.findViewById(R.id.rdoLow)).setChecked(true);
                break;
            case Med:
                ((RadioButton)instance.findViewById(R.id.rdoMedium)).setChecked(true);
                break;
            case High:
                ((RadioButton)instance.findViewById(R.id.rdoHigh)).setChecked(true);
                break;
            case Auto:
                ((RadioButton)instance.findViewById(R.id.rdoAuto)).setChecked(true);
                break;
        }

        // Hide every option, then show only the listed ones
        instance.findViewById(R.id.rdoClose).setVisibility(View.GONE);
        instance.findViewById(R.id.imgLineLow).setVisibility(View.GONE);
        instance.findViewById(R.id.rdoLow).setVisibility(View.GONE);
        instance.findViewById(R.id.rdoMedium).setVisibility(View.GONE);
        instance.findViewById(R.id.imgLineMedium).setVisibility(View.GONE);
        instance.findViewById(R.id.rdoHigh).setVisibility(View.GONE);
        instance.findViewById(R.id.imgLineHigh).setVisibility(View.GONE);
        instance.findViewById(R.id.rdoAuto).setVisibility(View.GONE);
        instance.findViewById(R.id.imgLineAuto).setVisibility(View.GONE);

        // close shows the separator imgLineLow, Low shows no separator, and the others show their
        // own. Example: added = [Low, High] leaves rdoLow, rdoHigh and imgLineHigh visible.
        if(added!=null) {
            for (FanType item : added) {
                switch (item) {
                    case close:
                        instance.findViewById(R.id.rdoClose).setVisibility(View.VISIBLE);
                        instance.findViewById(R.id.imgLineLow).setVisibility(View.VISIBLE);
                        break;
                    case Low:
                        instance.findViewById(R.id.rdoLow).setVisibility(View.VISIBLE);
                        break;
                    case Med:
                        instance.findViewById(R.id.rdoMedium).setVisibility(View.VISIBLE);
                        instance.findViewById(R.id.imgLineMedium).setVisibility(View.VISIBLE);
                        break;
                    case High:
                        instance.findViewById(R.id.rdoHigh).setVisibility(View.VISIBLE);
                        instance.findViewById(R.id.imgLineHigh).setVisibility(View.VISIBLE);
                        break;
                    case Auto:
                        instance.findViewById(R.id.rdoAuto).setVisibility(View.VISIBLE);
                        instance.findViewById(R.id.imgLineAuto).setVisibility(View.VISIBLE);
                        break;
                }

            }
        }
        userChanged=false;
    }
    /**
     * Shows every option except those in removed, starting from the full reset below. Calling with
     * no varargs passes an empty array, so all options stay visible. Example: removed = Auto hides
     * only rdoAuto and imgLineAuto.
     */
    public static void show(IThermostat parent,FanType current,FanType... removed){
        if(instance==null || instance.getContext()!=((ViewGroup)parent).getContext()) {
            if(instance!=null && instance.getParent()!=null)
                ((ViewGroup)instance.getParent()).removeView(instance);
            instance=new UIFanSelectControl(((ViewGroup)parent).getContext());
        }
        if(UIFanSelectControl.parent!= null){
            ((ViewGroup)UIFanSelectControl.parent).removeView(instance);
            ((ViewGroup)UIFanSelectControl.parent).getChildAt(0).setVisibility(View.VISIBLE);
        }
        UIFanSelectControl.parent=parent;
        ((ViewGroup)parent).getChildAt(0).setVisibility(View.INVISIBLE);
        ((ViewGroup)parent).addView(instance);
        ViewGroup lyFanGroup=(ViewGroup) instance.findViewById(R.id.lyFanGroup);
        for (int i=0;i<lyFanGroup.getChildCount();i++){
            lyFanGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        // Same guard as in the other overload, cleared at the end of this method.
        userChanged=true;
        switch (current){
            case close:
                ((RadioButton)instance.findViewById(R.id.rdoClose)).setChecked(true);
                break;
            case Low:
                ((RadioButton)instance.findViewById(R.id.rdoLow)).setChecked(true);
                break;
            case Med:
                ((RadioButton)instance.findViewById(R.id.rdoMedium)).setChecked(true);
                break;
            case High:
                ((RadioButton)instance.findViewById(R.id.rdoHigh)).setChecked(true);
                break;
            case Auto:
               ((RadioButton)instance.findViewById(R.id.rdoAuto)).setChecked(true);
               break;
        }

        if(removed!=null) {
            for (FanType item : removed) {
                switch (item) {
                    case close:
                        instance.findViewById(R.id.rdoClose).setVisibility(View.GONE);
                        instance.findViewById(R.id.imgLineLow).setVisibility(View.GONE);
                        break;
                    case Low:
                        instance.findViewById(R.id.rdoLow).setVisibility(View.GONE);
                        break;
                    case Med:
                        instance.findViewById(R.id.rdoMedium).setVisibility(View.GONE);
                        instance.findViewById(R.id.imgLineMedium).setVisibility(View.GONE);
                        break;
                    case High:
                        instance.findViewById(R.id.rdoHigh).setVisibility(View.GONE);
                        instance.findViewById(R.id.imgLineHigh).setVisibility(View.GONE);
                        break;
                    case Auto:
                        instance.findViewById(R.id.rdoAuto).setVisibility(View.GONE);
                        instance.findViewById(R.id.imgLineAuto).setVisibility(View.GONE);
                        break;
                }

            }
        }
        userChanged=false;
    }



    /**
     * The base class gets an empty JSON object rather than null. Only this constructor wires the
     * close button and the selection listener. Both act on the static parent, so they assume show
     * has set it.
     */
    public UIFanSelectControl(Context context) {
        super(context, new JSONObject());
        init(context,null);
        lyFanGroup= (RadioGroup) findViewById(R.id.lyFanGroup);
        btnClose=(ImageView)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                parent=null;
            }
        });
        // Every selection other than the one show makes while userChanged is set ends the same
        // way: it removes the picker, shows the host's first child and clears parent.
        lyFanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(userChanged)
                    return;
                switch (checkedId){
                    // Auto breaks out of the switch instead of returning, so it reaches the shared
                    // dismissal after it. The other cases dismiss inline and return.
                    case R.id.rdoAuto:
                        parent.onFanSelectedChange(FanType.Auto,true);
                        break;
                    case R.id.rdoClose:
                        // The host is told before parent is cleared, because the lines after it
                        // still need parent.
                        parent.onFanSelectedChange(FanType.close,true);
                        ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                        ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                        parent=null;
                        return;
                    case R.id.rdoHigh:
                        parent.onFanSelectedChange(FanType.High,true);
                        ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                        ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                        parent=null;
                        return;
                    case R.id.rdoLow:
                        parent.onFanSelectedChange(FanType.Low,true);
                        ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                        ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                        parent=null;
                        return;
                    case R.id.rdoMedium:
                        parent.onFanSelectedChange(FanType.Med,true);
                        ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                        ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                        parent=null;
                        return;
                }
                ((ViewGroup) parent).removeView(UIFanSelectControl.this);
                ((ViewGroup)parent).getChildAt(0).setVisibility(View.VISIBLE);
                parent=null;
            }
        });
    }

    /**
     * The XML constructor only inflates the layout. It assigns no fields and wires no listeners.
     */
    public UIFanSelectControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        inflate(context, R.layout.ly_control_termostat_fan_select, this);
    }

    /**
     * Empty, because the picker's state comes only from the show calls.
     */
    @Override
    protected void onChangeControl(JSONObject control){
    }
}
