/*
 * Holds one process-wide native audio device handle, created by nCreate when the class loads, and
 * drives it through native open, close, volume and speaker calls. Volumes are stored on a 0 to 100
 * scale and turned into a gain for native code by dividing by 100 and multiplying by factor. Each
 * successful open reapplies the stored volumes to the device. The private playCallback and
 * recordCallback pass byte buffers to the registered OnAudioCallback and return false when no
 * listener is set.
 */
package com.ixrono.wrapper;

@SuppressWarnings({"unused", "RedundantThrows"})
public class MMSOpenSLES extends MMSNative {

    // Created eagerly when the class loads, so nCreate runs before getInstance is first called.
    static MMSOpenSLES instance = new MMSOpenSLES();
    // Stays null until setOnAudioListener runs, and the buffer callbacks return false while it is
    // null.
    OnAudioCallback callback;

    public static MMSOpenSLES getInstance() {
        return instance;
    }

    MMSOpenSLES() {
        nativeId = nCreate();
    }

    public void setOnAudioListener(MMSOpenSLES.OnAudioCallback callback) {
        this.callback = callback;
    }

    // Returns whether the device reports open after nOpen has run. Throws if the device already
    // reports open.
    public synchronized boolean open(final int sampleRate, final int channel, final boolean player, final boolean capture) throws MMSDeviceIsBusyException {
        if (!nIsOpened(nativeId)) {
            // nOpen runs on the caller's thread, so the device state is known when open returns.
            nOpen(nativeId, sampleRate, channel, player, capture);
            // Pushes the stored Java-side levels to the newly opened device, so a volume set
            // before open still applies.
            setPlayerVolume(playerVolume);
            setCaptureVolume(captureVolume);
            return nIsOpened(nativeId);

        } else
            throw new MMSDeviceIsBusyException();
    }

    // Returns false without calling native code when the device is not open, and throws if nClose
    // reports anything other than 1.
    public boolean close() throws MMSDeviceIsBusyException {
        if (nIsOpened(nativeId)) {
            if (nClose(nativeId) != 1) {
                throw new MMSDeviceIsBusyException();
            }
            return true;
        }
        return false;
    }

    public static final float MAX_PLAYER_VOLUME = 100;
    public static final float MAX_CAPTURE_VOLUME = 100;
    // Stored on the 0 to 100 scale and starting at full volume.
    float playerVolume = MAX_PLAYER_VOLUME;
    float captureVolume = MAX_CAPTURE_VOLUME;
    // Multiplies every gain sent to native code after scaling, and leaves the gain unchanged at
    // its initial value of 1.
    float factor = 1;

    /**
     * PlayCallback 음량 가져오기 ( 100 ~ 0 )
     */
    public Float getPlayerVolume() {
        return playerVolume;
    }

    /**
     * RecordBuffer 음량 가져오기 ( 100 ~ 0 )
     */
    public Float getCaptureVolume() {
        return captureVolume;
    }

    /**
     * PlayCallback 음량 지정하기 ( 100 ~ 0 )
     */
    public void setPlayerVolume(float playerVolume) {
        this.playerVolume = playerVolume;
        float v = playerVolume / MAX_PLAYER_VOLUME;
        // Only negative results are clamped: -20 gives 0, 50 gives 0.5, and 150 passes through as
        // 1.5.
        v = v < 0 ? 0 : v;
        this.nPlayerVolume(nativeId, v * factor);
    }

    /**
     * RecordBuffer 음량 지정하기 ( 100 ~ 0 )
     */
    public void setCaptureVolume(float captureVolume) {
        this.captureVolume = captureVolume;
        // Has no lower clamp, unlike the player path, so -10 reaches native code as a gain of
        // -0.1.
        this.nCaptureVolume(nativeId, (captureVolume / MAX_CAPTURE_VOLUME) * factor);
    }

    /**
     * 음 소거 될때는 0 아닐때는 현재값 적용
     */
    public void setCaptureValueClose(boolean isClose) {
        // Muting sends 0 straight to native code and leaves captureVolume untouched, so unmuting
        // restores the stored level.
        if (isClose)
            this.nCaptureVolume(nativeId, 0);
        else
            setCaptureVolume(captureVolume);
    }

    public boolean isMute() {
        // Reads only the stored level, so it stays false after setCaptureValueClose(true).
        return captureVolume == 0;
    }

    /**
     * 음 소거 될때는 0 아닐때는 현재값 적용
     */
    public void setPlayerVolumeClose(boolean isClose) {
        if (isClose)
            this.nPlayerVolume(nativeId, 0);
        else
            setPlayerVolume(playerVolume);
    }

    public boolean isPlayerClosed() {
        return playerVolume == 0;
    }

    private boolean playCallback(byte[] buffer) {
        if (callback != null)
            return callback.onPlayCallback(buffer);
        return false;
    }

    private boolean recordCallback(byte[] buffer) {
        if (callback != null)
            return callback.onRecordCallback(buffer);
        return false;
    }

    public void setSpeaker(MMSSpeaker speaker) {
        // Sends the enum ordinal (Center 0, Left 1, Right 2), so reordering MMSSpeaker changes
        // what native code receives.
        nSpeakerChannel(nativeId, speaker.ordinal());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native handle on finalization, which does not happen to the singleton while
        // the static field still refers to it.
        nRelease(nativeId);
    }

    public boolean hasEcho() {
        return nHasEcho(nativeId);
    }


    public enum MMSSpeaker {
        Center,
        Left,
        Right
    }

    public interface OnAudioCallback {
        boolean onPlayCallback(byte[] buffer);

        boolean onRecordCallback(byte[] buffer);
    }

    private native int nOpen(long nativeId, int nSamplerate, int nChannel, boolean player, boolean capture);

    private native int nClose(long nativeId);

    private native int nPlayerVolume(long nativeId, float volume);

    private native int nCaptureVolume(long nativeId, float volume);

    private native int nRelease(long nativeId);

    private native long nCreate();

    private native boolean nIsOpened(long nativeId);

    private native void nSpeakerChannel(long nativeId, int nSpeaker);

    private native boolean nHasEcho(long nativeId);
}
