/*
 * Static helpers for 16-bit values. The reads take the low byte first, while ToBytes writes the
 * high byte first.
 */
package com.oblaria.modbus.base;

import java.util.List;

public class IOBitConverter {
	
	/**
	 * Example: bytes [0x34, 0x12] starting at index give 0x1234.
	 */
	public static int ToUInt16(List<Byte> list, int index) {
		int  out = ConvertByte(list.get(index + 1)) << 8;
        out |= ConvertByte(list.get(index));
        return out;
	}
	
	private static int ConvertByte(Byte b) {
		int out = b.intValue(); 
		if(out < 0)
			out = b.intValue() + 0x100;
		return out;
	}

	public static byte[] ToBytes(int data) {
		return new byte[] { (byte)( (data & 0xff00) >> 8 ), (byte)(data & 0xff) };
	}

}
