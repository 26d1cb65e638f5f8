/*
 * Holds an IOFanType and exchanges it with both buses as the constant's integer code. Incoming
 * codes with no matching constant leave the current value in place, and bit-typed addresses map a
 * single bit onto Low and High.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOFanValue extends IOValue<IOFanType, Integer, Integer> {

	public IOFanValue() {
		super();
		forceValue(IOFanType.None);
		commandType = IOCommandType.READWRITE;
	}

	public IOFanValue(final IOModule _module, final String iOFile, final IOFanType type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}

	@Override
	protected Integer getModBusToValue() {
		return getValue().intValue();
	}
	
	@Override
	protected Integer getOldModBusToValue() {
		return oldValue.intValue();
	}	
	
	@Override
	protected IOFanType getValueToModBus(Integer t) {
		try {
			// fromInt throws ClassCastException for an unknown code: 3 gives Med, while 42 falls
			// through and returns the current value.
			return IOFanType.fromInt(t);
		} catch (Exception e) {
			// unknown value, keep the current one
		}

		return getValue();
	}

	@Override
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READWRITE; 
		forceValue(IOFanType.None);
	}

	@Override
	protected Integer getKnxToValue() {
		return getValue().intValue();
	}

	@Override
	protected IOFanType getValueToKnx(Integer t) {
		try {
			return IOFanType.fromInt(t);
		} catch (Exception e) {
			// unknown value, keep the current one
		}

		return getValue();
	}

	@Override
	public Object convertBusValue(IOAddress iOAddress) {
		if (iOAddress.getCustomType() != IOAddress.CustomType.type_bit) {
			return null;
		}

		// Low reads as false and High as true; every other speed gives null.
		switch (getValue()) {
			case Low:
				return false;
			case High:
				return true;
			default:
				break;
		}
		
		return null;
	}

	@Override
	public Object convertBusValue(IOAddress iOAddress, Integer value) {
		if (iOAddress.getCustomType() != IOAddress.CustomType.type_bit) {
			return null;
		}

		// Bit 0 maps to Low's code 2 and bit 1 to High's code 4; anything else yields null.
		if (value == 0) {
			return IOFanType.Low.intValue();
		}

		if (value == 1) {
			return IOFanType.High.intValue();
		}
		
		return null;
	}	

}
