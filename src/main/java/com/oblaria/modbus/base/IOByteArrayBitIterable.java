/*
 * Walks a byte array bit by bit, most significant bit first, and yields each bit as a Boolean, so
 * n bytes give 8n values.
 */
package com.oblaria.modbus.base;

import java.util.Iterator;

public class IOByteArrayBitIterable implements Iterable<Boolean> {
	
	final private Byte[] array;

	public IOByteArrayBitIterable(Byte[] _array) {
		array = _array;
	}

	@Override
	public Iterator<Boolean> iterator() {
		
		return new Iterator<Boolean>() {
			
			private int bitIndex = 0;
			private int arrayIndex = 0;

			@Override
			public boolean hasNext() {
				 return arrayIndex < array.length && bitIndex < 8;
			}

			@Override
			public Boolean next() {
				// The unboxed byte is sign-extended, but masking with 1 keeps only the wanted bit;
				// 0xA0 yields true, false, true, then five false.
				Boolean out = ((( array[arrayIndex] >> (7 - bitIndex) ) & 1) == 1);
				bitIndex++;
		        if(bitIndex == 8){
		            bitIndex = 0;
		            arrayIndex++;
		        }
		        return out;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		};
	}

}
