/*
 * Drives a GPIO output line under a lock and silently ignores writes while the line is closed. The
 * level is inverted either by an explicit nonc argument or by the inherited nonc flag. get reads
 * the line back and throws if it is closed.
 */
package com.prirotix.gpio;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class IOGpioOutput extends IOGpio {

	ReentrantLock lock = new ReentrantLock();

	public IOGpioOutput(String gpioName) {
		super(1, gpioName);
	}

	public IOGpioOutput(String id, String gpioName) {
		super(1, gpioName);
		this.id = id;
	}

	public final void put(boolean val, boolean nonc) throws IOException {
		try {
			lock.lock();
			if (!this.isOpened()) {
				return;
			}
			if (nonc) {
				val = (!val ? true : false);
			}
			nativePut(this.nativeId, val);
		} finally {
			lock.unlock();
		}
	}

	public final void put(boolean val) throws IOException {
		try {
			lock.lock();
			if (!this.isOpened()) {
				return;
			}
			if (getNonc()) {
				val = (!val ? true : false);
			}
			nativePut(this.nativeId, val);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Unlike put, this reads without taking the lock.
	 */
	public final boolean get(final boolean nonc) throws IOException {
		if (!this.isOpened()) {
			throw new IOException("Not Opened");
		}
		boolean val = nativeGet(this.nativeId);
		if (nonc) {
			return !val;
		} else {
			return val;
		}
	}

}
