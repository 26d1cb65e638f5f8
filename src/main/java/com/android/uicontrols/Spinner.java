/*
 * Spinner that sets up the shared font helper and, when inflated with attributes, reads the
 * fontName value from the Options styleable and looks that font up.
 */
package com.android.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.fonts.FontUtils;

public class Spinner extends android.widget.Spinner {
    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.init(this.getContext());
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = arr.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                FontUtils.getFont(fontName);
            }
            arr.recycle();
        }
    }
}
