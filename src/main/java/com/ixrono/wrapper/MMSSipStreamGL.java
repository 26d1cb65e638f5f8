/*
 * SIP stream variant whose constructors forward every argument unchanged to MMSSipStream. It
 * differs only in reporting isSurface as false and in logging around finalization.
 */
package com.ixrono.wrapper;

import android.util.Log;

public class MMSSipStreamGL extends MMSSipStream {



    public MMSSipStreamGL(MMSAudioCodec audioCodec, int firstArgs, int secondArgs, int audioFrameRate, int audioBitRate
            , MMSVideoCodec videoCodec, MMSPixelFormat videoFormat, int videoFrameRate, int videoBitRate, String address
    ) {
        super( audioCodec,  firstArgs,  secondArgs,  audioFrameRate,  audioBitRate, videoCodec,  videoFormat,  videoFrameRate,  videoBitRate,  address);
    }

    public MMSSipStreamGL(MMSAudioCodec audioCodec_encode, MMSAudioCodec audioCodec_decode, int audio_port, int audio_rtcp_port, int audioPayloadType, int clockRate, int audioFrameRate, int audioBitRate
            , MMSVideoCodec videoCodec, MMSPixelFormat videoFormat, int video_port, int videoFrameRate, int videoBitRate, String address
    ) {
        super( audioCodec_encode,  audioCodec_decode,  audio_port,  audio_rtcp_port,  audioPayloadType,  clockRate,  audioFrameRate,  audioBitRate, videoCodec,  videoFormat,  video_port,  videoFrameRate,  videoBitRate,  address);
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "disposing VideoPreview");
        // The superclass finalizer runs between the two log lines, so the second line appears only
        // if it returns without throwing.
        super.finalize();
        Log.d(TAG, "disposed VideoPreview");
    }

    @Override
    protected boolean isSurface() {
        // Reports false instead of the inherited result, the same override MMSRtspClientGL makes.
        return false;
    }

}
