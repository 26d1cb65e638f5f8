/*
 * Reads a GPIO input line, either directly or through a debounce filter. The plain get returns the
 * raw level, inverted when nonc is set. The timed get takes 16 quick samples per call and keeps
 * only unanimous bursts. Once the timeout window has passed, it either starts collecting (if the
 * level differs from the stable value) or, if already collecting, replaces the stable value with
 * the majority of the collected bursts. open resets the filter so the first timed call seeds it
 * from hardware.
 */
package com.prirotix.gpio;

import com.rentalio.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IOGpioInput extends IOGpio {
	int MAX_COUNT = 600;
	int count = MAX_COUNT;
	ReentrantLock lock = new ReentrantLock();
	long timeOut = 0;
	/**
	 * Null means unseeded; open sets it to null.
	 */
	Boolean lastValue = false;
	List<Boolean> samples = new ArrayList<Boolean>();
	boolean isCollect = false;

	public void setSampleCount(int maxCount) {
		MAX_COUNT = maxCount;
	}

	public int getSampleCount() {
		return MAX_COUNT;
	}

	public IOGpioInput(String gpioName) {
		super(0, gpioName);
		count = MAX_COUNT;
	}

	public IOGpioInput(String id, String gpioName) {
		super(0, gpioName);
		this.id = id;
		count = MAX_COUNT;
	}

	public final boolean get() throws IOException {
		try {
			lock.lock();
			if (!this.isOpened())
				throw new IOException("Not Opened");
			boolean val = nativeGet(this.nativeId);
			if (getNonc()) {
				return !val;
			} else {
				return val;
			}
		} finally {
			lock.unlock();
		}
	}

	public final boolean get(final boolean nonc, int timeout) throws IOException {
		try {
			lock.lock();
			if (lastValue == null) {
				lastValue = nativeGet(this.nativeId);
				timeOut = DateUtils.getTickCount();
			}
			long val = 0;
			for (int index = 0; index < 16; index++) {
				val |= (nativeGet(this.nativeId) ? 1L : 0) << index;
				Thread.sleep(0, 10000);
			}
			boolean value = false;
			// Only an all-ones burst (65535, all 16 bits set) or an all-zero burst is stored as a
			// sample. For a mixed burst, value stays false, and the change check below still uses
			// it.
			if (val == 65535) {
				value = true;
				samples.add(value);
			} else if (val == 0) {
				value = false;
				samples.add(value);
			}

			if (timeOut + timeout < DateUtils.getTickCount()) {
				if (!this.isCollect) {
					if (lastValue != value) {
						isCollect = true;
						samples.clear();
						timeOut = DateUtils.getTickCount();
					} else {
						samples.clear();
					}
				} else {
					int countFalse = 0;
					int countTrue = 0;
					for (int index = 0; index < samples.size(); index++) {
						if (samples.get(index)) {
							countTrue++;
						} else {
							countFalse++;
						}
					}
					// A tie, for example 3 true and 3 false samples, keeps the previous stable
					// value.
					if (countTrue > countFalse) {
						lastValue = true;
					} else if (countTrue < countFalse) {
						lastValue = false;
					}
					samples.clear();
					isCollect = false;
				}
			}

		} catch (Exception ex) {
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			if (ex instanceof IOException)
				throw (IOException) ex;
			throw new IOException(ex);
		} finally {
			lock.unlock();
		}
		// Inversion is applied after the lock is released, to the debounced value only.
		if (nonc) {
			return !lastValue;
		} else {
			return lastValue;
		}

	}

	@Override
	public boolean close() throws IOException {
		count = MAX_COUNT;
		return super.close();
	}

	@Override
	public boolean open() throws IOException {
		count = MAX_COUNT;
		lastValue = null;
		samples.clear();
		isCollect = false;
		return super.open();
	}

}
