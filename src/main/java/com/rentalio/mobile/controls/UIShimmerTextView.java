/*
 * ShimmerTextView that applies a custom typeface named in its XML attributes. After FontUtils.init
 * it reads index 4 of the Options styleable, and if FontUtils.getFont returns a face for that
 * name, it sets that face.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.android.fonts.FontUtils;
import com.android.uicontrols.R;
import com.romainpiel.shimmer.ShimmerTextView;

public class UIShimmerTextView extends ShimmerTextView {

    public UIShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        FontUtils.init(getContext());
        if(attrs!=null){
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String name = array.getString(4);

            // With no font name, or no face found for it, the default typeface stays in place.
            if(name!=null){

                Typeface typeFace = FontUtils.getFont(name);

                if(typeFace!=null){
                    setTypeface(typeFace);
                }
            }

            array.recycle();
        }
    }
}
