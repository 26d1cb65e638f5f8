/*
 * Keeps a read-only reading as a string and turns it into an integer for the ModBus-side hooks,
 * scaling decimal text by ten. The KNX-side hooks return null, so only the ModBus conversions
 * carry data.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

@JsObject
public class IOAdvanced extends IOValue<String, Integer, Integer> {
	
	/**
	 * Transient, so standard Java serialization skips it; only the constructors that take a file
	 * name set it.
	 */
	private transient String name = "";
	
	public IOAdvanced() {
		super();
		commandType = IOCommandType.READONLY;
	}

	public IOAdvanced(final String iOFile, final String _fileName, final String type) {
		super(null, iOFile, type, IOCommandType.READONLY);
		
		name = _fileName;
		text = type;
		
	}
	
	public IOAdvanced(final String iOFile, final String _fileName, final String inBusFormat, final String type) {
		super(null, iOFile, inBusFormat, IOCommandType.READONLY);
		
		name = _fileName;
		text = type;
		
	}	
	
	public String getName() {
		return name;
	}	
		
	@Override
	protected Integer getModBusToValue() {
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	try {
			// Locale.ENGLISH reads "." as the decimal mark; the result is multiplied by ten and
			// truncated toward zero, so "23.5" gives 235, "-1.25" gives -12 and a plain "7" gives
			// 70.
			double tempValue = nf.parse(value).doubleValue();
			return Double.valueOf(tempValue * 10).intValue();
		} catch (ParseException e) {
			// not a decimal number, parsed as integer below
		}	
    	
		// Reached only when NumberFormat rejects the text; if Integer.parseInt rejects it too, the
		// result is 0.
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	@Override
	protected Integer getOldModBusToValue() {
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	try {
			double tempValue = nf.parse(oldValue).doubleValue();
			return Double.valueOf(tempValue * 10).intValue();
		} catch (ParseException e) {
			// not a decimal number, parsed as integer below
		}	
    	
		try {
			return Integer.parseInt(oldValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}	
	
	@Override
	protected String getValueToModBus(final Integer t) {
		return t.toString();
	}

	@Override
	protected void onSerializedObjectDefault() {
		commandType = IOCommandType.READONLY; 
		forceValue("");
	}

	@Override
	protected Integer getKnxToValue() {
		return null;
	}

	@Override
	protected String getValueToKnx(Integer t) {
		return null;
	}

}
