package com.valnenor.gateway;

/**
 * Operating modes with fixed integer codes. fromInt matches by code and throws on an unknown one.
 */
@SuppressWarnings("unused")
public enum IOModType {
	None(0),
	Auto(1),
	Cool(2),
	Heat(3),
	Dry(4),
	Fan(5),
	Bps(6),
	HExc(7),
	Lock_Sign(8),
	Forcing_Sign(9);
	
	private final int value;
	
	IOModType(int n) {
		this.value = n;
	}
	
	public int intValue() {
		return this.value;
	}
	
	/**
	 * Convert Integer to Enum
	 * @throws ClassCastException if no constant has the given value
	 */
	public static IOModType fromInt(int n) throws ClassCastException {
		for(IOModType item : IOModType.values()) {
			if (item.intValue() == n) {
				return item;
			}
		}
		
		throw new ClassCastException();
	}	
}
