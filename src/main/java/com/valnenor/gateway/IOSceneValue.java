/*
 * Holds an integer tagged "SCENE" that reaches the ModBus side unchanged and the KNX side as one
 * byte, read back as 0 to 255.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

import java.util.List;

@JsObject
public class IOSceneValue extends IOValue<Integer, Integer, Byte> {
	public IOSceneValue() {
		super();
		forceValue(0);
		property.add("SCENE");
		commandType = IOCommandType.READWRITE;
	}

	public IOSceneValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
		property.add("SCENE");
	}
	
	public IOSceneValue(final IOModule _module, final String iOFile, final Integer type, final IOCommandType writable, final List<String> property) {
		super(_module, iOFile, type, writable, property);
		// property here is the parameter, not the field, so "SCENE" is appended to the caller's
		// list, which must therefore accept add.
		property.add("SCENE");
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
		// Only the low eight bits survive: scene 200 becomes -56 and convert restores 200.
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
