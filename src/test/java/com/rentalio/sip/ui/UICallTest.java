package com.rentalio.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrono.test.R;
import com.rentalio.sip.contact.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UICallTest {

    @Test
    public void acceptedCallShowsItsRunningTime() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UICall call = new UICall(activity, null);
        call.setControlHandler(new UICall.UICallControlHandler() {
            public void accept() {
            }

            public void reject() {
            }

            public void runOnUiThread(Runnable runnable) {
                activity.runOnUiThread(runnable);
            }
        });
        Contact door = new Contact();
        door.setName("Door 1");

        call.open(door, UICall.OpenStyle.ACCEPT);
        TextView lblTime = call.findViewById(R.id.lblTime);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals("Door 1", ((TextView) call.findViewById(R.id.lblCallInfo)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnReject).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.btnAccept).getVisibility());
        assertEquals("00:00", lblTime.getText().toString());

        // the timer thread ticks each second with the time since the accept
        long end = System.currentTimeMillis() + 5000;
        while (lblTime.getText().toString().equals("00:00") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lblTime.getText().toString(), lblTime.getText().toString().matches("00:0[1-5]"));
        call.close(UICall.CloseStyle.CLOSED_DIALOG);
    }
}
