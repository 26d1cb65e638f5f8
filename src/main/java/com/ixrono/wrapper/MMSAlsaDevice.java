/*
 * Wraps one native audio device that plays and records audio, created once in a shared instance
 * whose constructor allocates the native handle. Callers register an OnAudioCallback and then call
 * open; native code then calls playCallback and recordCallback with buffers, which are forwarded
 * to that listener. Volumes are kept on the Java side as percentages and passed to native as
 * fractions, and open applies the stored values again so earlier settings carry into each new
 * session.
 */
package com.ixrono.wrapper;

/**
 * ALSA Audio Device : Sound player and recorder
 */
public class MMSAlsaDevice extends MMSNative{
	public interface OnAudioCallback {
		boolean onRecordCallback(byte[] buffer);
		boolean onPlayCallback(byte[] buffer);
	}

	/**
	 * Built when the class loads, so the native handle exists before any call to open or to the
	 * volume setters.
	 */
	static MMSAlsaDevice instance = new MMSAlsaDevice();


	public static MMSAlsaDevice getInstance(){
		return  instance;
	}


	OnAudioCallback callback=null;
	float playerVolume = 100.0F;
    float captureVolume = 100.0F;
	
	/**
	 * Creates the native audio device
	 */
	MMSAlsaDevice(){
		nativeId = nCreate();
	}

	public void setOnAudioListener(OnAudioCallback callback){
		this.callback = callback;
	}

    /**
     * Open audio device
     */
	public boolean open(int sampleRate,int channels,boolean playback,boolean capture) throws MMSDeviceIsBusyException{
        // Opening an already open device throws rather than opening it a second time.
        if(nIsOpened(nativeId)){
            throw new MMSDeviceIsBusyException();
        }
        int res = nOpen(nativeId,sampleRate,channels,playback,capture);
        // The stored volumes are applied after nOpen, and this happens whether or not nOpen
        // returned 1.
        setPlayerVolume(playerVolume);
        setCaptureVolume(captureVolume);
        // Native open reports success as 1; any other result gives false.
        return res==1;
    }

    /**
     * Close audio device
     */
    public boolean close() throws MMSDeviceIsBusyException{
        // Closing a device that is not open returns false without a native call; a native close
        // that does not return 1 is reported as busy.
        if(nIsOpened(nativeId)){
            if(nClose(nativeId)!=1)
            {
                throw new MMSDeviceIsBusyException();
            }
            else {
                return true;
            }
        }
        return false;
    }


	public Float getPlayerVolume(){
		return playerVolume;
	}

	public Float getCaptureVolume(){
		return captureVolume;
	}

	public void setPlayerVolume(float volume){
		playerVolume=volume;
        // The percentage is divided by 100 for native code, so 100 becomes 1.0 and 50 becomes 0.5.
        nPlayerVolume(nativeId,volume/100);
	}

	public void setCaptureVolume(float volume){
		captureVolume = volume;
        nCaptureVolume(nativeId,volume/100);
	}

	// Called from native code
	@SuppressWarnings("unused")
    private boolean playCallback(byte[] buffer){
		// With no listener the buffer is left untouched and false goes back to native code.
		if(this.callback!=null){
			return this.callback.onPlayCallback(buffer);
		}
		return false;
    }

	// Called from native code
	@SuppressWarnings("unused")
    private boolean recordCallback(byte[] buffer){
		if(this.callback!=null){
			return this.callback.onRecordCallback(buffer);
		}
		return false;
    }

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
        // The native handle is released only when this object is garbage collected.
        nRelease(nativeId);
	}

    private native long nCreate();
    private native int nRelease(long nativeID);
    private native boolean nIsOpened(long nativeID);
    private native int nOpen(long nativeID,int sampleRate,int channels,boolean playback,boolean capture);
    private native int nClose(long nativeID);
    private native int nPlayerVolume(long nativeID,float level);
    private native int nCaptureVolume(long nativeID,float level);
}
