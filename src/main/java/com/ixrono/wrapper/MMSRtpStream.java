/*
 * Wraps a native RTP stream handle for video or audio. The constructors pass their arguments to
 * nCreate. The audio read and write methods reach native encode or decode only while the inherited
 * opened flag is true, and otherwise return false or -1.
 */
package com.ixrono.wrapper;

@SuppressWarnings("unused")
public class MMSRtpStream extends MMSVideoPreview {

    public enum MMSRtpStreamType {VIDEO, AUDIO}

    public MMSRtpStream(final MMSRtpStreamType streamType, int codec, final int frameRate, final int bps, final String address, final int port,
                        final int payloadType, final int clockRate, final int fmt,
                        final MMSSurfacePixelFormat hal_Pixel) {

       // This shorter form reuses codec as the codec parameter and port as the RTCP port.
       nativeId = nCreate(streamType.ordinal(), codec, codec, frameRate, bps, address, port, port, payloadType, clockRate, fmt, hal_Pixel.intValue());
    }

    public MMSRtpStream(final MMSRtpStreamType streamType, int codec, int codec_param, final int frameRate, final int bps, final String address, final int port, final int rtcp_port,
                        final int payloadType, final int clockRate, final int fmt,
                        final MMSSurfacePixelFormat hal_Pixel) {

        nativeId = nCreate(streamType.ordinal(), codec, codec_param , frameRate, bps, address, port, rtcp_port, payloadType, clockRate, fmt, hal_Pixel.intValue());
    }

    public boolean readAudioFrame(byte[] buffer) {
        if (opened) {
            // Counts as success only when native code returns a positive value, so zero or a
            // negative result gives false.
            return nAudioDecode(nativeId, buffer) > 0;
        }
        return false;
    }

    public int readAudioTrack(byte[] buffer) {
        if (opened) {
            // Returns the native result unchanged, and returns -1 when the stream is not opened.
            return nAudioDecodeTrack(nativeId, buffer);
        }
        return -1;
    }

    public boolean writeAudioFrame(byte[] buffer) {
        // Encodes with flush set to false.
        return writeAudioFrame(buffer, false);
    }

    public boolean writeAudioFrame(byte[] buffer, boolean flush) {
        if (opened) {
            return nAudioEncode(nativeId, buffer, flush) > 0;
        }
        return false;
    }

    // java implementation
    public MMSRtpStream getSuper() {
        // Returns this object typed as the stream, which MMSSipStream uses to hand itself out as
        // its video stream.
        return this;
    }

    protected native long nCreate(int stream_type, int codec, int codec_param , int frameRate, int bps, String address, int port, int rtcp_port, int payloadType, int clockRate, int fmt, int hal_Pixel_Format);

    protected native int nAudioEncode(long nativeId, byte[] buffer, boolean bCopy);

    protected native int nAudioDecode(long nativeId, byte[] buffer);

    protected native int nAudioDecodeTrack(long nativeId, byte[] buffer);

}
