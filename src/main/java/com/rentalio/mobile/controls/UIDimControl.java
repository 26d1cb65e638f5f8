/*
 * A dimmer view with a seek bar, a percentage label and an on/off button. init picks a layout from
 * iconType: a non-empty name other than "image_50" uses the alternate layout with that drawable on
 * btnOnOff, and anything else uses the default layout. Dragging updates the label live but posts
 * only when the touch ends. A button click snaps the bar to 0 or 100 and posts. request sends id,
 * type and progress and writes the progress into the local control JSON, while onChangeControl
 * applies incoming state to the bar, label and button.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UIDimControl extends UIControl implements View.OnClickListener {
    View btnOnOff;
    SeekBar seekBar;
    TextView lblDim;
    private void init(Context context, AttributeSet attrs)
    {
        // "image_50" is treated like a missing icon and gets the default layout.
        if(control.containsKey("iconType") && control.get("iconType") !=null && !control.get("iconType").toString().equals("") && !control.get("iconType").toString().equals("image_50")) {
            // Inflating with this as root returns this, so the lookup below searches the whole
            // control.
            View stub = inflate(context, R.layout.ly_control_dim_other, this);
            int imageResourceId = getResources().getIdentifier(control.get("iconType").toString(), "drawable", context.getPackageName());
            View inflated = stub.findViewById(R.id.btnOnOff);
            ((ImageView)inflated).setImageResource(imageResourceId);
        }
        else {
            inflate(context, R.layout.ly_control_dim, this);

        }
        seekBar=(SeekBar)findViewById(R.id.seekBar);
        btnOnOff=findViewById(R.id.btnOnOff);
        lblDim=(TextView)findViewById(R.id.lblDim);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastUpdateTime=System.currentTimeMillis();
                // lastUpdateTime is stamped on every change, but the label and button follow only
                // user drags. For changes made in code, the caller sets the label itself.
                if(fromUser) {
                    lblDim.setText("%" + progress);
                    if(btnOnOff instanceof  UILightButton) {
                        ((UILightButton)btnOnOff).setDimValue(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastUpdateTime=System.currentTimeMillis();

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastUpdateTime=System.currentTimeMillis();
                // One request is sent per drag, when the finger lifts, not one per progress step.
                request();

            }
        });
        // The click listener is set only when btnOnOff is a UILightButton.
        if(btnOnOff instanceof  UILightButton)
            btnOnOff.setOnClickListener(this);
        setControl(control);
    }

    public UIDimControl(Context context, JSONObject control) {
        super(context, control);
        init(context,null);


    }

    public UIDimControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }


    @Override
    public void onClick(View v) {
        if(btnOnOff instanceof  UILightButton) {
            // Any dim value above 0, including 100, snaps the bar to 100, and 0 snaps it to 0.
            // Example: a button dim value of 40 sets progress 100. A negative value leaves the bar
            // unchanged.
            if((((UILightButton) btnOnOff).getDimValue() == 100 )){
                seekBar.setProgress(100);
            }
            else if(((UILightButton) btnOnOff).getDimValue() > 0)    {
                seekBar.setProgress(100);
            }
            else if(((UILightButton) btnOnOff).getDimValue() ==0)        {
                seekBar.setProgress(0);
            }
        }
        // setProgress called from code reports fromUser false, so the seek listener does not
        // update the label and it is set here instead.
        lblDim.setText("%" + seekBar.getProgress());
        request();
    }

    private  void request()
    {
        lastUpdateTime=System.currentTimeMillis();
        final JSONObject control = new JSONObject();
        control.put("id", this.control.get("id").toString());
        control.put("type", this.control.get("type".toString()));
        // The progress is sent as an int and also stored into the local control's nested value.
        // Both reply callbacks are empty, so errors are ignored.
        control.put("value", seekBar.getProgress());
        ((JSONObject) this.control.get("value")).put("value", seekBar.getProgress());
        WebService service = WebService.getInstance();
        service.postRequestAsync("/service/setcontrol", control.toJSONString(), new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String response, HashMap<String, List<String>> headers) {


            }


            public void onError(int statusCode, HashMap<String, List<String>> headers) {

            }
        });
    }

    @Override
    protected void onChangeControl(JSONObject control)
    {
        this.control=control;
        if(control!=null) {
            ((TextView)findViewById(R.id.txtTitle)).setText(control.get("name").toString());
            // The value is read as a Long and used for both the button's dim value and the bar.
            // The label shows the bar's progress after setProgress, which keeps it within the
            // bar's range.
            long value = (Long) ((JSONObject) control.get("value")).get("value");
            if(btnOnOff instanceof UILightButton) {
                ((UILightButton) btnOnOff).setDimValue((int) value);
            }
            seekBar.setProgress((int)value);
            lblDim.setText("%" + seekBar.getProgress());
        }
    }
}
