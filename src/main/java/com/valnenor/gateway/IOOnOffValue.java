/*
 * Holds a boolean tagged "LIGHT_ONOFF" in property, passed unchanged to both buses, with null read
 * as false on the ModBus side.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOOnOffValue extends IOValue<Boolean, Boolean, Boolean> {

	public IOOnOffValue() {
		super();
		forceValue(false);
		commandType = IOCommandType.READWRITE;
		// Both constructors add the tag; only this one also sets false and the writable command
		// type.
		property.add("LIGHT_ONOFF");
	}

	public IOOnOffValue(final IOModule _module, final String iOFile, final Boolean type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
		property.add("LIGHT_ONOFF");
	}	
	
	@Override
	protected Boolean getModBusToValue() {
		Boolean b = getValue();
		return b == null ? false : b;
    }
	
	@Override
	protected Boolean getOldModBusToValue() {
		// A null oldValue is reported as false, as in getModBusToValue.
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
