/*
 * Three display modes for the stream, each carrying an integer index.
 */
package com.rentalio.camera.mjpeg;

public enum SizeType {
	full_screen(8), best_fit(4), standart(1);
	private final int index;

	private SizeType(final int index) {
		this.index = index;
	}

	public int index() {
		return index;
	}
}
