package com.valnenor.gateway;

/**
 * Fan speeds with fixed integer codes. fromInt looks up a constant by its code.
 */
@SuppressWarnings("unused")
public enum IOFanType {
	None(0),
	Auto(1),
	Low(2),
	Med(3),
	High(4),
	Top(5),
	FHi(6),
	VHi(7),
	VLow(8),
	Bps(9);

	private final int value;
	
	IOFanType(int n) {
		this.value = n;
	}
	
	public int intValue() {
		return this.value;
	}
	
	/**
	 * Convert Integer to Enum
	 * @throws ClassCastException if no constant has the given value
	 */
	public static IOFanType fromInt(int n) throws ClassCastException {
		// Linear search over all constants. An unknown code throws instead of returning null.
		for(IOFanType item : IOFanType.values()) {
			if (item.intValue() == n) {
				return item;
			}
		}
		
		throw new ClassCastException();
	}

}
