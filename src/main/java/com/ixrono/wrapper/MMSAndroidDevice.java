/*
 * Runs two-way audio through Android's AudioRecord and AudioTrack on worker threads and exchanges
 * the audio with an MMSOpenSLES.OnAudioCallback. open creates and starts one AudioStream thread.
 * That thread records 640-byte chunks, amplifies each one and passes it to recordCallback, while a
 * second thread that it starts asks playCallback to fill 640-byte buffers and writes them to the
 * track. Both loops stop when the shared volatile isStarted flag is cleared by close or by a
 * recording error. The recording thread then joins the player and releases both devices.
 */
package com.ixrono.wrapper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class MMSAndroidDevice extends MMSNative {
	public static MMSAndroidDevice getInstance() {
		return instance;
	}

	static MMSAndroidDevice instance = new MMSAndroidDevice();

	MMSAndroidDevice() {
	}

	public void setOnAudioListener(MMSOpenSLES.OnAudioCallback callback) {
		this.callback = callback;
	}

	/**
	 * Open audio device
	 */
	public synchronized boolean open(Context context, int audioSrcSampleRate,
			int outputChannelCount) throws MMSDeviceIsBusyException {
		// A second open while a stream exists returns false instead of throwing.
		if (null == audioStream) {
			this.audioStream = new AudioStream(context, audioSrcSampleRate,
					outputChannelCount);
			this.audioStream.start();
			try {
				// isStarted is set when the stream is created, so close() always stops and joins
				// the thread; this pause lets the thread start first.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Close audio device
	 */
	public synchronized boolean close() throws MMSDeviceIsBusyException {
		if (null != audioStream) {
			// Blocks until the recording thread, and through it the player thread, has finished
			// and released the devices.
			audioStream.close();
			audioStream = null;
			return true;
		}
		return false;
	}

	public Float getPlayerVolume() {
		return playerVolume;
	}

	public Float getCaptureVolume() {
		return captureVolume;
	}

	public void setPlayerVolume(float volume) {
		playerVolume = volume;
		float vol = playerVolume / 100;
		if (Float.compare(vol, 0f) < 0) {
		} else if (Float.compare(vol, 0f) == 0) {
		} else {
		}
	}

	public void setCaptureVolume(float volume) {
		captureVolume = volume;
	}

	class AudioStream extends Thread {
		/**
		 * Volatile because close and the recording error path write it while both worker loops
		 * read it.
		 */
		volatile boolean isStarted = true;
		boolean isSpeaker = false;
		AudioManager am = null;
		AudioRecord record = null;
		AudioTrack track = null;
		int audioSrcSampleRate = 0;
		int audioSrcChannel = 0;

		public AudioStream(Context context, int sampleRate, int srcChannel) {
			super();
			this.audioSrcSampleRate = sampleRate;
			this.audioSrcChannel = srcChannel;

			am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			int recordBuffSize = 0;
			// The record buffer is the platform minimum for this rate: mono when one channel is
			// asked for, stereo otherwise, 16-bit PCM.
			recordBuffSize = AudioRecord.getMinBufferSize(sampleRate,
					audioSrcChannel == 1 ? AudioFormat.CHANNEL_IN_MONO
							: AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
					audioSrcChannel == 1 ? AudioFormat.CHANNEL_IN_MONO
							: AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, recordBuffSize);

			
			int bufferSize = 0;

			// Playback is always mono 16-bit on the voice-call stream, whatever channel count was
			// passed in.
			bufferSize = AudioTrack.getMinBufferSize(this.audioSrcSampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					this.audioSrcSampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);

		}

		public void modeChange(boolean isSpeaker) {
			if (isSpeaker) {
				am.setSpeakerphoneOn(false);
				this.isSpeaker = false;
			} else {
				am.setSpeakerphoneOn(true);
				this.isSpeaker = true;
			}
		}

		public synchronized void close() {
			// Only the first close clears the flag and waits; later calls return at once.
			if (isStarted) {
				isStarted = false;
			} else {
				return;
			}
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			// isStarted is true from construction; close() may already have cleared it.

			final byte[] writeBuffer = new byte[640];
			// 640 bytes of 16-bit PCM is 320 samples, for example 20 ms at 16000 Hz mono.
			byte[] audio_buff = new byte[640];

			record.startRecording();

			track.play();
			Thread playing = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (isStarted) {
							// When the callback fills the buffer it is written in full; otherwise
							// the thread sleeps 10 ms before asking again, so an idle callback
							// does not spin.
							if (playCallback(writeBuffer) == true) {
								track.write(writeBuffer, 0, writeBuffer.length);
							} else {
								Thread.sleep(10);
							}
						}

					} catch (Exception e) {
						Log.e("AUDIO_DEVICE", "player error", e);
					} finally {
						Log.d("AUDIO_DEVICE", "player closed");
					}
				}
			});
			playing.start();

			try {
				int offset = 0;
				// read may return fewer bytes than requested, so offset collects partial reads
				// until 640 bytes are in hand, for example 400 then 240.
				while (isStarted) {
					int size = record.read(audio_buff, offset,
							audio_buff.length - offset);
					if (size > 0) {
						offset += size;
						if (offset == audio_buff.length) {
							// Volume amplification
							offset = 0;
							// The result filtered with factor 3.0 replaces audio_buff, and later
							// reads fill that array.
							audio_buff = MMSVolumeFilter.volume(audio_buff, 3.0);
							recordCallback(audio_buff);
						}
						Thread.sleep(10);
					}
				}

			} catch (Exception e) {
				Log.e("AUDIO_DEVICE", "recorder error", e);
				// Clearing the flag here also stops the player loop.
				isStarted = false;
			}
			try {
				// The player thread is joined before the track is stopped and released, so it
				// makes no further writes to the track.
				playing.join();
			} catch (Exception e2) {
			}
			Log.d("AUDIO_DEVICE", "recorder closed");
			track.stop();
			record.stop();
			record.release();
			track.release();

		}
	}

	MMSOpenSLES.OnAudioCallback callback = null;
	float playerVolume = 100.0f;
	float captureVolume = 100.0f;
	AudioStream audioStream = null;

	/**
	 * With no listener this returns false, so the player sleeps and a recorded chunk is dropped.
	 */
	private boolean playCallback(byte[] buffer) {
		if (this.callback != null) {
			return this.callback.onPlayCallback(buffer);
		}
		return false;
	}

	private boolean recordCallback(byte[] buffer) {
		if (this.callback != null) {
			return this.callback.onRecordCallback(buffer);
		}
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void setSpeaker(MMSSpeaker speaker) {

	}

	public enum MMSSpeaker {
		Center, Left, Right
	}
}
