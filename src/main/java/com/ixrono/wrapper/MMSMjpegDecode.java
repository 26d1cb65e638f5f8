/*
 * Decodes a stream from a URL through MMSVideoPreview and asks for YUV420P frames on a YV12
 * surface. When perepairCallback gets the frame size, it allocates a direct buffer and passes it
 * to the main listener and to each state listener before returning it.
 */
package com.ixrono.wrapper;

import android.util.Log;

import java.nio.ByteBuffer;

public class MMSMjpegDecode extends MMSVideoPreview {

	public MMSMjpegDecode(String url) {
		nativeId = nCreate(url, MMSPixelFormat.YUV420P.intValue(),
				MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12.intValue());
	}

	@Override
	protected void stopCallback() {
		super.stopCallback();
		opened = false;
	}

	@Override
	protected ByteBuffer perepairCallback(int w, int h) {
		writen = false;
		sWidth = w;
		sHeight = h;
		// w*h*2 bytes, for example 614400 for 640x480.
		buffer = ByteBuffer.allocateDirect(w * h * 2);
		if (listener != null)
			listener.onPrepair(buffer, w, h);
		for (MMSVideoStreamListener st : stateCallback)
			st.onPrepair(buffer, w, h);
		return buffer;
	}

	private native long nCreate(String url, int format, int surfaceformat);

	@Override
	protected void finalize() throws Throwable {
		Log.d("IxroNo", "disposing VideoPreview");
		super.finalize();
		Log.d("IxroNo", "disposed VideoPreview");
	}

}
