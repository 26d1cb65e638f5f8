/*
 * An EditText whose typeface comes from the fontName styled attribute after the shared font map is
 * filled; a name that is missing or unknown leaves the platform default.
 */
package com.android.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.android.fonts.FontUtils;

public class EditText extends android.widget.EditText {
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.init(getContext());
        if (attrs != null) {
            // This is reached only when attrs is given, and that constructor is the only one
            // defined.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = typedArray.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface typeface = FontUtils.getFont(fontName);
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }
            // The array is released once the font name has been read.
            typedArray.recycle();

        }
    }
}
