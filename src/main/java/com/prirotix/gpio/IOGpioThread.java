/*
 * Keeps a registry of opened GPIO lines and, while open, runs a background thread that calls every
 * registered IOGpioState handler on each pass. Between passes it sleeps requestTimeOut
 * milliseconds, or waits in one-second steps while paused. Registering opens the line and stores
 * it by name along with a short value history; unregistering removes it and closes it. A single
 * lock guards the maps, the handler list and each handler pass. Closing lets the loop end, joins
 * the thread, then closes every registered line.
 */
package com.prirotix.gpio;

import com.prirotix.io.IONative;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IOGpioThread extends IONative {

	HashMap<IOGpio, GPIOValueList> gpioList = new HashMap<>();
	HashMap<String, IOGpio> gpioMap = new HashMap<>();
	ReentrantLock lock = new ReentrantLock();
	GPIOThread thread = null;
	static final String THREAD_NAME = "IOGpioThread";
	List<IOGpioState> gpioStateList = new ArrayList<IOGpioThread.IOGpioState>();
	int requestTimeOut = 200;
	boolean paused = false;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public IOGpioThread(int timeout) {
		requestTimeOut = timeout;
	}

	/**
	 * A line whose open fails or throws is not stored, and the exception is swallowed. If two
	 * lines share a name, gpioMap keeps only the later one.
	 */
	public void register(final IOGpio gpio) {

		try {
			lock.lock();
			if (gpio.open()) {
				gpioMap.put(gpio.getGpioName(), gpio);
				gpioList.put(gpio, new GPIOValueList());
			}
		} catch (Exception e) {

		} finally {
			lock.unlock();
		}
	}

	public IOGpio getGpio(String signalName) {
		return gpioMap.get(signalName);
	}

	public void addGpioStateHandler(IOGpioState gpioStateHandler) {
		lock.lock();
		try {
			this.gpioStateList.add(gpioStateHandler);
		} finally {
			lock.unlock();
		}
	}

	public void removeGpioStateHandler(IOGpioState gpioStateHandler) {
		lock.lock();
		try {
			this.gpioStateList.remove(gpioStateHandler);
		} finally {
			lock.unlock();
		}
	}

	public void unRegister(final IOGpio gpio) {

		try {
			lock.lock();
			if (gpioList.containsKey(gpio)) {
				gpioMap.remove(gpio.getGpioName());
				gpioList.remove(gpio);
				gpio.close();
			}
		} catch (Exception e) {

		} finally {
			lock.unlock();
		}
	}

	@Override
	protected boolean IOClose() throws IOException {
		// The loop checks isOpened, so it exits after its current sleep; join waits for that.
		opened = false;
		try {
			thread.join();
		} catch (InterruptedException e1) {
		}
		try {
			lock.lock();
			for (IOGpio gpio : gpioList.keySet()) {
				try {
					gpio.close();
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		} finally {
			lock.unlock();
		}
		// Always true here, since opened was cleared above.
		return !opened;
	}

	@Override
	protected boolean IOOpen() throws IOException {
		opened = true;
		thread = new GPIOThread();
		thread.start();
		return opened;
	}

	/**
	 * Per-line history. get reports true unless at least two entries exist and all agree, in which
	 * case it reports the agreed value: [false,false,false] gives false, while [false,true] gives
	 * true.
	 */
	class GPIOValueList extends ArrayList<Boolean> {

		// Keeps at most the three newest values, newest first
		@Override
		public boolean add(Boolean e) {
			if (super.size() > 2) {
				super.remove(super.size() - 1);
			}
			super.add(0, e);
			return true;
		}

		public boolean get() {
			if (this.size() < 2) {
				return true;
			}
			final boolean val = this.get(0);
			for (int index = 0; index < this.size(); index++) {
				if (val != this.get(index)) {
					return true;
				}
			}
			return val;
		}
	}

	class GPIOThread extends Thread {

		@Override
		public void run() {
			Thread.currentThread().setName(THREAD_NAME);
			while (isOpened()) {
				try {
					try {
						lock.lock();
						for (IOGpioState gpioState : gpioStateList) {
							// Handlers receive a null input and false on each pass; any exception
							// from a handler ends the thread.
							gpioState.onGpioState(null, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				} finally {
					lock.unlock();
				}
				try {
					while (paused && isOpened()) {
						Thread.sleep(1000);
					}
					Thread.sleep(requestTimeOut);
				} catch (InterruptedException e) {
				}
			}
		}

	}

	public interface IOGpioState {
		void onGpioState(IOGpioInput input, boolean value) throws Exception;

		void onGpioStateChange(IOGpioInput input, boolean value) throws Exception;
	}

}
