/*
 * A clickable frame that shows up to two text lines and an image over a background layout, all
 * inflated from one layout and kept hidden until they get content. The constructor reads custom
 * options (font, image, both texts and their sizes) together with the standard enabled and
 * background attributes, and the setters later change the same inner views. Background and enabled
 * state go to the inner background layout instead of this frame, and the down text's width is
 * capped at the background's intrinsic width minus 10 px.
 */
package com.android.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.fonts.FontUtils;

public class ImageText extends FrameLayout {

    android.widget.TextView txtDownTitle;
    android.widget.TextView txtUpTitle;
    ImageView imageView;
    ViewGroup lyBackground;

    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indices used with this array below follow its order: 0 is enabled, 2 is background.
        int[] set = new int[]{
                android.R.attr.enabled,
                android.R.attr.textSize,
                android.R.attr.background,
                android.R.attr.text,
        };

        setClickable(true);
        inflate(context, R.layout.ly_imagetext, this);
        txtDownTitle = (android.widget.TextView) findViewById(R.id.txtDownTitle);
        txtUpTitle = (android.widget.TextView) findViewById(R.id.txtUpTitle);
        imageView = (ImageView) findViewById(R.id.imgView);
        // Each part becomes visible only when an attribute or a setter gives it content.
        txtUpTitle.setVisibility(GONE);
        txtDownTitle.setVisibility(GONE);
        imageView.setVisibility(GONE);
        lyBackground = (ViewGroup) findViewById(R.id.lyBackground);
        // The fonts have to be loaded before getFont, otherwise the named font would not be in the
        // map yet.
        FontUtils.init(getContext());
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = typedArray.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface typeface = FontUtils.getFont(fontName);
                if (typeface != null) {
                    txtDownTitle.setTypeface(typeface);
                    txtUpTitle.setTypeface(typeface);
                }
            }


            // The image view is shown only when the image attribute resolves to a drawable.
            Drawable drawableImage = typedArray.getDrawable(R.styleable.Options_image);
            if (drawableImage != null) {
                imageView.setImageDrawable(drawableImage);
                imageView.setVisibility(VISIBLE);
            } else {
                imageView.setVisibility(GONE);
            }

            // This second array holds the platform attributes from set, read by their positions,
            // and it is recycled along with the first.
            TypedArray attributes = context.obtainStyledAttributes(attrs, set);

            Drawable drawable = attributes.getDrawable(2);
            if (drawable != null) {
                // For example, a background 200 px wide caps the down text at 190 px, while a
                // drawable with no intrinsic width reports -1, which gives -11.
                int imgWidth = drawable.getIntrinsicWidth();
                txtDownTitle.setMaxWidth(imgWidth - 10);
                lyBackground.setBackground(drawable);
            }

            // Only an explicit enabled attribute changes the background layout, and the frame's
            // own enabled state is left alone here.
            if (attributes.hasValue(0)) {
                lyBackground.setEnabled(attributes.getBoolean(0, true));

            }
            String down = typedArray.getString(R.styleable.Options_downText);
            if (down != null) {
                txtDownTitle.setText(down);
                txtDownTitle.setVisibility(VISIBLE);
            } else
                txtDownTitle.setVisibility(GONE);
            // -1 stands for "not set". When a size is present, it is read again with a default of
            // 0 and applied in pixels, because getDimension has already converted it.
            float downTextSize = typedArray.getDimension(R.styleable.Options_downTextSize, -1f);
            if (downTextSize != -1f) {
                txtDownTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable.Options_downTextSize, 0));
            }

            String up = typedArray.getString(R.styleable.Options_upText);
            if (up != null) {
                txtUpTitle.setText(up);
                txtUpTitle.setVisibility(VISIBLE);
            } else
                txtUpTitle.setVisibility(GONE);
            // The up text size follows the same rule: -1 means absent, otherwise it is applied in
            // pixels.
            float upTextSize = typedArray.getDimension(R.styleable.Options_upTextSize, -1f);
            if (upTextSize != -1f) {
                txtUpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable.Options_upTextSize, 0));
            }
            attributes.recycle();
            typedArray.recycle();
        }
    }

    /**
     * Forwarding the state lets the inner views' state-based drawables follow it, while the two
     * text views keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        lyBackground.setEnabled(enabled);
        imageView.setEnabled(enabled);

    }

    /**
     * Unlike the attribute path, this always shows the image view.
     */
    public void setImage(int id) {
        imageView.setImageResource(id);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * A null or unknown name leaves both typefaces unchanged.
     */
    public void setFontName(String fontName) {
        if (fontName != null) {
            Typeface typeface = FontUtils.getFont(fontName);
            if (typeface != null) {
                txtDownTitle.setTypeface(typeface);
                txtUpTitle.setTypeface(typeface);
            }
        }
    }

    public void setTextColor(int color) {
        txtDownTitle.setTextColor(color);
        txtUpTitle.setTextColor(color);
    }

    /**
     * The resource is applied to lyBackground, not to this frame, and the down text cap is
     * recomputed from the new drawable's width.
     */
    @Override
    public void setBackgroundResource(int resource) {
        lyBackground.setBackgroundResource(resource);
        int imgWidth = lyBackground.getBackground().getIntrinsicWidth();
        txtDownTitle.setMaxWidth(imgWidth - 10);
    }

    public void setDownTitle(CharSequence text) {
        txtDownTitle.setText(text);
        txtDownTitle.setVisibility(VISIBLE);
    }

    public void setUpTitle(CharSequence text) {
        txtUpTitle.setText(text);
        txtUpTitle.setVisibility(VISIBLE);
    }

    /**
     * This size is in dp, while the attribute path applies pixels, so a value of 14 here scales
     * with screen density.
     */
    public void setDownTextSize(float size) {
        txtDownTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setUpTextSize(float size) {
        txtUpTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

}
