/*
 * Spinner that initialises FontUtils and, when layout XML supplies a fontName attribute, passes
 * that name to FontUtils.getFont before recycling the TypedArray.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.fonts.FontUtils;
import com.ixrono.test.R;

public class Spinner extends android.widget.Spinner {
    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.init(getContext());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = a.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                FontUtils.getFont(fontName);
            }
            a.recycle();
        }
    }
}
