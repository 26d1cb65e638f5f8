/*
 * Abstract base for KNX devices; its constructor fixes the device type to IODeviceType.KNX.
 */
package com.oblaria.knx;

import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;

public abstract class IOKnx extends IODevice {

	public IOKnx() {
		super(IODeviceType.KNX);
	}

}
