/*
 * Clickable FrameLayout that inflates a fixed QR-code button layout into itself and applies its
 * background drawable, leaving click handling to whoever holds the view.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.rentalio.inspinia.R;

public class UIQrCodeButton extends FrameLayout {
    public UIQrCodeButton(Context context, AttributeSet attr) {
        super(context, attr);

        View.inflate(context, R.layout.ly_loginsettings_qrcodebutton, this);
        setClickable(true);
        setBackgroundResource(R.drawable.drw_loginsettings_qrcodebutton);
    }
}
