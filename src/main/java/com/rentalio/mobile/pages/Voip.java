/*
 * Shows an incoming-call overlay above the lock screen and runs the call's two-way audio. show
 * starts the call activity, takes a wake lock, adds a full-screen system-alert window and loops
 * the ringtone. Accept sends an accept message and starts an AudioStream thread, which moves 8 kHz
 * mono PCM between microphone, speaker and an MMSSipStream. closeCallPage stops audio through
 * stopVoip, can send a reject, and removes the window half a second later on the UI thread. One
 * shared instance holds the window, player, stream and pending message, so isShown gates repeat
 * shows and stopVoip resets it.
 */
package com.rentalio.mobile.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.ProxyService;
import com.rentalio.mobile.VoipActivity;
import com.rentalio.mobile.tools.Proxy.SIPMessage;
import com.rentalio.proxyRouter.Utils.ParameterRunnable;
import com.rentalio.utils.DateUtils;
import com.ixrono.wrapper.MMSAudioCodec;
import com.ixrono.wrapper.MMSDeviceIsBusyException;
import com.ixrono.wrapper.MMSPixelFormat;
import com.ixrono.wrapper.MMSSipStream;
import com.ixrono.wrapper.MMSVideoCodec;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class Voip implements OnClickListener {

	WindowManager wm;
	View dialogView;
	WakeLock wakeLock;
	LayoutParams layoutParams;
	Button btnOpenDoor;
	int defaultOriontation;
	TextView txtTimeInfo;
	TextView txtConcatInfo;
	ImageButton btnReject;
	ImageButton btnAccept;
	ImageView imgCallInfo;
	/**
	 * Shared instance handed out by getInstance, created on first use without any locking.
	 */
	static Voip instance;
	AudioStream audioStream = null;
	MediaPlayer mMediaPlayer = null;
	SIPMessage acceptMessage = null;

	public static Voip getInstance() {
		if (instance == null)
			instance = new Voip();
		return instance;
	}

	/**
	 * Set by show and cleared by stopVoip; while it is true, show returns at once, and while it is
	 * false, closeCallPage does nothing.
	 */
	boolean isShown = false;

	public void show(SIPMessage message) {
		if (isShown)
			return;

		Intent intent = new Intent(MaestroApp.getInstance(), VoipActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MaestroApp.getInstance().startActivity(intent);
		isShown = true;
		acceptMessage = message;

		PowerManager pm = (PowerManager) MaestroApp.getInstance().getSystemService(Context.POWER_SERVICE);
		// Turns the screen on and keeps it bright; it is released only in closeCallPage's delayed
		// step, so every show needs a matching close.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MAESTRO_VOIP");
		wakeLock.acquire();
		// create view
		dialogView = View.inflate(MaestroApp.getInstance(), R.layout.ly_voip_dialog, null);
		dialogView.setBackgroundResource(R.drawable.ic_background);

		wm = (WindowManager) MaestroApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		// Saved so closeCallPage can put it back on the window params before removing the view,
		// since the overlay itself is forced to portrait below.
		defaultOriontation = wm.getDefaultDisplay().getOrientation();
		// A system-alert window drawn over other apps, with flags that wake the screen, keep it on
		// and show it over the keyguard.
		layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.RGBA_8888);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.alpha = 1.0f;
		layoutParams.packageName = MaestroApp.getInstance().getPackageName();
		layoutParams.buttonBrightness = 1f;
		layoutParams.windowAnimations = android.R.style.Animation_Dialog;
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		wm.addView(dialogView, layoutParams);
		// Start playing on the default ringtone.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A player left from an earlier show is released before being replaced, so repeated
			// shows keep only one player.
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(MaestroApp.getInstance(), notification);

			final AudioManager audioManager = (AudioManager) MaestroApp.getInstance().getSystemService(Context.AUDIO_SERVICE);

			// This checks if the Ringer Volume level is set to Silent, or Vibrate.

			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				// At zero ring volume the player is created but never prepared or started; later
				// start and stop calls on it then throw and are swallowed by their catch blocks.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {

		}

		btnOpenDoor = (Button) dialogView.findViewById(com.ixrono.test.R.id.btnOpenDoor);
		txtTimeInfo = (TextView) dialogView.findViewById(R.id.txtTimeInfo);
		txtConcatInfo = (TextView) dialogView.findViewById(R.id.txtContactInfo);
		btnReject = (ImageButton) dialogView.findViewById(R.id.btnReject);
		btnAccept = (ImageButton) dialogView.findViewById(R.id.btnAccept);
		imgCallInfo = (ImageView) dialogView.findViewById(R.id.imgCallInfo);
		btnReject.setVisibility(View.VISIBLE);
		btnAccept.setVisibility(View.VISIBLE);
		btnReject.setOnClickListener(this);
		btnAccept.setOnClickListener(this);
		btnOpenDoor.setOnClickListener(this);
		imgCallInfo.setImageBitmap(null);
		txtTimeInfo.setText("00:00");
		// Two lines: the contact's apartment and room name, then the contact's name.
		txtConcatInfo.setText(message.getContact().toAparmentAndRoomName() + "\n" + message.getContact().getName());

	}

	public void openCallPage(SIPMessage message) {
		try {
			// Restarts a player left from an earlier show; on the very first call the player is
			// null and the exception is ignored. If the overlay is already up, show returns at
			// once, so only the ringtone restarts.
			mMediaPlayer.start();
		} catch (Exception e) {

		}

		show(message);
	}

	/**
	 * Does nothing unless the overlay is shown. Audio is stopped first. The window is removed, and
	 * the call's screen finished, half a second later so the reject image stays visible briefly.
	 */
	public void closeCallPage(boolean sendReject) {
		if (!isShown)
			return;

		btnReject.setVisibility(View.GONE);
		btnAccept.setVisibility(View.GONE);
		imgCallInfo.setImageResource(R.drawable.ic_callpage_reject);
		stopVoip(sendReject);
		// Captured in locals so the delayed teardown acts on this call's window and lock even if a
		// new show replaces the fields within the half second, which is possible because stopVoip
		// has already cleared isShown.
		final WakeLock closingLock = wakeLock;
		final View closingView = dialogView;
		final LayoutParams closingParams = layoutParams;
		final int closingOrientation = defaultOriontation;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

				}
				// Posting through a view runs the teardown on the UI thread, where the
				// WindowManager view calls are made.
				btnAccept.post(new Runnable() {

					@Override
					public void run() {
						closingLock.release();
						closingView.setVisibility(View.GONE);
						// The saved orientation is applied to the window before it is removed.
						closingParams.screenOrientation = closingOrientation;
						wm.updateViewLayout(closingView, closingParams);
						wm.removeView(closingView);
						if (VoipActivity.getInstance() != null)
							VoipActivity.getInstance().finish();
					}
				});
			}
		}).start();

	}

	public void acceptedCallPage() {
		btnAccept.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		// acceptMessage holds the incoming message until Accept replaces it, and is cleared again
		// by stopVoip. Open-door and reject both pass whatever it holds.
		if (v.getId() == R.id.btnAccept) {
			imgCallInfo.setImageResource(R.drawable.ic_callpage_accept);
			btnAccept.setVisibility(View.GONE);
			// A fresh message with command "accept" replaces the incoming one; startVoip returns
			// early if a stream already exists.
			acceptMessage = new SIPMessage();
			acceptMessage.setCommand("accept");
			ProxyService.getInstance().getSipClient().sendAccept(acceptMessage);
			startVoip();

		} else if (v.getId() == R.id.btnReject)
			closeCallPage(true);
		else if (v.getId() == com.ixrono.test.R.id.btnOpenDoor)
			ProxyService.getInstance().getSipClient().sendOpenDoor(acceptMessage);
	}

	private void stopVoip(boolean sendReject) {
		try {
			// Stopping can throw when the ringtone was never started; the error is ignored.
			mMediaPlayer.stop();
		} catch (Exception e) {

		}
		if (sendReject)
			ProxyService.getInstance().getSipClient().sendReject(acceptMessage);

		if (audioStream != null)
			audioStream.close();
		isShown = false;
		acceptMessage = null;
	}

	private void startVoip() {
		// Only one stream runs at a time; the field is cleared by the stream thread itself when
		// run finishes.
		if (audioStream != null)
			return;

		try {
			mMediaPlayer.stop();
		} catch (Exception e) {

		}
		audioStream = new AudioStream();
		audioStream.start();
	}

	/**
	 * Owns the recorder, playback track and SIP stream for one call; they are built on the calling
	 * thread, released at the end of run, and the thread is stopped through close.
	 */
	class AudioStream extends Thread {
		boolean isSpeaker = false;
		AudioManager am = null;
		AudioRecord record = null;
		AudioTrack track = null;

		/**
		 * Polled by the send loop and the receive thread; volatile so a write from close or from
		 * run's catch block is seen by both.
		 */
		volatile boolean isStarted = true;

		public AudioStream() {
			am = (AudioManager) MaestroApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			am.setMode(AudioManager.MODE_NORMAL);

			// Both directions use 8000 Hz, mono, 16-bit PCM, each buffer at the platform's minimum
			// size.
			int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			int trackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);

		}

		/**
		 * Switches output between speakerphone and earpiece and records the choice in isSpeaker.
		 */
		public void modeChange(boolean enableSpeaker) {
			if (enableSpeaker) {
				am.setSpeakerphoneOn(true);
				isSpeaker = true;
			} else {
				am.setSpeakerphoneOn(false);
				isSpeaker = false;
			}
		}

		/**
		 * Only waits when the thread is still flagged as running; if run already failed and
		 * cleared the flag, close returns at once.
		 */
		public void close() {
			if (isStarted) {
				isStarted = false;
				try {
					this.join();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			MMSSipStream sipStream = new MMSSipStream(MMSAudioCodec.PCM_MULAW, 8000, 1, 7078, 7079, MMSVideoCodec.H264, MMSPixelFormat.YUV420P, -1, -1, "127.0.0.1");

			record.startRecording();
			track.play();
			// 640 bytes is 320 16-bit samples, 40 ms at 8000 Hz; each full frame goes to the SIP
			// stream in one write.
			final int FRAME_SIZE = 640;
			byte[] readPacket = new byte[FRAME_SIZE];
			byte[] writePacket = new byte[FRAME_SIZE];
			boolean isFull = false;
			record.startRecording();
			track.play();
			try {
				// A busy device is only logged; the loops start either way.
				sipStream.open();
			} catch (MMSDeviceIsBusyException e2) {
				e2.printStackTrace();
			}
			long lastSecondTick = 0;
			// A one-element array lets the receive thread update it; starting at the current time
			// gives the far side 3 seconds to send audio.
			final long[] lastGetPacket = { System.currentTimeMillis() };
			// Receive loop: plays each decoded packet on the track and sleeps 20 ms when none is
			// ready.
			final Thread sThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						while (isStarted) {
							int size = sipStream.readAudioTrack(writePacket);

							if (size > 0) {
								lastGetPacket[0] = System.currentTimeMillis();
								AudioStream.this.track.write(writePacket, 0, size);
							} else
								Thread.sleep(20);

							// no audio received for 3 seconds: hang up
							if (lastGetPacket[0] + 3000 < System.currentTimeMillis()) {
								// closeCallPage touches views, so it is posted to the UI thread;
								// this thread then waits until close clears isStarted before
								// returning.
								Voip.this.txtTimeInfo.post(new Runnable() {

									@Override
									public void run() {
										closeCallPage(true);

									}
								});
								while (isStarted) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {

										e.printStackTrace();
									}
								}
								return;
							}
						}
					} catch (Exception e) {

					}

				}
			});
			sThread.start();

			try {
				int counter = 0;
				int secondTick = 0;
				while (isStarted) {
					// lastSecondTick starts at 0, so the first pass fires at once and shows 00:01.
					// The count is turned into a time by the calendar; for example, 75 ticks give
					// 01:15 in the mm:ss format.
					if (lastSecondTick + 1000 < System.currentTimeMillis()) {
						secondTick++;
						Voip.this.txtTimeInfo.post(new ParameterRunnable<Integer>(secondTick) {

							@Override
							public void run() {
								Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								cal.clear();
								cal.set(0, 0, 0, 0, 0, getArg());
								Voip.this.txtTimeInfo.setText(DateUtils.formatUTC("mm:ss", cal.getTime()));

							}
						});
						lastSecondTick = System.currentTimeMillis();
					}

					// Reads into the rest of the frame from offset counter so that short reads add
					// up; for example, reads of 400 and then 240 bytes fill the 640-byte frame,
					// which is sent before counter goes back to 0.
					int bytes = record.read(readPacket, counter, readPacket.length - counter);

					if (bytes > 0) {
						counter += bytes;
						if (counter == FRAME_SIZE) {
							isFull = true;
						}
						if (isFull) {
							sipStream.writeAudioFrame(readPacket);
							isFull = false;
							counter = 0;
						}
					}
				}

			} catch (Exception e) {
				// Clearing the flag also ends the receive loop, so any error stops both
				// directions.
				isStarted = false;
			}
			try {
				// The receive thread writes to the track, so it must finish before the track is
				// stopped and released.
				sThread.join();
			} catch (Exception e) {

			}

			track.stop();
			record.stop();
			record.release();
			track.release();
			sipStream.close();
			sipStream.release();
			// Clearing the outer field lets a later startVoip create a new stream.
			audioStream = null;
			am.setMode(AudioManager.MODE_NORMAL);

		}

	}
}
