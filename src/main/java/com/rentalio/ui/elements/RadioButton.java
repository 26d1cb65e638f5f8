/*
 * RadioButton that draws its button image itself, centred horizontally over the view, with
 * vertical placement taken from the imgGravity attribute; it also takes its typeface from
 * fontName. The constructor keeps the android:button drawable and gives the framework a
 * transparent button instead, so only the copy drawn in onDraw appears.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.android.fonts.FontUtils;
import com.ixrono.test.R;

public class RadioButton extends android.widget.RadioButton {

    Drawable buttonDrawable;
    int imgGravity;

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int[] BUTTON = new int[]{
                android.R.attr.button
        };
        FontUtils.init(getContext());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = a.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface font = FontUtils.getFont(fontName);
                if (font != null)
                    setTypeface(font);
            }
            imgGravity = a.getInteger(R.styleable.Options_imgGravity, getGravity());
            a.recycle();
            a = context.obtainStyledAttributes(attrs, BUTTON, 0, 0);
            buttonDrawable = a.getDrawable(0);
            a.recycle();
        }
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            // Copying the view's drawable state makes the checked and pressed variants of a
            // state-list drawable show.
            buttonDrawable.setState(getDrawableState());
            int verticalGravity = imgGravity & Gravity.VERTICAL_GRAVITY_MASK;

            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            // Only BOTTOM and CENTER_VERTICAL move the image; any other value keeps it at the top.
            // For example, a 100 px view and a 40 px image give y = 60 for BOTTOM and y = 30 for
            // centre.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            final int width = buttonDrawable.getIntrinsicWidth();

            // A width of 120 and an image of 40 give x = 40.
            int x = (getWidth() - width) / 2;

            buttonDrawable.setBounds(x, y, x + width, y + height);
            buttonDrawable.draw(canvas);
        }
    }
}
