/*
 * Checks under Robolectric that an ImageText built from attributes alone shows its two texts and
 * hides its image, and that each slide animation resource can be loaded.
 */
package com.android.uicontrols;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTextTest {

    @Test
    public void showsUpAndDownTextsFromAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set gives only upText and downText, with no image among them, and the
        // assertions below expect both texts visible and the image view gone.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.upText, "Living room")
                .addAttribute(R.attr.downText, "22.5")
                .build();

        ImageText imageText = new ImageText(activity, attrs);

        android.widget.TextView up = imageText.findViewById(R.id.txtUpTitle);
        android.widget.TextView down = imageText.findViewById(R.id.txtDownTitle);
        assertEquals("Living room", up.getText().toString());
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals("22.5", down.getText().toString());
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals(View.GONE, imageText.findViewById(R.id.imgView).getVisibility());
    }

    @Test
    public void slideAnimationsLoadByTheirPinnedNumbers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // loadAnimation throws on a missing or malformed resource, so the loop passes only if all
        // five animations load; nothing else is asserted.
        for (int id : new int[]{R.anim.slideview_up, R.anim.slideview_down, R.anim.slideview_left,
                R.anim.slideview_right, R.anim.slideview_hide}) {
            android.view.animation.AnimationUtils.loadAnimation(activity, id);
        }
    }
}
