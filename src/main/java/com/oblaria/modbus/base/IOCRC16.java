/*
 * Computes the Modbus CRC-16 over a slice of a byte list, using the reflected polynomial 0xA001
 * and the start value 0xFFFF. A 256-entry lookup table is built lazily on the first update and
 * then shared by all callers.
 */
package com.oblaria.modbus.base;

import java.util.List;

public class IOCRC16 {
	final static int POLY = 0xA001;
    static int[] crc_tab16 = null;

    static void InitCRC16Tab()
    {
        if(crc_tab16 == null){
        	crc_tab16 = new int[256];
        	int i, j, parity;

            for (i = 0; i < 256; i++)
            {
                int crc = 0;
                int c = i;
                for (j = 0; j < 8; j++)
                {
                    parity = (crc ^ c) & 0x0001;
                    if (parity==1) crc = (crc >> 1) ^ POLY;
                    else crc = (crc >> 1);
                    c = c >> 1;
                }
                crc_tab16[i] = crc;
            }
        }
    }
    
    private static int ConvertByte(Byte b) {
		int out = b.intValue(); 
		if(out < 0)
			out = b.intValue() + 0x100;
		return out;
	}
	
    static int UpdateCRC16(int crc, byte c)
    {
        int _c = ConvertByte(c) & 0xff;
        InitCRC16Tab();
        // Each byte is folded into the low byte of crc, and the table supplies the eight
        // shift-and-xor steps in one lookup.
        return ((crc >> 8) ^ crc_tab16[(crc ^ _c) & 0xff]);
    }

    public static int CalcCRC16(List<Byte> list, int start, int length) 
    {
        int crc = 0xFFFF;

        for (int i = 0; i < length; i++)
        {
	            crc = UpdateCRC16(crc, list.get(i + start));
	        }

        return crc;
    }
}
