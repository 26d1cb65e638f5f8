/*
 * Shows a message count in an inflated dashboard layout and reads it back from the same text.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentalio.inspinia.R;

public class UIMessageButton extends FrameLayout {
    TextView txtMsgCount;
    public UIMessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.ly_dashboard_msg, this);
        txtMsgCount = (TextView) findViewById(R.id.txtMsgCount);
    }

    public void setMessageCount(int count){
        txtMsgCount.setText(count + "");
    }
    public int getMessageCount(){
        // Parses the displayed text, so it throws NumberFormatException whenever that text is not
        // a plain integer.
        return Integer.parseInt(txtMsgCount.getText().toString());
    }
}
