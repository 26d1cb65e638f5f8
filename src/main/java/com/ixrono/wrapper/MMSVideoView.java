/*
 * Draws decoded frames from a stream's ByteBuffer as a grey picture. onPrepair keeps the buffer
 * and its size and posts a new layout, onDecoded marks a frame ready and posts a redraw, and
 * onStoped drops the buffer. The callbacks may come from outside the UI thread, so they use post
 * and postInvalidate, and the view's own monitor guards the shared fields against onDraw.
 * onMeasure keeps the frame's aspect ratio unless full screen is set.
 */
package com.ixrono.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Shows the YUV420P frames that a stream hands over in its ByteBuffer (the *GL streams). The luma
 * plane is drawn as a grey picture, scaled to the view; without full screen the picture keeps its
 * aspect ratio.
 */
public class MMSVideoView extends View implements MMSVideoStreamListener {

    private boolean mFullScreenRequired;
    private ByteBuffer frame;
    private int frameWidth;
    private int frameHeight;
    private Bitmap bitmap;
    private int[] pixels;
    /**
     * True only between an onDecoded that found a buffer and the next onPrepair or onStoped;
     * onDraw draws nothing while it is false.
     */
    private boolean decoded = false;

    public MMSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullScreenRequired(boolean required) {
        mFullScreenRequired = required;
        requestLayout();
    }

    @Override
    public void onPrepair(ByteBuffer buffer, int width, int height) {
        synchronized (this) {
            frame = buffer;
            frameWidth = width;
            frameHeight = height;
            decoded = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStoped() {
        synchronized (this) {
            frame = null;
            decoded = false;
        }
        postInvalidate();
    }

    @Override
    public void onDecoded() {
        synchronized (this) {
            decoded = frame != null;
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Fits the frame inside the offered box: a 1080 by 1920 view for a 640 by 480 frame keeps
        // width 1080 and gets height 1080*480/640 = 810.
        if (!mFullScreenRequired && frameWidth > 0 && frameHeight > 0 && width > 0 && height > 0) {
            if (width * frameHeight > height * frameWidth)
                width = height * frameWidth / frameHeight;
            else
                height = width * frameHeight / frameWidth;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (!decoded)
                return;
            int size = frameWidth * frameHeight;
            // The bitmap and pixel array are reused until the frame size changes.
            if (bitmap == null || bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight) {
                bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                pixels = new int[size];
            }
            // Only the luma plane, the first width*height bytes, is read; each byte becomes an
            // opaque grey pixel, so 0x80 gives 0xFF808080.
            for (int i = 0; i < size; i++) {
                int y = frame.get(i) & 0xFF;
                pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
            }
            bitmap.setPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        }
        // Drawn outside the lock; the whole bitmap is stretched to the view's bounds.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
