/*
 * Holds a double passed unchanged to the KNX side and exchanged with the ModBus side as a whole
 * number.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IODoubleValue extends IOValue<Double, Integer, Double> {
	
	public IODoubleValue() {
		super();
		forceValue(0.0);
		commandType = IOCommandType.READWRITE;
	}

	public IODoubleValue(final IOModule _module, final String iOFile, final Double type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}
	
	@Override
	protected Integer getModBusToValue() {
		// intValue truncates toward zero, so 21.7 gives 21 and -3.9 gives -3; the fraction is lost
		// on the way back through getValueToModBus.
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
	protected Double getKnxToValue() {
		return getValue();
	}

	@Override
	protected Double getValueToKnx(Double t) {
		return t;
	}
	
}
