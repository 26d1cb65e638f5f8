/*
 * Wraps a boolean that passes unchanged through both the ModBus-side and KNX-side conversions,
 * with null read as false on the ModBus side.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOBooleanValue extends IOValue<Boolean, Boolean, Boolean> {
	public IOBooleanValue() {
		super();
		// Starts false and writable; the module constructor instead leaves value and command type
		// to the superclass.
		forceValue(false);
		commandType = IOCommandType.READWRITE;
	}

	public IOBooleanValue(final IOModule _module, final String iOFile, final Boolean type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}

	@Override
	protected Boolean getModBusToValue() {
		Boolean b = getValue();
    	return b == null ? false : b;
    }
	
	@Override
	protected Boolean getOldModBusToValue() {
		// A null oldValue is reported as false, matching getModBusToValue.
		return oldValue == null ? false : oldValue;
	}	

	@Override
	protected Boolean getKnxToValue() {
		return getValue();
	}

	@Override
	protected Boolean getValueToKnx(Boolean t) {
		return t;
	}

	@Override
	protected Boolean getValueToModBus(Boolean t) {
		return t;
	}


}
