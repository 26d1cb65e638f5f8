/*
 * KNX device tied to the generic device lifecycle, where every I/O hook gives a fixed result: open
 * and close return false, read and write return 0, and initialize does nothing.
 */
package com.oblaria.knx;

import com.oblaria.IOBusType;
import com.valnenor.gateway.IOValue;

public class IOKnxTcp extends IOKnx {

	@Override
	protected boolean IOOpen() {
		return false;
	}

	@Override
	protected boolean IOClose() {
		return false;
	}

	@Override
	protected int IORead(IOValue value) {
		return 0;
	}

	@Override
	protected int IOWrite(IOValue value) {
		return 0;
	}

	@Override
	public void initialize(IOValue value, IOBusType type) {
		
	}

}
