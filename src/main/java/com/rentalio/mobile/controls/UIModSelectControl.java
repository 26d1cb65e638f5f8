/*
 * Shows a single mode-picker overlay (heat, cool, fan, dry, auto) on top of a thermostat view and
 * reports the chosen mode back to it. A static show method detaches the overlay from any previous
 * host, reuses or rebuilds the one shared view, hides the host's first child, adds the overlay,
 * checks the current mode and sets which mode buttons are visible. Picking a button or tapping the
 * close icon removes the overlay, restores the host's first child and clears the static parent.
 * The static userChanged flag is raised around programmatic checks so that only user taps reach
 * the host.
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

public class UIModSelectControl extends UIControl {

    /**
     * Static, so at most one overlay exists. It is built from the context of its parent and
     * rebuilt when a parent with another context shows it.
     */
    static UIModSelectControl instance;
    /**
     * Current host, or null when no overlay is showing. The code casts it to ViewGroup and uses
     * its child at index 0 as the content hidden under the overlay, so every IThermostat passed in
     * must be a ViewGroup with at least one child.
     */
    static IThermostat parent;

    public enum ModType {
        Heat,
        Cool,
        Fan,
        Dry,
        Auto
    }

    /**
     * Whitelist variant: only modes in availableMod get a visible button, so a null or empty list
     * leaves all five buttons hidden. Example: [Heat, Fan] shows rdoHeat, rdoFan and imgLineFan
     * and hides the rest.
     */
    public static void show(IThermostat viewParent, ModType selectedMod, List<ModType> availableMod) {
        // Detaches from the previous host first so the shared view is never added to two parents;
        // when the same host calls again, the overlay is detached and re-added.
        if (parent != null)
        {
            ((ViewGroup) parent).removeView(instance);
            ((ViewGroup) parent).getChildAt(0).setVisibility(View.VISIBLE);
        }
        // A view is tied to the context it was inflated with, so a host with a different context
        // gets a fresh instance; otherwise the old one is reused along with its listeners.
        if (instance == null || instance.getContext() != ((ViewGroup) viewParent).getContext())
            instance = new UIModSelectControl(((ViewGroup) viewParent).getContext());
        parent = viewParent;
        ((ViewGroup) parent).getChildAt(0).setVisibility(View.INVISIBLE);
        ((ViewGroup) parent).addView(instance);
        ViewGroup lyModGroup = ((ViewGroup) instance.findViewById(R.id.lyModGroup));
        // Resets every group child to visible, which undoes any hiding left by an earlier call on
        // the reused instance.
        for(int i = 0; i < lyModGroup.getChildCount(); i++)
        {
            lyModGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        // suppress the change listener while the selection is set programmatically
        userChanged = true;
        // selectedMod must not be null: a switch on a null enum throws NullPointerException, and
        // here that happens after the overlay has already been added.
        switch (selectedMod) {
            case Heat:
                ((RadioButton)instance.findViewById(R.id.rdoHeat)).setChecked(true);
                break;
            case Cool:
                ((RadioButton)instance.findViewById(R.id.rdoCool)).setChecked(true);
                break;
            case Fan:
                ((RadioButton)instance.findViewById(R.id.rdoFan)).setChecked(true);
                break;
            case Dry:
                ((RadioButton)instance.findViewById(R.id.rdoDry)).setChecked(true);
                break;
            case Auto:
                ((RadioButton)instance.findViewById(R.id.rdoAuto)).setChecked(true);
                break;
        }
        (instance.findViewById(R.id.rdoHeat)).setVisibility(GONE);
        (instance.findViewById(R.id.rdoCool)).setVisibility(GONE);
        (instance.findViewById(R.id.imgLineCool)).setVisibility(GONE);
        (instance.findViewById(R.id.rdoFan)).setVisibility(GONE);
        (instance.findViewById(R.id.imgLineFan)).setVisibility(GONE);
        (instance.findViewById(R.id.rdoDry)).setVisibility(GONE);
        (instance.findViewById(R.id.imgLineDry)).setVisibility(GONE);
        (instance.findViewById(R.id.rdoAuto)).setVisibility(GONE);
        (instance.findViewById(R.id.imgLineAuto)).setVisibility(GONE);
        // All buttons and dividers were hidden just above. Heat has no divider image, so only its
        // button is shown. Duplicate entries in the list are harmless because they repeat the same
        // visibility change.
        if (availableMod != null){
            for(ModType mod: availableMod) {
                switch (mod) {
                    case Heat:
                        (instance.findViewById(R.id.rdoHeat)).setVisibility(VISIBLE);
                        break;
                    case Cool:
                        (instance.findViewById(R.id.rdoCool)).setVisibility(VISIBLE);
                        (instance.findViewById(R.id.imgLineCool)).setVisibility(VISIBLE);
                        break;
                    case Fan:
                        (instance.findViewById(R.id.rdoFan)).setVisibility(VISIBLE);
                        (instance.findViewById(R.id.imgLineFan)).setVisibility(VISIBLE);
                        break;
                    case Dry:
                        (instance.findViewById(R.id.rdoDry)).setVisibility(VISIBLE);
                        (instance.findViewById(R.id.imgLineDry)).setVisibility(VISIBLE);
                        break;
                    case Auto:
                        (instance.findViewById(R.id.rdoAuto)).setVisibility(VISIBLE);
                        (instance.findViewById(R.id.imgLineAuto)).setVisibility(VISIBLE);
                        break;
                }
            }
        }
        // Cleared only after every setChecked above, so the checked-change listener skips the
        // selection made by this method.
        userChanged = false;
    }

    /**
     * Blacklist variant: every group child starts visible, and each listed mode's button and
     * divider are then hidden, so passing no modes shows all five. Example: show(host, Cool, Dry)
     * shows everything except rdoDry and imgLineDry.
     */
    public static void show(IThermostat viewParent, ModType selectedMod, ModType... disableMods) {
        if (parent != null)
        {
            ((ViewGroup) parent).removeView(instance);
            ((ViewGroup) parent).getChildAt(0).setVisibility(View.VISIBLE);
        }
        if (instance == null || instance.getContext() != ((ViewGroup) viewParent).getContext())
        instance = new UIModSelectControl(((ViewGroup) viewParent).getContext());
        parent = viewParent;
        ((ViewGroup) parent).getChildAt(0).setVisibility(View.INVISIBLE);
        ((ViewGroup) parent).addView(instance);
        ViewGroup lyModGroup = ((ViewGroup) instance.findViewById(R.id.lyModGroup));
        for(int i = 0; i < lyModGroup.getChildCount(); i++)
        {
            lyModGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        userChanged = true;
        switch (selectedMod) {
            case Heat:
                ((RadioButton)instance.findViewById(R.id.rdoHeat)).setChecked(true);
                break;
            case Cool:
                ((RadioButton)instance.findViewById(R.id.rdoCool)).setChecked(true);
                break;
            case Fan:
                ((RadioButton)instance.findViewById(R.id.rdoFan)).setChecked(true);
                break;
            case Dry:
                ((RadioButton)instance.findViewById(R.id.rdoDry)).setChecked(true);
                break;
            case Auto:
                ((RadioButton)instance.findViewById(R.id.rdoAuto)).setChecked(true);
                break;
        }
        // A varargs call with no extra arguments yields an empty array, not null; null arrives
        // only when it is passed explicitly.
        if (disableMods != null){
            for(ModType mod: disableMods) {
                switch (mod) {
                    case Heat:
                        (instance.findViewById(R.id.rdoHeat)).setVisibility(GONE);
                        break;
                    case Cool:
                        (instance.findViewById(R.id.rdoCool)).setVisibility(GONE);
                        (instance.findViewById(R.id.imgLineCool)).setVisibility(GONE);
                        break;
                    case Fan:
                        (instance.findViewById(R.id.rdoFan)).setVisibility(GONE);
                        (instance.findViewById(R.id.imgLineFan)).setVisibility(GONE);
                        break;
                    case Dry:
                        (instance.findViewById(R.id.rdoDry)).setVisibility(GONE);
                        (instance.findViewById(R.id.imgLineDry)).setVisibility(GONE);
                        break;
                    case Auto:
                        (instance.findViewById(R.id.rdoAuto)).setVisibility(GONE);
                        (instance.findViewById(R.id.imgLineAuto)).setVisibility(GONE);
                        break;
                }
            }
        }
        userChanged = false;
    }

    RadioGroup lyModGroup;
    /**
     * Static and shared by all instances; while it is true, the checked-change listener returns at
     * once.
     */
    static boolean userChanged;

    ImageView btnClose;

    /**
     * Inflates the layout only; unlike the Context constructor, it wires no close or selection
     * listeners.
     */
    public UIModSelectControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Builds the instance used by show. It passes an empty JSON object to the base class, then
     * inflates the layout and wires the close button and the selection listener, both of which act
     * on the static parent.
     */
    public UIModSelectControl(Context context) {
        super(context, new JSONObject());
        init(context, null);
        lyModGroup = (RadioGroup) findViewById(R.id.lyModGroup);
        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) parent).removeView(UIModSelectControl.this);
                ((ViewGroup) parent).getChildAt(0).setVisibility(View.VISIBLE);
                // Clearing parent tells the next show call that there is no host to detach from.
                parent = null;
            }
        });
        lyModGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Skips the changes show makes while it checks the current mode.
                if (userChanged)
                    return;

                // Notifies the host before detaching, because parent is cleared at the end of this
                // method. An unmatched id sends nothing but still closes the overlay.
                switch (i) {
                    case R.id.rdoHeat:
                        parent.onModSelectedChange(ModType.Heat, true);
                        break;
                    case R.id.rdoCool:
                        parent.onModSelectedChange(ModType.Cool, true);
                        break;
                    case R.id.rdoFan:
                        parent.onModSelectedChange(ModType.Fan, true);
                        break;
                    case R.id.rdoDry:
                        parent.onModSelectedChange(ModType.Dry, true);
                        break;
                    case R.id.rdoAuto:
                        parent.onModSelectedChange(ModType.Auto, true);
                        break;
                }

                ((ViewGroup) parent).removeView(UIModSelectControl.this);
                ((ViewGroup) parent).getChildAt(0).setVisibility(View.VISIBLE);
                parent = null;
            }
        });
    }

    /**
     * Inflates into this view itself, so findViewById on the control finds the layout's buttons.
     */
    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.ly_control_termostat_mod_select, this);
    }

    /**
     * Left empty: the overlay takes its state from show, not from control JSON.
     */
    @Override
    protected void onChangeControl(JSONObject control) {

    }
}
