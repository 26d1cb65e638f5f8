/*
 * RTSP client whose isSurface reports false, and which logs before and after finalizing.
 */
package com.ixrono.wrapper;

import android.util.Log;

public class MMSRtspClientGL extends MMSRtspClient
{
    public MMSRtspClientGL(String Url)
    {
        super(Url);
    }

    @Override
    protected boolean isSurface() {
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "disposing VideoPreview");
        super.finalize();
        Log.d(TAG, "disposed VideoPreview");
    }
}
