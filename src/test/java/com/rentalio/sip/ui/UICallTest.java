/*
 * Drives the UICall view in a bare Robolectric activity, with a control handler that posts its
 * runnables to the activity's UI thread. One test opens an accepted call and waits for the
 * running-time label to tick past 00:00. The other closes a ringing call and opens it again at
 * once, then checks that the hide posted by the close leaves the view shown.
 */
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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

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

        // ACCEPT opens the call already answered: only the reject button shows and the time starts
        // at 00:00.
        call.open(door, UICall.OpenStyle.ACCEPT);
        TextView lblTime = call.findViewById(R.id.lblTime);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals("Door 1", ((TextView) call.findViewById(R.id.lblCallInfo)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnReject).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.btnAccept).getVisibility());
        assertEquals("00:00", lblTime.getText().toString());

        // the timer thread ticks each second with the time since the accept
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, sleeping 100 ms each time and then idling the main looper
        // so the label updates posted from the timer thread run.
        while (lblTime.getText().toString().equals("00:00") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Any value from 00:01 to 00:05 passes, since the loop may end at any point in the five
        // seconds. The label text serves as the failure message.
        assertTrue(lblTime.getText().toString(), lblTime.getText().toString().matches("00:0[1-5]"));
        call.close(UICall.CloseStyle.CLOSED_DIALOG);
    }

    @Test
    public void callOpenedAgainStaysShownPastTheClosingDelay() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch hidePosted = new CountDownLatch(1);
        // the ring tone plays as a one-second sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        UICall call = new UICall(activity, null);
        call.setControlHandler(new UICall.UICallControlHandler() {
            public void accept() {
            }

            public void reject() {
            }

            public void runOnUiThread(Runnable runnable) {
                activity.runOnUiThread(runnable);
                // The latch opens on the first runnable handed to the handler, which the test
                // takes to be the delayed hide.
                hidePosted.countDown();
            }
        });
        Contact door = new Contact();
        door.setName("Door 1");

        call.open(door, UICall.OpenStyle.INCOMMING_DIALOG);
        call.close(UICall.CloseStyle.CLOSED_DIALOG);
        // the next call rings before the "call ended" delay of the last one is over
        call.open(door, UICall.OpenStyle.INCOMMING_DIALOG);
        // Idling after the latch runs the delayed hide on the main looper. The view must still be
        // visible because a new call was opened after the close.
        assertTrue(hidePosted.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, call.getVisibility());
        call.close(UICall.CloseStyle.CLOSED_DIALOG);
    }
}
