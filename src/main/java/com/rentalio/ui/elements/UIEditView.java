/*
 * EditText that takes its typeface from the fontName attribute and ignores touches unless
 * keyPadVisible is true in the layout XML.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.fonts.FontUtils;
import com.ixrono.test.R;

public class UIEditView extends EditText {

    /**
     * Defaults to false, including when no attributes are given, so a view created in code ignores
     * touches.
     */
    private boolean keypadVisible = false;

    public UIEditView(Context context) {
        super(context);
        init(context, null);
    }

    public UIEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UIEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        FontUtils.init(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = a.getString(R.styleable.Options_fontName);
            keypadVisible = a.getBoolean(R.styleable.Options_keyPadVisible, false);
            if (fontName != null) {
                Typeface font = FontUtils.getFont(fontName);
                if (font != null)
                    setTypeface(font);
            }
            a.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super skips EditText's touch handling. Touching
        // therefore does not place the cursor, focus the field or raise the soft keyboard, though
        // text can still be set in code.
        if (!keypadVisible) return  false;
        return super.onTouchEvent(event);
    }
}
