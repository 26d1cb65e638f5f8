/*
 * Abstract Modbus device base on IODevice, holding the connection type, the function-code enum,
 * the per-request quantity limits and the TCP transaction ID. Its binary helpers split and join
 * 16-bit values high byte first, and its hex helpers convert between raw bytes and the
 * two-character ASCII form. BuildMBAPHeader prepends the TCP header to an already built PDU, and
 * the serial delay helpers derive silent intervals from the port's baud rate and character format.
 * Data access is left to the abstract on* hooks, which report protocol errors by throwing
 * IOModbusException.
 */
package com.oblaria.modbus.base;

import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.prirotix.io.IOSerialStream;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public abstract class IOModbus extends IODevice {
	
	public enum IOModbusConnectionType
    {
        SERIAL_RTU,
        SERIAL_ASCII,
        TCP_IP,
        UDP_IP
    }
	
	/**
	 * Function codes with their wire byte. getValue widens the byte to int, which leaves every
	 * code unchanged since all are below 0x80.
	 */
	public enum IOModbusCodes {
		READ_COILS((byte)0x01),
		READ_DISCRETE_INPUTS((byte)0x02),
		READ_HOLDING_REGISTERS((byte)0x03),
		READ_INPUT_REGISTERS((byte)0x04),
		WRITE_SINGLE_COIL((byte)0x05),
		WRITE_SINGLE_REGISTER((byte)0x06),
		READ_EXCEPTION_STATUS((byte)0x07),
		DIAGNOSTIC((byte)0x08),
		GET_COM_EVENT_COUNTER((byte)0x0B),
		GET_COM_EVENT_LOG((byte)0x0C),
		WRITE_MULTIPLE_COILS((byte)0x0F),
		WRITE_MULTIPLE_REGISTERS((byte)0x10),
		REPORT_SLAVE_ID((byte)0x11),
		READ_FILE_RECORD((byte)0x14),
        WRITE_FILE_RECORD((byte)0x15),
        MASK_WRITE_REGISTER((byte)0x16),
        READ_WRITE_MULTIPLE_REGISTERS((byte)0x17),
        READ_FIFO_QUEUE((byte)0x18),
        READ_DEVICE_IDENTIFICATION((byte)0x2B);
		
		byte value;
		
		IOModbusCodes(byte _value) { value = _value; }
		
		public int getValue() { return value; }

		/**
		 * Maps a received code byte back to its constant. Any unlisted byte, such as 0x83, yields
		 * null, so callers must check before use.
		 */
		public static IOModbusCodes getFromIndex(byte index) {
			IOModbusCodes out = null;
			switch(index) {
			case 0x01: out =  READ_COILS; break;
			case 0x02: out =  READ_DISCRETE_INPUTS; break;
			case 0x03: out =  READ_HOLDING_REGISTERS; break;
			case 0x04: out =  READ_INPUT_REGISTERS; break;
			case 0x05: out =  WRITE_SINGLE_COIL; break;
			case 0x06: out =  WRITE_SINGLE_REGISTER; break;
			case 0x07: out =  READ_EXCEPTION_STATUS; break;
			case 0x08: out =  DIAGNOSTIC; break;
			case 0x0B: out =  GET_COM_EVENT_COUNTER; break;
			case 0x0C: out =  GET_COM_EVENT_LOG; break;
			case 0x0F: out =  WRITE_MULTIPLE_COILS; break;
			case 0x10: out =  WRITE_MULTIPLE_REGISTERS; break;
			case 0x11: out =  REPORT_SLAVE_ID; break;
			case 0x14: out =  READ_FILE_RECORD; break;
			case 0x15: out =  WRITE_FILE_RECORD; break;
			case 0x16: out =  MASK_WRITE_REGISTER; break;
			case 0x17: out =  READ_WRITE_MULTIPLE_REGISTERS; break;
			case 0x18: out =  READ_FIFO_QUEUE; break;
			case 0x2B: out =  READ_DEVICE_IDENTIFICATION; break;
			}
			return out;
		}
		
	}

	/**
	 * An inner, non-static class, so it can only be created through an IOModbus instance; it
	 * carries one IOExceptions code, which getError returns.
	 */
	public class IOModbusException extends Exception {

		private IOExceptions error;

		public IOModbusException(IOExceptions e) {
			error = e;
		}
		
		public IOExceptions getError() {
			return error;
		}
	}
	
	public class IOModbusIllegalDataAddress extends IOModbusException {

		public IOModbusIllegalDataAddress() { super(IOExceptions.EXCEPTION_ILLEGAL_DATA_ADDRESS); }
		
	}
	
	/**
     * Connection type
     */
	protected IOModbusConnectionType connectionType;
	
	protected final int PROTOCOL_ID = 0;
	
	/**
     * Default Read Timeout in ms.
     */
	protected final int DEFAULT_RX_TIMEOUT = 10000;
	
	/**
     * Modbus TCP header length
     */
	protected final int MBAP_HEADER_LEN = 7;
	
	/**
     * Start Modbus ASCII frame char
     */
	protected final char ASCII_START_FRAME = ':';
	
	/**
     * First char in the Stop Modbus ASCII frame chars
     */
	protected final char ASCII_STOP_FRAME_1ST = '\r';
	
	/**
     * Second char in the Stop Modbus ASCII frame chars
     */
	protected final char ASCII_STOP_FRAME_2ND = '\n';

	
	/**
	 * Quantity limits per request. The read limits keep the data at 250 bytes: 2000 coils / 8 =
	 * 250 bytes, and 125 registers x 2 = 250 bytes.
	 */
	protected final int MAX_COILS_IN_READ_MSG = 2000;

	
	protected final int MAX_DISCRETE_INPUTS_IN_READ_MSG = 2000;
	
	
	protected final int MAX_HOLDING_REGISTERS_IN_READ_MSG = 125;

	
	protected final int MAX_INPUT_REGISTERS_IN_READ_MSG = 125;

	
	/**
	 * 1968 coils pack into 246 bytes, and 123 registers also take 246 bytes.
	 */
	protected final int MAX_COILS_IN_WRITE_MSG = 1968;

	
	protected final int MAX_HOLDING_REGISTERS_IN_WRITE_MSG = 123;

	
	protected final int MAX_HOLDING_REGISTERS_TO_READ_IN_READWRITE_MSG = 125;

	
	protected final int MAX_HOLDING_REGISTERS_TO_WRITE_IN_READWRITE_MSG = 121;
	
	/**
    * Modbus TCP/IP transaction ID
    */
	protected int transaction_id = 0;
	
	/**
	 * Splits the low 16 bits high byte first, so 0x1234 gives {0x12, 0x34}; any higher bits are
	 * dropped by the byte casts.
	 */
	protected Byte[] GetBytes(int value) {
		Byte[] bytes = new Byte[2];
        bytes[0] = (byte)(value >> 8);
        bytes[1] = (byte)(value & 255);
        return bytes;
	}
	
	protected void addRange(Vector<Byte> list, Byte[] toAdd) {
		for(Byte b : toAdd)
			list.add(b);
	}
	
	protected void addRange(Vector<Byte> list, byte[] toAdd) {
		for(byte b : toAdd)
			list.add(b);
	}
	
	protected static byte[] toByteArray(List<Byte> list) {
		byte[] out = new byte[list.size()];
		for(int i = 0; i < out.length; i++)
			out[i] = list.get(i);
		return out;
	}
	
	/**
	 * Encodes each byte as two uppercase hex characters, high nibble first, so n bytes give 2n
	 * characters; 0x3A becomes '3','A'.
	 */
	protected Byte[] GetASCIIBytesFromBinaryBuffer(byte[] data) {
		byte work;
		Vector<Byte> buffer = new Vector<Byte>();

        for (int i = 0, j = 0; i < data.length * 2; i++)
        {
            // An even i takes the high nibble of data[j] and an odd i the low nibble; masking with
            // 0xF removes the sign extension of negative bytes.
            if (i % 2 == 0)
                work = (byte)((data[j] >> 4) & 0xF);
            else
                work = (byte)(data[j] & 0xF);

            char charec = 0;
            
            switch(work) {
            case 1: charec = '1'; break;
            case 2: charec = '2'; break;
            case 3: charec = '3'; break;
            case 4: charec = '4'; break;
            case 5: charec = '5'; break;
            case 6: charec = '6'; break;
            case 7: charec = '7'; break;
            case 8: charec = '8'; break;
            case 9: charec = '9'; break;
            case 10: charec = 'A'; break;
            case 11: charec = 'B'; break;
            case 12: charec = 'C'; break;
            case 13: charec = 'D'; break;
            case 14: charec = 'E'; break;
            case 15: charec = 'F'; break;
            default: charec = '0';
            }

            buffer.add((byte)charec);

            // j advances only after an odd i, once both nibbles of the byte have been written.
            j += i % 2;
        }
        
        return buffer.toArray(new Byte[0]);
	}
	
	/**
	 * Copies count elements starting at index; a range past the end of the list throws from
	 * List.get.
	 */
	protected byte[] getRange(List<Byte> array, int index, int count) {
		byte[] out = new byte[count];
		for(int i = 0; i < out.length; i++){
			out[i] = array.get(i + index);
		}
        return out;
	}
	
	/**
	 * Decodes pairs of uppercase hex characters into bytes, with the first character as the high
	 * nibble, so '3','A' gives 0x3A. Any other character, lowercase included, counts as 0, and an
	 * odd trailing character is dropped.
	 */
	protected Byte[] GetBinaryBufferFromASCIIBytes(byte[] data) {
		byte work = 0;
		Vector<Byte> buffer = new Vector<Byte>();

        for (int i = 0; i < data.length; i++)
        {
        	int current = 0;
        	switch(data[i]) {
        	case (byte)'0' : current = 0; break;
        	case (byte)'1' : current = 1; break;
        	case (byte)'2' : current = 2; break;
        	case (byte)'3' : current = 3; break;
        	case (byte)'4' : current = 4; break;
        	case (byte)'5' : current = 5; break;
        	case (byte)'6' : current = 6; break;
        	case (byte)'7' : current = 7; break;
        	case (byte)'8' : current = 8; break;
        	case (byte)'9' : current = 9; break;
        	case (byte)'A' : current = 10; break;
        	case (byte)'B' : current = 11; break;
        	case (byte)'C' : current = 12; break;
        	case (byte)'D' : current = 13; break;
        	case (byte)'E' : current = 14; break;
        	case (byte)'F' : current = 15; break;
        	}
        	
            // An odd position completes the byte, which is emitted and then reset; an even
            // position starts a new byte in the high nibble.
            if (i % 2 != 0) {
                work |= (byte)current;
                buffer.add(work);
                work = 0;
            }
            else {
            	work = (byte)(current << 4);
            }
        }
        
        return buffer.toArray(new Byte[0]);
	}
	
	/**
	 * Reads the high byte at index and the low byte at index + 1, so {0x12, 0x34} gives 0x1234;
	 * masking with 0xFF keeps both bytes unsigned.
	 */
	protected int ToUInt16(byte[] list, int index) {
		int  out = (list[index]&0xFF) << 8;
        out |= list[index + 1]&0xFF;
        return out;
	}
	
	/**
	 * Uses the same high-byte-first order for a list, unlike IOBitConverter.ToUInt16, which reads
	 * the low byte first.
	 */
	protected int ToUInt16(List<Byte> list, int index) {
		int  out = ConvertByte(list.get(index)) << 8;
        out |= ConvertByte(list.get(index + 1))&0xFF;
        return out;
	}
	
	/**
	 * Maps a signed byte to 0..255 by adding 0x100 to negative values, so -1 becomes 255.
	 */
	protected static int ConvertByte(Byte b) {
		int out = b.intValue(); 
		if(out < 0)
			out = b.intValue() + 0x100;
		return out;
	}
	
	/**
	 * Packs array[startIndex] into bit 0 through array[startIndex + 7] into bit 7, so a lone
	 * leading true gives 0x01. The length check covers only the whole array, so callers must make
	 * sure startIndex + 8 fits.
	 */
	protected byte EightBitToByte(boolean[] array, int startIndex) throws Exception {
        if (array.length < 8)
            throw new Exception("EightBitToByte: The array must be at least 8-bit length!");

        byte b = 0;
        for (int i = 0; i < 8; ++i)
        {
            if (array[startIndex + i])
                b |= (byte)(0x01 << i);
            else
                b &= (byte)~(0x01 << i);
        }
        return b;
	}
	
	/**
	 * Returns the silent time between frames in ms: a fixed 2 above 19200 baud, otherwise 3.5
	 * character times rounded up. At 9600 baud with 8 data bits, no parity and one stop bit there
	 * are 10 bits per character, 9600 / 35 = 274.3 characters per second, and 1000 / 274.3 = 3.65,
	 * giving 4 ms.
	 */
	protected int GetInterframeDelay(IOSerialStream serial)
    {
        int bitSfrCount;

        if (serial.getBaudrate() > 19200)
            return 2;

        /* For the character timing a total of 11 bit times are needed 
         * 1 Start bit, 8 Data bits, 1 optional parity bit and 1 stop bit.
         * -> 1+8+1+1 = 11   (1+8+1 if no parity Bit is selected)
         */
        bitSfrCount = 1 + serial.getDataBits() + (serial.getParity() == IOSerialStream.Parity.None ? 0 : 1) + 0;
        // The configured stop bits are read and counted
        IOSerialStream.StopBits stopBits = serial.getStopBit();
        // One stop bit adds one bit time, and Two or OnePointFive add two; any other value adds
        // none.
        switch (stopBits) 
        {
        case One: bitSfrCount += 1; break;
        case Two:
        case OnePointFive:
            bitSfrCount += 2;
            break;
        default:
            break;
        }
                  
                                                
        /* The frame timing is 3.5 character times, returned in ms. */
        return (int)Math.ceil(1.0 / ((serial.getBaudrate() / (3.5 * bitSfrCount)) / 1000.0));
    }
	
	/**
	 * Returns the gap between characters as 1.5 character times in ms, counting bits the same way
	 * as GetInterframeDelay, with a fixed 1 ms above 19200 baud. At 9600 baud 8N1, 9600 / 15 = 640
	 * characters per second and 1000 / 640 = 1.56, giving 2 ms.
	 */
	protected int GetIntercharDelay(IOSerialStream serial) {
        int bitCharCount, itt15;

        if (serial.getBaudrate() > 19200)
        	itt15 = 1;
        else {
            bitCharCount = 1 + serial.getDataBits() + (serial.getParity() == IOSerialStream.Parity.None ? 0 : 1) + 0;
            switch (serial.getStopBit()) 
            {
            case One: bitCharCount += 1; break;
            case Two:
            case OnePointFive:
                bitCharCount += 2;
                break;
            default:
                break;
            }
        	itt15 = (int) Math.ceil(1.0 / ((serial.getBaudrate() / (1.5 * bitCharCount)) / 1000.0));
        }
       
        return itt15;
    }
	
	/**
	 * Prepends the 7-byte header to a buffer that holds only the PDU: transaction ID, protocol ID
	 * and length, each high byte first, then the unit ID. Each insert lands right after the
	 * previous one, so the call order matters. transaction_id is read here but not advanced, and
	 * pdu_len is written exactly as passed.
	 */
	protected void BuildMBAPHeader(List<Byte> buffer, byte unit_id, int pdu_len)
    {
        buffer.addAll(0, Arrays.asList(this.GetBytes(transaction_id)));
        buffer.addAll(2, Arrays.asList(this.GetBytes(PROTOCOL_ID)));
        buffer.addAll(4, Arrays.asList(this.GetBytes(pdu_len)));
        buffer.add(6, unit_id); 
    }
	
	public IOModbus(IODeviceType type, IOModbusConnectionType _connectionType)
	{
		super(type);
		connectionType = _connectionType;
	}

	/**
	 * Hooks a subclass implements to serve data. They signal protocol errors by throwing
	 * IOModbusException, for example IOModbusIllegalDataAddress for a bad address.
	 */
	protected abstract boolean onStatus(int startAddress, int endAddress) throws IOModbusException;
	protected abstract boolean[] onReadDiscreteInputRegister(int unitID, int addressToRead, int quantitiesToRead) throws IOModbusException;
	protected abstract boolean[] onReadCoils(int unitID, int addressToRead, int quantitiesToRead) throws IOModbusException;
	
	protected abstract int[] onReadInputRegisters(int unitID, int addressToRead, int quantitiesToRead) throws IOModbusException;
	protected abstract int[] onReadHoldingRegisters(int unitID, int addressToRead, int quantitiesToRead) throws IOModbusException;
	
	protected abstract void onWriteHoldingRegisters(int unitID, int addressToStartWrite, int[] integers) throws IOModbusException;
	protected abstract void onWriteCoils(int unitID, int addressToStartWrite, boolean[] integers) throws IOModbusException;
	
}
