/*
 * SurfaceView that attaches itself to an MMSVideoPreview and relays that stream's prepare, start,
 * stop and decode events to its own listener. Passing a stream to setVideoStream makes this view
 * both its surface and its stream listener. Passing null detaches the current stream from this
 * view. Events are dropped while no listener is set.
 */
package com.ixrono.wrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class MMSSurfaceView extends SurfaceView implements MMSVideoStreamListener, VideoViewInterface {

    /**
     * Counts frames and logs the count once at least one second has passed, then restarts: 30
     * calls within a second followed by one more after it logs 31.
     */
    class FPSCounter {
        long startTime = System.nanoTime();
        int frames = 0;

        public void logFrame() {
            frames++;
            // check the time in nanoseconds and see if a second has elapsed
            if (System.nanoTime() - startTime >= 1000000000) {
                Log.d(TAG, "fps Counter: " + frames);
                frames = 0;
                startTime = System.nanoTime();
            }
        }
    }

    private String TAG = "IxroNo";
    MMSVideoStreamListener listener;
    private boolean mFullScreenRequired;
    MMSVideoPreview videoStream;
    private boolean isCreated = false;
    private Context mContext;
    FPSCounter fpsCounter = new FPSCounter();

    public MMSSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public MMSSurfaceView(Context context, boolean forceSoftware, MMSVideoRender renderType) {
        super(context);
    }

    @Override
    public void setVideoViewListener(MMSVideoStreamListener listener) {
        this.listener = listener;
    }

    @Override
    public void setFullScreenRequired(boolean required) {
        mFullScreenRequired = required;
    }

    @Override
    public void setVideoStream(MMSVideoRender videoStream) {
        if (videoStream != null) {
            // The cast throws ClassCastException when the render object is not an MMSVideoPreview.
            MMSVideoPreview stream = (MMSVideoPreview) videoStream;
            stream.setSurfaceView(this);
            this.videoStream = stream;
            this.videoStream.setVideoStreamListener(this);
        } else if (this.videoStream != null) {
            this.videoStream.setSurfaceView(null);
            this.videoStream = null;
        }
    }

    @Override
    public MMSVideoRender getVideoStream() {
        return videoStream;
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    @Override
    public void onPrepair(ByteBuffer buffer, int width, int height) {
        // Passes the buffer and frame size on unchanged.
        if (listener != null) {
            listener.onPrepair(buffer, width, height);
        }
    }

    @Override
    public void onStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onStoped() {
        if (listener != null) {
            listener.onStoped();
        }
    }

    @Override
    public void onDecoded() {
        if (listener != null) {
            listener.onDecoded();
        }
    }
}
