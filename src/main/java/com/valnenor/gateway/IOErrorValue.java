/*
 * Keeps an error code as hexadecimal text, read-only and "00" in the default constructor, and
 * hands both buses the parsed integer.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOErrorValue extends IOValue<String, Integer, Integer>{

	public IOErrorValue() {
		super();
		forceValue("00");
		commandType = IOCommandType.READONLY;
	}

	public IOErrorValue(final IOModule _module, final String iOFile, final String type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
	}
	
	@Override
	protected Integer getModBusToValue() {
		// Parses base 16, so "1f" gives 31 and the default "00" gives 0.
		return Integer.parseInt(getValue(), 16);
	}
	
	@Override
	protected Integer getOldModBusToValue() {
		return Integer.parseInt(oldValue, 16);	
	}	

	@Override
	protected String getValueToModBus(final Integer t) {
		// %03x writes lowercase hex padded to three digits: 31 becomes "01f" and 4096 becomes
		// "1000".
		return String.format("%03x", t);
	}	
	
	@Override
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READONLY; 
		forceValue("00");
	}

	@Override
	protected Integer getKnxToValue() {
		return Integer.parseInt(getValue(), 16);
	}

	@Override
	protected String getValueToKnx(Integer t) {
		return String.format("%03x", t);
	}

}
