/*
 * Stores a boxed integer and exposes only its low four bits as a byte.
 */
package com.oblaria.knx;

public class IOKnx4Bit {

	Integer value;

	public IOKnx4Bit() {
	}

	public IOKnx4Bit(Integer value) {
		this.value = value;
	}

	/**
	 * Unboxes value, so this throws NullPointerException if no value was ever given.
	 */
	public byte getValue() {
		return (byte) (value & 0x0F);
	}

	public void setValue(Integer value) {
		this.value = value;
	}

}
