/*
 * Holds an integer tagged "CURTAIN" in property; it reaches the ModBus side unchanged and the KNX
 * side as one byte.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOCurtainValue extends IOValue<Integer, Integer, Byte> {
	public IOCurtainValue() {
		super();
		forceValue(0);
		commandType = IOCommandType.READWRITE;
		// Both constructors add the tag, so either path leaves "CURTAIN" in property.
		property.add("CURTAIN");
	}
	
	public IOCurtainValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
		property.add("CURTAIN");
	}
	
	@Override
	protected Integer getModBusToValue() {
		return getValue();
	}
	
	@Override
	protected Integer getOldModBusToValue() {
		return oldValue;
	}	
		
	@Override
	protected Byte getKnxToValue() {
		// Only the low eight bits survive; convert maps a negative byte back into 128 to 255, so
		// -1 returns as 255.
		return getValue().byteValue();
	}

	@Override
	protected Integer getValueToKnx(Byte t) {
		return convert(t);
	}
	
	static int convert(byte b) {
		if (b < 0) {
			return b + 256;
		}

		return b;
	}

	@Override
	protected Integer getValueToModBus(Integer t) {
		return t;
	}

}
