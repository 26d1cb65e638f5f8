/*
 * Serial stream paired with a GPIO output. Opening opens the GPIO first, then the port, and then
 * passes the GPIO's native handle to the port through NSetGPIO; if the port fails to open, the
 * GPIO is closed again. Closing closes the GPIO before the port.
 */
package com.prirotix.io;

import com.prirotix.gpio.IOGpioOutput;
import com.utils.log.IOLog;

import java.io.IOException;

public class IO485Stream extends IOSerialStream {

	IOGpioOutput gpio;

	public IO485Stream(IOGpioOutput gpio, String portName, int baudRate,
			Parity parity, int dataBits, StopBits stopBits, boolean strict) {
		super(portName, baudRate, parity, dataBits, stopBits, strict);
		this.gpio = gpio;
	}

	@Override
	protected boolean IOOpen() {
		boolean result = false;
		try {
			this.gpio.open();
			result = super.IOOpen();
			if (result)
				NSetGPIO(this.nativeId, gpio.nativeId);
			else
				this.gpio.close();
		} catch (IOException e) {
			// An IOException is logged only, so open reports false.
			IOLog.logE(e);
		}
		return result;
	}

	@Override
	protected boolean IOClose() {
		try {
			this.gpio.close();
		} catch (IOException e) {
			IOLog.logE(e);
		}
		return super.IOClose();
	}
}
