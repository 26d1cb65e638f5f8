/*
 * CheckBox that takes its typeface from the fontName attribute in layout XML after initialising
 * FontUtils. A missing attribute or an unknown font name leaves the default typeface, and the
 * TypedArray is recycled after use.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.android.fonts.FontUtils;
import com.ixrono.test.R;

public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.init(getContext());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = a.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface font = FontUtils.getFont(fontName);
                if (font != null)
                    setTypeface(font);
            }
            a.recycle();
        }
    }
}
