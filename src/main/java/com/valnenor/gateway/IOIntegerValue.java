/*
 * Holds an integer that passes unchanged through every ModBus-side and KNX-side conversion.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOIntegerValue extends IOValue<Integer, Integer, Integer> {
	public IOIntegerValue() {
		super();
		// Starts at 0 and writable; the module constructor leaves value and command type to the
		// superclass.
		forceValue(0);
		commandType = IOCommandType.READWRITE;
	}

	public IOIntegerValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}
	
	@Override
	protected Integer getModBusToValue() {
		return getValue();
	}
	
	@Override
	protected Integer getOldModBusToValue() {
		// Returns oldValue as stored, including null.
		return oldValue;
	}	

	@Override
	protected Integer getKnxToValue() {
		return getValue();
	}

	@Override
	protected Integer getValueToKnx(Integer t) {
		return t;
	}

	@Override
	protected Integer getValueToModBus(Integer t) {
		return t;
	}

}
