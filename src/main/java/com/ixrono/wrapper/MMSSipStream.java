/*
 * Pairs a video RTP stream, held as this object through the superclass, with an optional separate
 * audio RTP stream. Open, close and release are routed to both streams, and the audio read and
 * write overrides are routed to the audio one. The audio stream exists only when address is
 * non-null and neither the audio frame rate nor the audio bit rate is -1. Without it, audio reads
 * and writes return false or -1, and openAudio reports success.
 */
package com.ixrono.wrapper;

@SuppressWarnings("unused")
public class MMSSipStream extends MMSRtpStream {

    /**
     * Stays null when the constructor's conditions skip creating the audio stream.
     */
    MMSRtpStream audioStream = null;

    public MMSSipStream(MMSAudioCodec audioCodec, int firstArgs, int secondArgs, int audioFrameRate, int audioBitRate,
                        MMSVideoCodec videoCodec, MMSPixelFormat videoFormat, int videoFrameRate, int videoBitRate, String address
    ) {
        // The video stream takes port 96 and passes -1 for both payload type and clock rate.
        super(MMSRtpStreamType.VIDEO, videoCodec.intValue(), videoFrameRate, videoBitRate, address, 96, -1, -1, videoFormat.intValue(), MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12);
        if (address != null) {
            // The audio stream uses port 0, firstArgs as payload type, secondArgs as clock rate,
            // and the FMT_S16 ordinal as format.
            if (audioFrameRate != -1 && audioBitRate != -1)
                audioStream = new MMSRtpStream(MMSRtpStreamType.AUDIO, audioCodec.intValue(), audioFrameRate, audioBitRate, address, 0, firstArgs, secondArgs, MMSAudioFormat.FMT_S16.ordinal(), MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12);
        }
    }

    public MMSSipStream(MMSAudioCodec audioCodec_encode, MMSAudioCodec audioCodec_decode, int audio_port, int audio_rtcp_port, int audioPayloadType, int clockRate, int audioFrameRate, int audioBitRate,
                        MMSVideoCodec videoCodec, MMSPixelFormat videoFormat, int video_port, int videoFrameRate, int videoBitRate, String address
    ) {
        // Same as the first constructor except that the video port comes from video_port.
        super(MMSRtpStreamType.VIDEO, videoCodec.intValue(), videoFrameRate, videoBitRate, address, video_port, -1, -1, videoFormat.intValue(), MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12);
        if (address != null) {
            // This form gives separate encode and decode codecs and an explicit RTCP port to the
            // audio stream.
            if (audioFrameRate != -1 && audioBitRate != -1)
                audioStream = new MMSRtpStream(MMSRtpStreamType.AUDIO, audioCodec_encode.intValue(), audioCodec_decode.intValue(), audioFrameRate, audioBitRate, address, audio_port, audio_rtcp_port, audioPayloadType, clockRate, MMSAudioFormat.FMT_S16.ordinal(), MMSSurfacePixelFormat.HAL_PIXEL_FORMAT_YV12);
        }
    }

    @Override
    public boolean open()
            throws
            MMSDeviceIsBusyException
    {
        // False if either open fails; audio is opened whatever the video result. If the video
        // open throws, audio is not opened.
        boolean result = super.open();
        if (audioStream != null)
            result = audioStream.open() && result;
        return result;
    }


    public boolean openVideo() throws MMSDeviceIsBusyException {
        return super.open();
    }


    public boolean openAudio() throws MMSDeviceIsBusyException {
        if (audioStream != null)
            return audioStream.open();
        // True when there is no audio stream.
        return true;
    }


    public MMSRtpStream getAudioStream() {
        return audioStream;
    }

    public MMSRtpStream getVideoStream() {
        return this.getSuper();
    }


    @Override
    public boolean close() {
        // Ignores both close results and always returns true.
        super.close();
        if (audioStream != null)
            audioStream.close();
        return true;
    }

    @Override
    public void release() {
        super.release();
        if (audioStream != null)
            audioStream.release();
    }

    @Override
    public boolean readAudioFrame(byte[] buffer) {
        // Gates on the audio stream's opened flag rather than this object's, and decodes through
        // the audio stream's native handle.
        if (audioStream != null && audioStream.opened)
            return nAudioDecode(audioStream.getNativeId(), buffer) > 0;
        return false;
    }

    @Override
    public int readAudioTrack(byte[] buffer) {
        if (audioStream != null && audioStream.opened)
            return nAudioDecodeTrack(audioStream.getNativeId(), buffer);
        return -1;
    }


    @Override
    public boolean writeAudioFrame(byte[] buffer, boolean bCopy) {
        // The inherited single-argument writeAudioFrame calls this with false, so both overloads
        // write to the audio stream.
        if (audioStream != null && audioStream.opened)
            return nAudioEncode(audioStream.getNativeId(), buffer, bCopy) > 0;
        return false;
    }

}
