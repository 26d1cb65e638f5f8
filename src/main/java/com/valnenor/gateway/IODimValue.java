/*
 * Holds an integer tagged "LIGHT_DIM" that goes unchanged to the ModBus side and is rescaled into
 * one unsigned byte for the KNX side.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

/**
 * 0 ~ 100 % => 0 ~ 255 변환
 *
 */
@JsObject
public class IODimValue extends IOValue<Integer, Integer, Byte> {
	public IODimValue() {
		super();
		forceValue(0);
		commandType = IOCommandType.READWRITE;
		property.add("LIGHT_DIM");
	}

	public IODimValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
		property.add("LIGHT_DIM");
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
		// Integer division truncates: 50 gives 12750 / 100 = 127, and 100 gives 255, which
		// byteValue stores as -1.
		int v = (getValue() * 255) / 100;
		return Integer.valueOf(v).byteValue();
	}

	@Override
	protected Integer getValueToKnx(Byte t) {
		// d2 is the truncated percentage and d1 the exact one, so a remainder of at least one half
		// rounds up: byte 127 gives 49.8, returned as 50, and byte -1 gives 100.
		double d1 = ((convert(t) * 100.0) / 255.0);
		double d2 = ((convert(t) * 100) / 255);
		if ((d1 - d2) >= 0.5) {
			return ((convert(t) * 100) / 255) + 1;
		} else {
			return (convert(t) * 100) / 255;
		}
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
