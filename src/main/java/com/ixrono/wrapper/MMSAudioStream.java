package com.ixrono.wrapper;

/**
 * Audio Streamer : audio encoder and decoder stream
 */
public class MMSAudioStream extends MMSNative{

	boolean opened = false;

	public MMSAudioStream(MMSAudioCodec codec, int channels, int sampleRate,
						  int bitsPerSample, int remotePort, int localPort,
						  String remoteAddress) {
		// The local port is the one passed in, the RTCP port is fixed at 7090, the stream is unicast,
		// and both directions use the same codec, rate, channels and bits.
		nativeId = nCreate(codec.intValue(),sampleRate,channels,bitsPerSample,localPort,codec.intValue(),sampleRate,channels,bitsPerSample,remoteAddress,remotePort,7090, false);
	}

	public boolean open() throws MMSDeviceIsBusyException {
		if(opened){
			throw new MMSDeviceIsBusyException();
		}
		// opened becomes true only when the native open returns 1.
		opened = nOpen(nativeId)==1;
		return opened;
	}

	public boolean close(){
		if(!opened){
			return false;
		}
		// Returns whether the stream is still open. A failed native close leaves opened true.
		opened = nClose(nativeId)!=1;
		return opened;
	}

	public boolean decode(byte[] buffer){
		if(!opened){
			return false;
		}
		// False when the stream is not open or native decode produced nothing.
		return nDecode(nativeId,buffer)>0;
	}

	public boolean encode(byte[] buffer){
		if(!opened){
			return false;
		}
		return nEncode(nativeId,buffer)>0;
	}

	@Override
	protected void finalize() throws Throwable {
		// The native stream is released before the superclass finalizer runs.
		nRelease(nativeId);
		super.finalize();
	}

	private native long nCreate(int srcCodec, int srcSampleRate, int srcChannals,int srcBitsPerSample,
			int port, int destCodec, int destSampleRate, int destChannals,int destBitsPerSample,
			String remoteHost, int remotePort, int rtcp_url_port, boolean is_multicast);

	private native int nEncode(long id, byte[] buff);

	private native int nDecode(long id, byte[] buff);

	private native void nRelease(long id);
	private native int nOpen(long nativeId);
	private native int nClose(long nativeId);

}
