/*
 * Stores an integer that goes unchanged to the ModBus side and as a single byte to the KNX side.
 * convert turns the signed byte back into 0 to 255, so values in that range survive the round
 * trip.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

import java.util.List;

@JsObject
public class IOByteValue extends IOValue<Integer, Integer, Byte> {
	public IOByteValue() {
		super();
		forceValue(0);
		commandType = IOCommandType.READWRITE;
	}

	public IOByteValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}
	
	public IOByteValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable, final List<String> property) {
		super(_module, iOFile, type, writable, property);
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
		// byteValue keeps the low eight bits: 200 becomes -56, which convert maps back to 200,
		// while 300 becomes 44.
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
