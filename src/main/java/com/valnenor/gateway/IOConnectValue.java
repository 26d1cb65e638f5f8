/*
 * Tracks a boolean that getValue reports as false once the stored time plus TIME_OUT has passed on
 * DateUtils.getTickCount; reset clears it to false and restarts the window.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;
import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOConnectValue extends IOValue<Boolean, Boolean, Boolean> {
	
	/**
	 * Public and non-final, and getWriteTimeOut reads it, so changing it changes the timeout of
	 * every instance.
	 */
	public static int TIME_OUT = 60 * 1000;

	public IOConnectValue() {
		super();
		forceValue(false);
		commandType = IOCommandType.READONLY;
		reset();
	}

	public IOConnectValue(final IOModule _module, final String iOFile, final Boolean type, final IOCommandType writable) {
		super(_module, iOFile, type, writable);
		reset();
	}
	
	@Override
	protected Boolean getModBusToValue() {
		return getValue();
    }
	
	@Override
	protected Boolean getOldModBusToValue() {
		return oldValue;
	}	
	
	@Override
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READONLY;
		forceValue(false);
	}	
	
	@Override
	@JsMethod(value="value")
	public Boolean getValue() {
		long nowtime = DateUtils.getTickCount();
		
		if (time + getWriteTimeOut() < nowtime) {		
			return false;
		}		
		
		return value;
	}
	
	public boolean isTimeOut() {
		long nowtime = DateUtils.getTickCount();
		return time + getWriteTimeOut() < nowtime;
	}
	
	@Override
	protected int getWriteTimeOut() {
		return TIME_OUT;
	}
	
	public void reset() {
		forceValue(false);
		// time is set TIME_OUT ahead and getValue adds TIME_OUT again: a reset at tick 1000 gives
		// time 61000, and getValue returns false regardless of the stored value only after tick
		// 121000.
		time = DateUtils.getTickCount() + TIME_OUT;
	}

	@Override
	protected Boolean getKnxToValue() {
		return null;
	}

	@Override
	protected Boolean getValueToKnx(Boolean t) {
		return null;
	}

	@Override
	protected Boolean getValueToModBus(Boolean t) {
		return t;
	}

}
