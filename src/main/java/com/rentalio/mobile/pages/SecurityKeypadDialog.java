/*
 * Shows a full-screen keypad dialog over a blurred screenshot of the calling activity and collects
 * up to four key presses as a password. Pressing Enter locks Enter and Clear, shows a spinner and
 * hands the typed text to the caller's KeyPadSelector along with a ResultSelector. The caller
 * answers by calling valid or invalid, and both post their UI work through a Handler created in
 * show. Valid dismisses the dialog. Invalid shows an error for one second, then restores the
 * prompt and unlocks the keys.
 */
package com.rentalio.mobile.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.utils.BlurBuilder;

public class SecurityKeypadDialog {

    /**
     * The caller reports its verdict through this callback; it may do so from any thread, because
     * each method only posts its work to the handler.
     */
    public interface ResultSelector {
        void invalid();
        void valid();
    }

    public interface KeyPadSelector {
        void onKeypadResult(String password, ResultSelector resultSelector);
    }

    /**
     * The Handler binds to the looper of the calling thread, so show must run on a thread that has
     * one, normally the UI thread.
     */
    public static void show(Context context, final KeyPadSelector selector) {
        //region GET UI ELEMENTS
        final Handler handler = new Handler();
        final Dialog dlg = new Dialog( context, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        dlg.setContentView( R.layout.ly_security_keypad_dialog);
        //endregion
        // region KEYOARD
        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //region CONTROL
                TextView control = (TextView)v;
                // Views are looked up again on every click instead of being cached; each lookup
                // returns the same dialog views.
                final TextView txtPassword =(TextView)dlg.findViewById(R.id.txtPassword);
                final TextView txtInfo=(TextView)dlg.findViewById(R.id.txtInfo);
                TextView txtEnter =(TextView)dlg.findViewById(R.id.txtEnter);
                final ProgressBar progressWait=(ProgressBar)dlg.findViewById(R.id.progressWait);
                //endregion
                if (control.getId() == R.id.txtEnter) {
                    //region ENTER
                    dlg.findViewById(R.id.txtEnter).setEnabled(false);
                    dlg.findViewById(R.id.txtClear).setEnabled(false);
                    progressWait.setVisibility(View.VISIBLE);
                    txtInfo.setVisibility(View.INVISIBLE);
                    txtPassword.setVisibility(View.INVISIBLE);
                    // The text is passed as typed, so pressing Enter with no digits hands the
                    // caller an empty string.
                    selector.onKeypadResult(txtPassword.getText().toString(), new ResultSelector() {
                        @Override
                        public void invalid() {
                            // Posting to the handler moves the view changes onto the handler's
                            // thread even if invalid is called from a background thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressWait.setVisibility(View.INVISIBLE);
                                    txtInfo.setVisibility(View.VISIBLE);
                                    txtPassword.setVisibility(View.INVISIBLE);
                                    txtPassword.setText("");
                                    txtInfo.setText(R.string.str_security_keypad_errorpassword);
                                    // Enter and Clear stay disabled until this delayed task runs
                                    // 1000 ms later, so the error text stays visible for that
                                    // long.
                                    txtInfo.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtInfo.setText(R.string.str_security_keypad_pleasepassword);
                                            dlg.findViewById(R.id.txtEnter).setEnabled(true);
                                            dlg.findViewById(R.id.txtClear).setEnabled(true);
                                        }
                                    }, 1000);
                                }
                            });
                        }

                        @Override
                        public void valid() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Enter and Clear are re-enabled after dismissing so the keys
                                    // are no longer locked once the check has passed.
                                    dlg.dismiss();
                                    dlg.findViewById(R.id.txtEnter).setEnabled(true);
                                    dlg.findViewById(R.id.txtClear).setEnabled(true);
                                }
                            });
                        }
                    });
                    //endregion
                } else if (control.getId() == R.id.txtClear) {
                    //region CLEAR
                    txtInfo.setVisibility(View.VISIBLE);
                    // Clear only resets the text and swaps the prompt back in; it cannot fire
                    // while a check is pending because it is disabled then.
                    txtPassword.setVisibility(View.INVISIBLE);
                    txtPassword.setText("");
                    //endregion
                } else {
                    //region PRESS
                    if (txtEnter.isEnabled() && txtPassword.getText().toString().length() < 4) {
                        txtPassword.setText(txtPassword.getText().toString()+control.getText().toString());
                        txtInfo.setVisibility(View.INVISIBLE);
                        txtPassword.setVisibility(View.VISIBLE);
                    }
                    //endregion
                }
            }
        };
        ViewGroup lyKeypad =(ViewGroup)dlg.findViewById(R.id.lyKeypad);
        // Every direct child of lyKeypad shares one listener, and onClick casts the clicked view
        // to TextView, so each child must be a TextView.
        for(int i =0;i<lyKeypad.getChildCount();i++){
            lyKeypad.getChildAt(i).setOnClickListener(keyListener);
        }
        // Close dismisses without calling the selector, so the caller receives neither valid nor
        // invalid.
        dlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        //endregion
        //region BLUR BACKGROUND
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cast needs an Activity context; any failure here is swallowed and the dialog keeps
        // its theme background.
        try {
            Bitmap screenShotBmp = BlurBuilder.takeScreenShotAndBlur((Activity)context);
            dlg.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources(),screenShotBmp));
        }catch(Exception ex){

        }
        // The dialog starts with the prompt showing and the empty password field hidden.
        dlg.findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
        dlg.findViewById(R.id.txtPassword).setVisibility(View.INVISIBLE);
        //endregion
        dlg.show();
    }
}
