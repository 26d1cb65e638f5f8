/*
 * Singleton native audio engine whose handle exists only between open and close. open creates it
 * at a fixed 16000 Hz with the given channel count and then applies the stored volumes. close
 * releases it and sets nativeId back to -1, which the volume setters check, so volumes set while
 * closed are only stored and take effect at the next open.
 */
package com.ixrono.wrapper;

/**
 * Android Audio Engine : Sound player and recorder
 */
public class MMSAudioEngine extends MMSNative {
	public interface OnAudioCallback {
		boolean onRecordCallback(byte[] buffer);
		boolean onPlayCallback(byte[] buffer);
	}

	static MMSAudioEngine instance = new MMSAudioEngine();


	public static MMSAudioEngine getInstance(){
		return  instance;
	}


	private OnAudioCallback callback;
	private float playerVolume = 100.0f;
	private float captureVolume = 100.0f;

	public void setOnAudioListener(OnAudioCallback callback){
		this.callback = callback;
	}

	public void open(int outputChannelCount){
		nativeId = native_create(16000,outputChannelCount,1,4,1);
		playerVolume(playerVolume);
		captureVolume(captureVolume);
	}

	public boolean playCallback(byte[] buffer){
		if(this.callback!=null){
			return this.callback.onPlayCallback(buffer);
		}
		// With no listener this reports true to the caller.
		return true;
	}

	public boolean recordCallback(byte[] buffer){
		if(this.callback!=null){
			return this.callback.onRecordCallback(buffer);
		}
		return true;
	}

	public void close() {
		native_release(nativeId);
		// -1 marks the engine as closed for the volume setters.
		nativeId=-1;
	}

	public void playerVolume(float volume){
		playerVolume = volume;
		if(nativeId!=-1){
			// The percentage is turned into a fraction, so 100 becomes 1.0.
			native_playerVolume(nativeId, volume / 100);
		}
	}

	public void captureVolume(float volume){
		captureVolume = volume;
        if(nativeId!=-1) {
            native_captureVolume(nativeId, volume / 100);
        }
    }

	private native long native_create(int sampleRate, int channelCount,
			int bitDepth, int audioFormat, int frames);

	private native void native_playerVolume(long nativeId, float vol);

	private native void native_captureVolume(long nativeId, float vol);

	private native void native_release(long nativeId);

}
