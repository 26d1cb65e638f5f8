package com.ixrono.wrapper;

public class MMSAudioEnc extends MMSNative {

	/**
	 * Create audio encoder
	 * 
	 * @param codec
	 *            : audio codec type
	 * @param sampleRate
	 *            : audio sample rate
	 * @param channels
	 *            : 1 for mono, 2 for stereo
	 * @param bitsPerSample
	 *            : audio sample format
	 */
	public MMSAudioEnc(MMSAudioCodec codec, int sampleRate, int channels,
			MMSAudioFormat bitsPerSample) {
		// The codec goes by native id, but the sample format goes by ordinal. Reordering
		// MMSAudioFormat changes what native code receives.
		nativeId = nCreate(codec.intValue(), sampleRate, channels,
				bitsPerSample.ordinal());
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The native encoder is freed only at finalization.
		nRelease(nativeId);
	}

	private native long nCreate(int codec, int sampleRate, int channels,
			int bitsPerSample);

	private native byte[] nEncode(long id, byte[] buff);

	private native void nRelease(long id);

}
