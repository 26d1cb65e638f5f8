/*
 * A curtain-style view that picks one of three layouts, shows the device state as up, stop and
 * down radio buttons, and posts the user's choice to "/service/setcontrol". It is built either
 * from XML attributes or from a JSON object kept in the inherited control field. init picks the
 * layout, then wires the three buttons. onChangeControl maps a stored value of 0, 1 or 2 to stop,
 * up or down, and onClick maps the checked button back to the same codes.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.uicontrols.R;
import com.android.uicontrols.RadioButton;
import com.rentalio.mobile.WebService;
import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class UICurtainControl extends UIControl implements View.OnClickListener{
    RadioButton rdoUp,rdoDown,rdoStop;
    RadioGroup grbControl;
    private void init(Context context, AttributeSet attrs)
    {
        if(attrs!=null)
        {
            TypedArray attr = context.obtainStyledAttributes(attrs,
                    R.styleable.ControlType, 0, 0);
            // Reads the first attribute of the ControlType styleable. The checks below use
            // contains, so order matters: "CurtainStep" contains "Curtain" and takes the first
            // branch. The step layout is chosen only for a type that contains "Step" and neither
            // of the other words.
            String type=attr.getString(0);
            if(type!=null)
            {
                if(type.contains("Curtain"))
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_perde,this);
                else if(type.contains("Jaluzi"))
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_jaluzi,this);
                else if(type.contains("Step"))
                    inflate(context,com.rentalio.inspinia.R.layout.ly_control_perde_step,this);
                else
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_perde,this);
            }
            else
                inflate(context, com.rentalio.inspinia.R.layout.ly_control_perde,this);

            // The TypedArray must be recycled once its values are read.
            attr.recycle();
        }else {
            // The JSON path matches exact type names, unlike the contains checks above. A type not
            // listed here inflates no layout.
            switch (control.get("type").toString()) {
                case "Jaluzi":
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_jaluzi, this);
                    break;
                case "Curtain":
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_perde, this);
                    break;
                case "CurtainStep":
                    inflate(context, com.rentalio.inspinia.R.layout.ly_control_perde_step, this);
                    break;
            }

            try {
                // The icon name is looked up as a drawable in the app package and set on the
                // rdoUpOff image. Any exception is swallowed, so the layout's default image stays.
                if (control.containsKey("iconType") && control.get("iconType") != null && !control.get("iconType").toString().equals("")) {
                    int lightImageResourceId = getResources().getIdentifier(control.get("iconType").toString(), "drawable",
                            context.getPackageName());
                    ((ImageView) findViewById(com.rentalio.inspinia.R.id.rdoUpOff)).setImageResource(lightImageResourceId);
                }
            }
            catch (Exception ex){}
        }

        // These lookups run after inflation, so whichever layout was chosen must define these ids.
        rdoUp=(RadioButton)findViewById(com.rentalio.inspinia.R.id.rdoUp);
        rdoDown=(RadioButton)findViewById(com.rentalio.inspinia.R.id.rdoDown);
        rdoStop=(RadioButton)findViewById(com.rentalio.inspinia.R.id.rdoStop);
        grbControl=(RadioGroup)findViewById(com.rentalio.inspinia.R.id.grbControl);
        rdoUp.setOnClickListener(this);
        rdoDown.setOnClickListener(this);
        rdoStop.setOnClickListener(this);
        // control can be null when the view is built from XML attributes. In that case the state
        // and title are left as the layout defines them.
        if (control != null) {
            setControl(control);
            ((TextView)findViewById(com.rentalio.inspinia.R.id.txtTitle)).setText(control.get("name").toString());
        }

    }

    public UICurtainControl(Context context, JSONObject control) {
        super(context, control);
        init(context,null);
    }

    public UICurtainControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onChangeControl(JSONObject control) {
        this.control=control;
        // The state is nested as control.value.value and read as a Long. Values other than 0, 1
        // and 2 leave the checked button unchanged.
        long value = (Long)((JSONObject) control.get("value")).get("value");
        if (value==0) {
            rdoStop.setChecked(true);
        }
        else if(value==1)
        {
            rdoUp.setChecked(true);
        }
        else if(value==2)
        {
            rdoDown.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        lastUpdateTime=System.currentTimeMillis();
        final JSONObject control = new JSONObject();
        control.put("id", this.control.get("id").toString());
        control.put("type", this.control.get("type".toString()));
        // Down wins over up, and no checked button yields 0. Example: after tapping rdoUp, down is
        // unchecked and up is checked, so 1 is sent. The same code is written into the local
        // control so later reads match without waiting for the server.
        control.put("value", rdoDown.isChecked()?2:rdoUp.isChecked()?1:0);
        ((JSONObject) this.control.get("value")).put("value", rdoDown.isChecked()?2:rdoUp.isChecked()?1:0);
        WebService service = WebService.getInstance();
        // The body carries only id, type and value. Both callbacks are empty, so a failed request
        // leaves the buttons showing the new choice.
        service.postRequestAsync("/service/setcontrol", control.toJSONString(), new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String response, HashMap<String, List<String>> headers) {


            }


            public void onError(int statusCode, HashMap<String, List<String>> headers) {

            }
        });

    }
}
