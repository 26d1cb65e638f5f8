/*
 * Each call starts its own thread, opens the URL with two-second connect and read timeouts, reads
 * the body and reports through the handler given at construction. bitmap parses the header of one
 * multipart part and decodes the JPEG that follows; get reads the body to its end as UTF-8 text.
 * Any failure, timeouts included, becomes a DID_ERROR message, and the connection is disconnected
 * in every case.
 */
package com.rentalio.camera.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.utils.log.IOLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Runs each request on a worker thread and reports to the handler: 0 started, 1 failed (obj the
 * exception), 2 done (obj the reply: a Bitmap for bitmap, the text for get), then for bitmap 3 to
 * ask for the next frame.
 */
public class HttpConnection {
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int NEXT_FRAME = 3;

	private final Handler handler;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Reads one JPEG frame of a multipart MJPEG stream and closes the connection.
	 */
	public void bitmap(final String url) {
		run(url, true);
	}

	public void get(final String url) {
		run(url, false);
	}

	private void run(final String url, final boolean frame) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(DID_START);
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(2000);
					con.setReadTimeout(2000);
					InputStream in = new BufferedInputStream(con.getInputStream());
					Object reply = frame ? readFrame(in) : readText(in);
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, reply));
					// NEXT_FRAME is sent only after a frame has been delivered, not after an error
					// or for text.
					if (frame)
						handler.sendEmptyMessage(NEXT_FRAME);
				} catch (Exception e) {
					IOLog.logE(e);
					handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}, "HttpConnection").start();
	}

	private static Bitmap readFrame(InputStream in) throws IOException {
		int length = -1;
		String line;
		// Header lines are read until a blank line that comes after a Content-Length; earlier
		// blank lines are skipped. For the lines --b, Content-Type: image/jpeg, Content-Length:
		// 5120 and an empty line, length is 5120; substring(15) drops the 15 characters of
		// content-length:.
		while ((line = readLine(in)) != null && !(line.isEmpty() && length >= 0)) {
			if (line.toLowerCase(Locale.US).startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		if (line == null)
			throw new IOException("No frame in the stream");
		byte[] jpeg = new byte[length];
		new DataInputStream(in).readFully(jpeg);
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
		if (bitmap == null)
			throw new IOException("Frame is not an image");
		return bitmap;
	}

	/**
	 * Reads byte by byte instead of through a buffered Reader, so no JPEG byte after the header
	 * leaves the stream before readFully; CR is dropped, LF ends the line and end of stream gives
	 * null.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return null;
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
			text.write(buffer, 0, n);
		return text.toString("UTF-8");
	}
}
