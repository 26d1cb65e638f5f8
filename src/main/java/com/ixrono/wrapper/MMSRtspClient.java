/*
 * RTSP client preview whose native handle is created from the URL with YUV420P frames and a YV12
 * surface format.
 */
package com.ixrono.wrapper;

import android.util.Log;

public class MMSRtspClient extends MMSVideoPreview {

    public MMSRtspClient(String Url) {
        nativeId = nCreate(Url, MMSPixelFormat.YUV420P.intValue(), MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12.intValue());
    }

    @Override
    protected void stopCallback() {
        super.stopCallback();
        // Clears opened after the inherited stop, so the audio and read paths gated on it treat
        // the client as closed.
        opened = false;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "disposing VideoPreview");
        super.finalize();
        Log.d(TAG, "disposed VideoPreview");
    }

    private native long nCreate(String Url, int pixelFormat, int hal_Pixel_Format);

}
