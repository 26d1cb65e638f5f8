/*
 * Video preview whose native decoder handle is built from a codec, a pixel format and a frame
 * size, and whose listener override only stores the listener in the inherited field.
 */
package com.ixrono.wrapper;

public class MMSRtpDecoder extends MMSVideoPreview {


    public MMSRtpDecoder(MMSVideoCodec vid_codec, MMSPixelFormat videoFormat, int nWidth, int nHeight) {
        nativeId = nCreate(vid_codec.intValue(), nWidth, nHeight, videoFormat.intValue());
    }

    @Override
    public void setVideoStreamListener(final MMSVideoStreamListener listener){
        this.listener = listener;
    }

    private native long nCreate(int vid_codec, int nWidth, int nHeight, int videoFormat);
}
