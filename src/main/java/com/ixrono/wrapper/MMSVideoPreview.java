package com.ixrono.wrapper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the native video sources (RTP stream, RTSP client, MJPEG and RTP decoders). The native
 * side calls perepairCallback once it knows the frame size, startCallback when the stream runs and
 * stopCallback when it ends.
 */
public abstract class MMSVideoPreview extends MMSNative implements MMSVideoRender {

    protected String TAG = "IxroNo";
    protected boolean opened = false;
    protected MMSVideoStreamListener listener;
    protected List<MMSVideoStreamListener> stateCallback = new CopyOnWriteArrayList<MMSVideoStreamListener>();
    protected boolean writen = false;
    protected int sWidth;
    protected int sHeight;
    protected ByteBuffer buffer;
    protected MMSSurfaceView surfaceView;

    public boolean open() throws MMSDeviceIsBusyException {
        if (opened)
            throw new MMSDeviceIsBusyException();
        opened = nOpen(nativeId) == 1;
        return opened;
    }

    public boolean close() {
        if (!opened)
            return false;
        nClose(nativeId);
        opened = false;
        return true;
    }

    public void release() {
        if (nativeId != -1) {
            nRelease(nativeId);
            nativeId = -1;
        }
    }

    public void setVideoStreamListener(MMSVideoStreamListener listener) {
        this.listener = listener;
    }

    public void addStateCallback(MMSVideoStreamListener callback) {
        stateCallback.add(callback);
    }

    public void clearCallback() {
        stateCallback.clear();
    }

    /**
     * null detaches the view.
     */
    public void setSurfaceView(MMSSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * true: frames go to a surface; false: frames are handed over in the ByteBuffer.
     */
    protected boolean isSurface() {
        return true;
    }

    // Called from native code
    protected ByteBuffer perepairCallback(int w, int h) {
        writen = false;
        sWidth = w;
        sHeight = h;
        // YUV420P: a full luma plane and two quarter chroma planes.
        buffer = ByteBuffer.allocateDirect(w * h * 3 / 2);
        if (listener != null)
            listener.onPrepair(buffer, w, h);
        for (MMSVideoStreamListener st : stateCallback)
            st.onPrepair(buffer, w, h);
        return buffer;
    }

    // Called from native code
    protected void startCallback() {
        if (listener != null)
            listener.onStarted();
        for (MMSVideoStreamListener st : stateCallback)
            st.onStarted();
    }

    // Called from native code
    protected void stopCallback() {
        if (listener != null)
            listener.onStoped();
        for (MMSVideoStreamListener st : stateCallback)
            st.onStoped();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private native int nOpen(long nativeId);

    private native int nClose(long nativeId);

    private native void nRelease(long nativeId);
}
