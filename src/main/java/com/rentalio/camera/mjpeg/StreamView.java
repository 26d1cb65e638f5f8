/*
 * Plays an MJPEG stream from a network camera on this surface and turns drag gestures into
 * pan/tilt commands sent over HTTP. startPlayback sets mRun and calls DoTask, which passes a
 * handler to a shared HttpConnection. That handler draws frames on message 2 and re-enters DoTask
 * on message 3, so fetching repeats while mRun stays true. stopPlayback clears mRun, which stops
 * drawing and ends the loop at the next DoTask. Frames are placed into the surface size from
 * surfaceChanged according to the SizeType mode, and setServerInfo must come first because every
 * URL is built from it.
 */
package com.rentalio.camera.mjpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

@SuppressLint("HandlerLeak")
public class StreamView extends SurfaceView implements SurfaceHolder.Callback,
		View.OnTouchListener {

	/**
	 * Created on first use with that call's handler, then reused.
	 */
	HttpConnection bitmapCaptureConnection = null;
	HttpConnection sendCommandConnection = null;
	private boolean mRun = false;
	/**
	 * Last touch position; it is reset on every move, so each command reflects the step since the
	 * previous event.
	 */
	private float firstXPosition = 0;
	private float firstYPosition = 0;
	private String IpAddress = "";
	private int port = 0;

	private static final int TILT_UP = 0;
	private static final int TILT_DOWN = 2;
	private static final int PAN_LEFT = 4;
	private static final int PAN_LEFT_STOP = 5;
	private static final int PAN_RIGHT = 6;

	private SizeType displayMode;
	private int dispWidth;
	private int dispHeight;

	/**
	 * Colour value 0 is fully transparent; stopPlayback restores it.
	 */
	int mbackcolor = 0;

	public StreamView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touches are consumed but ignored while not playing.
		if (!mRun)
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			firstXPosition = event.getX();
			firstYPosition = event.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Any finger lift sends PAN_LEFT_STOP, whatever the last direction.
			sendCommand(PAN_LEFT_STOP);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Horizontal movement wins. From a down at (100,100), a move to (115,104) gives
			// dx=15>10 and sends PAN_RIGHT; a move to (103,88) gives dx=3 and dy=12 with y
			// smaller, so it sends TILT_UP.
			if (Math.abs(firstXPosition - event.getX()) > 10) {
				if (event.getX() > firstXPosition) {
					sendCommand(PAN_RIGHT);
				} else {
					sendCommand(PAN_LEFT);
				}
			} else if (Math.abs(firstYPosition - event.getY()) > 10) {
				if (event.getY() > firstYPosition) {
					sendCommand(TILT_DOWN);
				} else {
					sendCommand(TILT_UP);
				}
			}
			// The reference is reset even when no command was sent, so a drag that moves under 10
			// px per event sends nothing.
			firstXPosition = event.getX();
			firstYPosition = event.getY();
			break;
		}
		}

		return true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		dispWidth = width;
		dispHeight = height;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayback();
	}

	public void setDisplayMode(SizeType tmpSizeType) {
		displayMode = tmpSizeType;
	}

	public void startPlayback() {
		if (mRun) {
			return;
		}

		// Draws the surface above the window, and the translucent holder format lets the
		// half-transparent black background show.
		setZOrderOnTop(true);
		setBackgroundColor(Color.argb(100, 0, 0, 0));

		mRun = true;
		DoTask();
	}

	public void stopPlayback() {
		// Frames that arrive after this are not drawn, and DoTask returns at once.
		mRun = false;
		setBackgroundColor(mbackcolor);
	}

	public void setServerInfo(String ipAddress, int ipPort) {
		IpAddress = ipAddress;
		port = ipPort;
	}

	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);
		displayMode = SizeType.standart;
		// Before layout these are usually 0; the real sizes come from surfaceChanged.
		dispWidth = getWidth();
		dispHeight = getHeight();
		setOnTouchListener(this);
	}

	private void DrawBitmap(Bitmap bm) {
		Canvas canvas = null;
		Paint p = new Paint();
		SurfaceHolder holder = getHolder();

		try {
			// If the surface is not valid, the canvas can be null; the exception is caught and the
			// frame is skipped.
			canvas = holder.lockCanvas();
			synchronized (holder) {
				// A null source rectangle means the whole bitmap is scaled into the destination.
				canvas.drawBitmap(bm, null,
						destRect(bm.getWidth(), bm.getHeight()), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}

	private Rect destRect(int bmpw, int bmph) {
		if (displayMode == SizeType.standart) {
			// Native size, centred: a 640x480 frame on a 1080x720 surface gives the rect
			// (220,120,860,600). A larger frame gets negative offsets and is cropped.
			int tmpx = (dispWidth / 2) - (bmpw / 2);
			int tmpy = (dispHeight / 2) - (bmph / 2);
			return new Rect(tmpx, tmpy, bmpw + tmpx, bmph + tmpy);
		}

		if (displayMode == SizeType.best_fit) {
			// Fits the width first: 640x480 (ratio 1.333) on a 1080x1920 surface gives tmpw=1080
			// and tmph=810, so the rect is (0,555,1080,1365).
			float bmpf = (float) bmpw / (float) bmph;
			int tmpw = dispWidth;
			int tmph = (int) ((float) tmpw / bmpf);

			// If the height does not fit, fill the height instead and take the width from the
			// ratio.
			if (tmph > dispHeight) {
				tmph = dispHeight;
				tmpw = (int) ((float) tmph * bmpf);
			}

			int tmpx = (dispWidth / 2) - (tmpw / 2);
			int tmpy = (dispHeight / 2) - (tmph / 2);
			return new Rect(tmpx, tmpy, tmpw + tmpx, tmph + tmpy);
		}

		if (displayMode == SizeType.full_screen)
			return new Rect(0, 0, dispWidth, dispHeight);

		return null;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	private void DoTask() {
		if (!mRun)
			return;

		// Message 0 is logged, 2 carries a Bitmap to draw and 3 starts the next fetch. A new
		// handler is made on each call, but only the first reaches the connection.
		Handler capture = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// connection started
				case 0: {
					Log.d("Twitter Icon", "Starting Connection");
					break;
				}

				// a frame was received
				case 2: {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (mRun)
						DrawBitmap(bitmap);
					break;
				}

				// request the next frame
				case 3: {
					DoTask();
					break;
				}
				}
			}
		};

		String getUrl = "http://" + IpAddress + ":" + port + "/video.mjpg";
		if (bitmapCaptureConnection == null) {
			bitmapCaptureConnection = new HttpConnection(capture);
		}
		bitmapCaptureConnection.bitmap(getUrl);
	}

	private void sendCommand(int command) {
		// Ignores every message, so command responses are discarded.
		Handler capture = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {}
			}
		};

		// The numeric command is appended as the last query parameter.
		String getUrl = "http://" + IpAddress + ":" + port
				+ "/decoder_control.cgi?user=admin&pwd=&command=" + command;
		if (sendCommandConnection == null) {
			sendCommandConnection = new HttpConnection(capture);
		}
		sendCommandConnection.get(getUrl);
	}

	@Override
	protected void finalize() throws Throwable {
		// Clears mRun if the view is collected while still playing.
		stopPlayback();
		super.finalize();
	}

}
