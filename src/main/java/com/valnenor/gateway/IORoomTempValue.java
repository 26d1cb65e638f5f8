/*
 * Holds a double passed unchanged to the KNX side and exchanged with the ModBus side as a whole
 * number, defaulting to 0.0 and writable.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IORoomTempValue extends IOValue<Double, Integer, Double> {

	public IORoomTempValue() {
		super();
		commandType = IOCommandType.READWRITE;
		forceValue(0.0);
	}

	public IORoomTempValue(final IOModule _module, final String iOFile, final Double type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}

	@Override
	protected Integer getModBusToValue() {
		// intValue truncates toward zero, so 23.8 goes out as 23 and comes back as 23.0.
		return getValue().intValue();
	}
	
	@Override
	protected Integer getOldModBusToValue() {
		return oldValue.intValue();
	}	
	
	@Override
	protected Double getValueToModBus(Integer t) {
		return t.doubleValue();
	}
	
	@Override
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READWRITE; 
		// Same reset as the no-argument constructor.
		forceValue(0.0);
	}	

	@Override
	protected Double getKnxToValue() {
		return getValue();
	}

	@Override
	protected Double getValueToKnx(Double t) {
		return t;
	}

}
