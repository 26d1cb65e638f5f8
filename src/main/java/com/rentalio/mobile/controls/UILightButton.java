/*
 * Draws a light icon as two stacked bitmaps: a lower layer whose opacity follows a 0 to 100 dim
 * value, and an upper layer drawn at full opacity 5 dp lower. Taps toggle the dim value between 0
 * and 100, and setDimValue sets it from outside.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.rentalio.inspinia.R;

public class UILightButton extends ImageView {
    Bitmap onImage;
    Bitmap offImage;
    boolean isScaled = false;

    public UILightButton(Context context) {
        super(context);
        init();
    }

    public UILightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UILightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    int currentDimValue = 0;

    /**
     * The upper layer is a copy of the onoff bitmap drawn into a new ARGB_8888 bitmap of the same
     * size, so the centring offset works out to 0.
     */
    private void init() {
        setClickable(true);
        onImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_control_light_on);

        Bitmap mutableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_control_light_onoff);


        offImage = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(offImage);

        canvas.drawBitmap(mutableBitmap, (canvas.getWidth() - mutableBitmap.getWidth()) / 2, (canvas.getHeight() - mutableBitmap.getHeight()) / 2, new Paint());
    }

    /**
     * Uses one resource for both layers, so the faded layer and the full-opacity layer show the
     * same image.
     */
    public void setImage(Integer image){

        onImage = BitmapFactory.decodeResource(getResources(), image);

        Bitmap mutableBitmap = BitmapFactory.decodeResource(getResources(), image);


        offImage = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(offImage);

        canvas.drawBitmap(mutableBitmap, (canvas.getWidth() - mutableBitmap.getWidth()) / 2, (canvas.getHeight() - mutableBitmap.getHeight()) / 2, new Paint());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release, 100 goes to 0 and any other value, such as 40, goes to 100. The event is
        // still passed to the superclass so click handling runs.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (currentDimValue == 100)
                currentDimValue = 0;
            else if (currentDimValue >= 0) {

                currentDimValue = 100;
            }

            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int shift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());

        Paint paint = new Paint();

        // Integer alpha: a dim value of 50 gives 255 * 50 / 100 = 127, and 0 gives a fully
        // transparent lower layer.
        paint.setAlpha(255 * currentDimValue / 100);
        canvas.drawBitmap(onImage, 0, 0, paint);
        // Centred on the lower layer and shifted down by 5 dp converted to pixels.
        canvas.drawBitmap(offImage, (onImage.getWidth() - offImage.getWidth()) / 2, shift + (onImage.getHeight() - offImage.getHeight()) / 2, new Paint());
        super.onDraw(canvas);

    }


    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, then redraws.
     */
    public void setDimValue(int dimValue) {
        if (dimValue > 100)
            dimValue = 100;
        else if (dimValue < 0)
            dimValue = 0;
        currentDimValue = dimValue;
        invalidate();
    }

    public int getDimValue() {
        return currentDimValue;
    }
}
