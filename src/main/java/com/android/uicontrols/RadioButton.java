/*
 * Radio button that draws its own button image instead of letting the framework place it. The
 * constructor applies an optional custom font, reads an image gravity and saves the android:button
 * drawable. It then swaps in a transparent button, and onDraw paints the saved drawable over the
 * normal rendering, centred horizontally and placed vertically by that gravity.
 */
package com.android.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.android.fonts.FontUtils;

public class RadioButton extends android.widget.RadioButton {
    Drawable buttonDrawable;
    int imgGravity;

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The platform button attribute is read through a separate array because it is not part of
        // the Options styleable; index 0 of the result is this attribute.
        int[] SYSTEM_ATTRS = {
                android.R.attr.button
        };
        FontUtils.init(this.getContext());
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = arr.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface tf = FontUtils.getFont(fontName);
                if (tf != null)
                    this.setTypeface(tf);
            }
            // Falls back to the view's current gravity when imgGravity is absent from the XML.
            imgGravity = arr.getInteger(R.styleable.Options_imgGravity, this.getGravity());
            arr.recycle();
            TypedArray a = context.obtainStyledAttributes(attrs, SYSTEM_ATTRS, 0, 0);
            buttonDrawable = a.getDrawable(0);
            a.recycle();
        }
        // The button image is drawn manually in onDraw
        this.setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.buttonDrawable != null) {
            this.buttonDrawable.setState(getDrawableState());
            // Only the vertical bits are used: bottom aligns to the lower edge, centre_vertical
            // splits the spare space, and anything else keeps y at 0. Example: a view 48 px high
            // with a 32 px image, centred, gives y = (48 - 32) / 2 = 8.
            final int verticalGravity = imgGravity & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = this.buttonDrawable.getIntrinsicHeight();
            int y = 0;
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = this.getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (this.getHeight() - height) / 2;
                    break;
            }
            int width = this.buttonDrawable.getIntrinsicWidth();
            int x = (this.getWidth() - width) / 2;
            this.buttonDrawable.setBounds(x, y, x + width,
                    y + height);
            this.buttonDrawable.draw(canvas);
        }
    }

}
