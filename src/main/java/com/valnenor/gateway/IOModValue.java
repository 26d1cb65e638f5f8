/*
 * Holds an IOModType exchanged with both buses as the constant's integer code, keeping the current
 * value when a code has no constant. Bit-typed addresses map one bit onto Cool and Heat.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOModValue extends IOValue<IOModType, Integer, Integer> {

	public IOModValue() {
		super();
		// New instances start at Auto, whereas onSerializedObjectDefault resets to None.
		forceValue(IOModType.Auto);
		commandType = IOCommandType.READWRITE;
	}

	public IOModValue(final IOModule _module, final String iOFile, final IOModType type, final IOCommandType writable) {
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
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READWRITE; 
		forceValue(IOModType.None);
	}

	@Override
	protected IOModType getValueToKnx(Integer t) {
		try {
			// An unknown code makes fromInt throw ClassCastException: 4 gives Dry, while 42
			// returns the current value.
			return IOModType.fromInt(t);
		} catch (Exception e) {
			// unknown value, keep the current one
		}

		return getValue();
	}

	@Override
	protected Integer getKnxToValue() {
		return getValue().intValue();
	}

	@Override
	protected IOModType getValueToModBus(Integer t) {
		try {
			return IOModType.fromInt(t);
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

		// Cool reads as false and Heat as true; other modes give null.
		switch (getValue()) {
			case Cool:
				return false;
			case Heat:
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

		// Bit 0 maps to Cool's code 2 and bit 1 to Heat's code 3; other values yield null.
		if (value == 0) {
			return IOModType.Cool.intValue();
		}

		if (value == 1) {
			return IOModType.Heat.intValue();
		}
		
		return null;
	}

}
