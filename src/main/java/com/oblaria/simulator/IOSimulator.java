/*
 * An IODevice with no real bus behind it: open, close and read always succeed, write only calls
 * commit on the given value and reports 1, and initialize ignores its arguments.
 */
package com.oblaria.simulator;

import com.oblaria.IOBusType;
import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.valnenor.gateway.IOValue;

import java.io.IOException;

public class IOSimulator extends IODevice {

	public IOSimulator(IODeviceType type) {
		super(type);

	}

	@Override
	public void initialize(IOValue param, IOBusType type) {

	}

	@Override
	protected int IOWrite(IOValue value) {
		value.commit();
		return 1;
	}

	@Override
	protected boolean IOClose() throws IOException {
		return true;
	}

	@Override
	protected boolean IOOpen() throws IOException {
		return true;
	}

	@Override
	protected int IORead(IOValue value) {
		// Reports one value read while leaving the value untouched.
		return 1;
	}

}
