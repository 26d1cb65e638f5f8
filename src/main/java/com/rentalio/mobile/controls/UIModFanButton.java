/*
 * Frame holding an icon and a title for a thermostat mode or fan button. The title text and icon
 * can come from XML attributes, and setImage swaps the icon later. Click listeners go to the title
 * view, not to the frame.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.inspinia.R;

public class UIModFanButton extends FrameLayout {
    ImageView imgModFan;
    TextView txtTitle;
    View.OnClickListener listener;

    public UIModFanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    /**
     * Only the title view receives the listener, so touches on the frame outside the title do not
     * call it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener){
        txtTitle.setOnClickListener(listener);
    }


    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.ly_control_termostat_modfan, this);
        setClickable(true);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setOnClickListener(listener);
        imgModFan = (ImageView)findViewById(R.id.imgModFan);
        int[] textSizeAttr = new int[]{
                android.R.attr.background,
                android.R.attr.text,
                android.R.attr.textSize
        };


        // Attributes are read only when inflated from XML. Index 1 of textSizeAttr is
        // android:text, and the Options drawable at index 5 sets the icon; both TypedArrays are
        // recycled once read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, textSizeAttr, 0, 0);
            TypedArray optionTypedArray = context.obtainStyledAttributes(attrs, com.android.uicontrols.R.styleable.Options, 0, 0);


            if (a.getString(1) != null)
                txtTitle.setText(a.getString(1));
            if (optionTypedArray.getDrawable(5) != null)
                imgModFan.setImageDrawable(optionTypedArray.getDrawable(5));

            optionTypedArray.recycle();
            a.recycle();
        }

    }

    public void setImage(int imageID){
        imgModFan.setImageResource(imageID);
    }
}
