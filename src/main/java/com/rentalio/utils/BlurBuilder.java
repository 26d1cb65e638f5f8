package com.rentalio.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurred picture of an activity's window, for dialog backgrounds.
 */
public class BlurBuilder {
	private static final float SCALE = 0.25f;
	private static final int RADIUS = 4;

	/**
	 * Draws the window at a quarter of its size and box-blurs it across and down.
	 */
	public static Bitmap takeScreenShotAndBlur(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		int w = Math.max(1, Math.round(screen.getWidth() * SCALE));
		int h = Math.max(1, Math.round(screen.getHeight() * SCALE));
		Bitmap small = Bitmap.createScaledBitmap(screen, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		blur(pixels, w, h, 1, w);
		blur(pixels, h, w, w, 1);
		small.setPixels(pixels, 0, w, 0, 0, w, h);
		return small;
	}

	/**
	 * Averages each pixel with RADIUS neighbours on each side along lines of len pixels, step
	 * apart within a line and lineStep apart from line to line.
	 */
	private static void blur(int[] pixels, int len, int lines, int step, int lineStep) {
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++)
				line[i] = pixels[l * lineStep + i * step];
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++, n++) {
					a += line[k] >>> 24;
					r += (line[k] >> 16) & 0xff;
					g += (line[k] >> 8) & 0xff;
					b += line[k] & 0xff;
				}
				pixels[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
