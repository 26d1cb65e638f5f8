/*
 * TextView whose typeface comes from the fontName attribute of the Options styleable; all three
 * constructors go through init, which initialises FontUtils.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.fonts.FontUtils;
import com.ixrono.test.R;

public class UITextView extends TextView {
    public UITextView(Context context) {
        super(context);
        init(context, null);
    }

    public UITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context , attrs);
    }

    public UITextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context , attrs);
    }

    /**
     * With null attributes, as from the one-argument constructor, only FontUtils is initialised.
     * An unknown font name leaves the default typeface, and the TypedArray is recycled once it has
     * been read.
     */
    private void init(Context context , AttributeSet attrs){
        FontUtils.init(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = a.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface font = FontUtils.getFont(fontName);
                if(font!=null){
                    setTypeface(font);
                }
            }
            a.recycle();
        }
    }
}
