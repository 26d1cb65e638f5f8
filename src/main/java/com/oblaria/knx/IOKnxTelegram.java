/*
 * Builds and parses KNX telegrams in the inherited ByteArrayOutputStream buffer. Byte 0 is
 * control, bytes 1-2 source, 3-4 destination, 5 routing with a 4-bit payload length, and 6-7
 * command bits plus small data; any further data follows, then an inverted-XOR checksum. Each set
 * overload resets the stream, writes bytes to size it, patches fields in buf directly and finishes
 * with calculateChecksum. calculateChecksum reads the length back from byte 5, so setPayloadLenght
 * must run first. get, getCommand, the address readers and getValidity decode the same buffer.
 */
package com.oblaria.knx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 ITELEGRAM bit structure:
 --------------------------------------------------------
 ITELEGRAM bit |  7     6   |   5      4     3     2   |    1     0
 --------------------------------------------------------+--------
 I Control     |  1     0   |   Repeat 1     P     P   |    0     0
 --------------------------------------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I Source Hi   |                      msb uint8            
 --------------+-----------------------------------+-------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I Source Lo   |                      lsb uint8            
 --------------+-----------------------------------+-------------------

ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I Dest Hi     |                    msb uint8            
 --------------+-----------------------------------+-------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I Dest Lo     |                    lsb uint8            
 --------------+-----------------------------------+-------------------

ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I NPCI        |   AT    rrr                        lll
 --------------+-----------------------------------+-------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I TPCI & APCI |   00  |  TPCI + sss             E      ss
 --------------+-----------------------------------+-------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I APCI (data) |           indicates the contents of the pdu
 --------------+-----------------------------------+-------------------
ITELEGRAM bit |  7     6     5     4     3     2   |   1     0
 -------------+----------------------------------+------------
 I Checksum    |                    checksum uint8           
 --------------+-----------------------------------+-------------------
 P: priority
 r: 3-bit repeat count
 l: 4-bit data length
 */

public class IOKnxTelegram extends ByteArrayOutputStream {

	/**
	 * Sizes in bytes: 9 = 6-byte header + 2 command bytes + checksum, and 23 = 6 + 16 + 1;
	 * LENGTH_OFFSET (8) is a base the accessors below subtract from to get their index bounds.
	 */
	static byte KNX_TELEGRAM_HEADER_SIZE = 6;
	static byte KNX_TELEGRAM_MIN_SIZE = 9;
	static byte KNX_TELEGRAM_PAYLOAD_MAX_SIZE = 16;
	public static byte KNX_TELEGRAM_MAX_SIZE = 23;
	static byte KNX_TELEGRAM_LENGTH_OFFSET = 8;

	/**
	 * Control byte checks: valid when (c & 0x13) == 0x10 and (c & 0xC0) == 0x80; the default 0x9C
	 * passes both (0x9C & 0x13 = 0x10, 0x9C & 0xC0 = 0x80) and has bit 0x20 clear.
	 */
	static byte CONTROL_FIELD_VALID_PATTERN = 0x10;
	static byte CONTROL_FIELD_PATTERN_MASK = 0x13;
	static byte CONTROL_FIELD_DEFAULT_VALUE = (byte) 0x9c;
	static byte CONTROL_FIELD_REPEATED_MASK = (byte) 0x20;
	static byte CONTROL_FIELD_STANDARD_FRAME_FORMAT = (byte) 0x80;
	static byte CONTROL_FIELD_FRAME_FORMAT_MASK = (byte) 0xc0;
	static byte CONTROL_FIELD_PRIORITY_MASK = (byte) 0x0c;

	/**
	 * Routing byte: address-type bit 0x80, a 3-bit counter in 0x70 and the payload length in the
	 * low nibble; the default 0xE1 has the type bit set, counter 6 and length 1.
	 */
	static byte ROUTING_FIELD_DEFAULT_VALUE = (byte) 0xe1;
	static byte ROUTING_FIELD_TARGET_ADDRESS_TYPE_MASK = (byte) 0x80;
	static byte ROUTING_FIELD_COUNTER_MASK = (byte) 0x70;
	static byte ROUTING_FIELD_PAYLOAD_LENGTH_MASK = (byte) 0x0f;

	/**
	 * Command split: byte 6 must have its top two bits clear and holds command bits 3-2 in 0x03;
	 * byte 7 holds command bits 1-0 in 0xC0 and up to six data bits in 0x3F.
	 */
	static byte COMMAND_FIELD_VALID_PATTERN = (byte) 0x00;
	static byte COMMAND_FIELD_PATTERN_MASK = (byte) 0xc0;
	static byte COMMAND_FIELD_LOW_DATA_MASK = (byte) 0x3f;
	static byte COMMAND_FIELD_LOW_COMMAND_MASK = (byte) 0xc0;
	static byte COMMAND_FIELD_HIGH_COMMAND_MASK = (byte) 0x03;

	/**
	 * Outcomes of getValidity; INCORRECT_PAYLOAD_LENGTH covers both a zero length field and a
	 * stream too short for that length.
	 */
	public enum IOKnxTelegramValidity {
		KNX_TELEGRAM_VALID, KNX_TELEGRAM_INVALID_CONTROL_FIELD, KNX_TELEGRAM_UNSUPPORTED_FRAME_FORMAT,

		KNX_TELEGRAM_INCORRECT_PAYLOAD_LENGTH, KNX_TELEGRAM_INVALID_COMMAND_FIELD, KNX_TELEGRAM_UNKNOWN_COMMAND,

		KNX_TELEGRAM_INCORRECT_CHECKSUM

	};

	/**
	 * Each value is a 4-bit command number split across bytes 6 and 7; NONE (-1) stands for any
	 * code fromInt cannot match.
	 */
	public enum IOKnxCommand {
		KNX_COMMAND_VALUE_NONE(-1), KNX_COMMAND_VALUE_READ(0), KNX_COMMAND_VALUE_RESPONSE(1), KNX_COMMAND_VALUE_WRITE(
				2), KNX_COMMAND_MEMORY_WRITE(10);

		private final int value;

		private IOKnxCommand(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}

		/**
		 * Linear scan over the constants; an unmatched code such as 5 yields
		 * KNX_COMMAND_VALUE_NONE rather than an exception.
		 */
		public static IOKnxCommand fromInt(int value) throws ClassCastException {

			for (IOKnxCommand e : IOKnxCommand.values())
				if (e.intValue() == value)
					return e;

			return IOKnxCommand.KNX_COMMAND_VALUE_NONE;
		}
	}

	IOKnxCommand command;

	/**
	 * Builds the 9-byte, length-1 telegram with no value, the form every value overload except the
	 * byte[] one falls back to for READ.
	 */
	private void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup) throws IOException {

		this.reset();
		// After reset, size() is 0, so this writes 9 zero bytes. That grows buf if needed, sets
		// count to 9 and zeroes bytes 0-8, which the later &= and |= rely on.
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		// The source address puts main in the high nibble and middle in the low nibble (1/2/3 ->
		// 0x12, 0x03), so each must be 0-15 to round-trip through getSourceAddressStr.
		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		// Destination uses a 5/3 split instead (1/2/3 -> 0x0A, 0x03), matching
		// getDestinationAddressStr; a middle above 7 spills into main.
		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		// Must come before calculateChecksum, which reads the length back from byte 5.
		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		// Command bits 3-2 go to byte 6: MEMORY_WRITE 10 >> 2 = 2, while READ, RESPONSE and WRITE
		// give 0.
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		// The byte cast keeps command bits 1-0 at the top of byte 7: RESPONSE 1 -> 0x40, WRITE 2
		// -> 0x80, MEMORY_WRITE 10 -> 0x280 -> 0x80, with byte 6 telling the last two apart.
		buf[7] |= (byte) (command.intValue() << 6);

		// XOR of bytes 0-7, inverted; a READ from 1/2/3 to 1/2/3 is 9C 12 03 0A 03 E1 00 00, XOR
		// 0x65, checksum 0x9A.
		buf[8] = calculateChecksum();

	}

	/**
	 * Same frame as the private set, plus bit 0 of byte 7 set when repeat is true (WRITE -> 0x81);
	 * READ is delegated, so repeat is dropped for it.
	 */
	public void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, boolean repeat)
			throws IOException {
		// A READ carries no value, so this early return, repeated in each value overload, ignores
		// the argument and builds the plain 9-byte form.
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}

		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);
		buf[7] |= (byte) (repeat ? (1) : (0));

		buf[8] = calculateChecksum();

	}

	/**
	 * Puts the value's low two bits into byte 7 beside the command bits; WRITE with value 3 gives
	 * byte 7 = 0x83.
	 */
	public void set2Bit(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);
		buf[7] |= (byte) (value & 0x3);

		buf[8] = calculateChecksum();

	}

	/**
	 * Three-bit variant: value & 0x7, so 9 is stored as 1.
	 */
	public void set3Bit(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);
		buf[7] |= (byte) (value & 0x7);

		buf[8] = calculateChecksum();

	}

	/**
	 * Four-bit variant; WRITE with 0x1F stores 0x0F, giving byte 7 = 0x8F.
	 */
	public void set4Bit(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);
		buf[7] |= (byte) (value & 0xf);

		buf[8] = calculateChecksum();

	}

	/**
	 * Six-bit variant, the widest that fits beside the two command bits in byte 7; a byte of -1
	 * stores 0x3F.
	 */
	public void set6Bit(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(1);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);
		buf[7] |= (byte) (value & 0x3f);

		buf[8] = calculateChecksum();

	}

	/**
	 * One full data byte after the command: 10 bytes in total, length field 2, the value at byte 8
	 * and the checksum at byte 9.
	 */
	public void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE + 1 - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(2);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);

		buf[8] = value;

		buf[9] = calculateChecksum();

	}

	/**
	 * Two-byte payload: length 3, the short's big-endian bytes at 8-9 (0x1234 -> 0x12, 0x34) and
	 * the checksum at 10.
	 */
	public void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, short value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE + 2 - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(3);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);

		double m = value * 100.0F;

		while (m < -2048)
			m /= 2;

		while (m > 2047)
			m /= 2;

		buf[8] = (byte) (value >> 8);
		buf[9] = (byte) (value & 0xff);

		buf[10] = calculateChecksum();

	}

	/**
	 * Copies an arbitrary payload after the command, and unlike the other overloads it does not
	 * special-case READ.
	 */
	public void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, byte[] payload)
			throws IOException {
		// Seven zero bytes cover indices 0-6, so count is 7 and the payload will start at index 7,
		// sharing byte 7 with the command's low bits.
		byte kdata[] = new byte[KNX_TELEGRAM_HEADER_SIZE + 1];

		this.reset();
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(payload.length);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		super.write(payload);

		// Keeps the low six bits of payload[0] and overlays command bits 1-0; this must follow the
		// payload write, which would otherwise overwrite them.
		buf[7] &= (COMMAND_FIELD_LOW_DATA_MASK);
		buf[7] |= (byte) (command.intValue() & 0x03) << 6;

		// Appended at index 7 + payload.length; calculateChecksum covers indices 0 to 6 + length,
		// which for payloads up to 15 bytes is every byte written so far.
		super.write(this.calculateChecksum());

	}

	/**
	 * Encodes value as a 2-byte float: sign bit 0x8000, a 4-bit exponent at bits 11-14 and the low
	 * 11 bits of the two's-complement mantissa of value * 100 / 2^exp. A null value throws
	 * NullPointerException when unboxed, except for READ.
	 */
	public void set(IOKnxCommand command, IOKnxGroupAddress sgroup, IOKnxGroupAddress dgroup, Double value)
			throws IOException {
		if (command == IOKnxCommand.KNX_COMMAND_VALUE_READ) {
			set(command, sgroup, dgroup);
			return;
		}
		this.reset();
		byte kdata[] = new byte[KNX_TELEGRAM_MIN_SIZE + 2 - super.size()];
		super.write(kdata);

		buf[0] = CONTROL_FIELD_DEFAULT_VALUE;

		buf[1] = (byte) ((sgroup.getMainGroup() << 4) | sgroup.getMiddleGroup());
		buf[2] = (byte) (sgroup.getSubGroup());

		buf[3] = (byte) ((dgroup.getMainGroup() << 3) | dgroup.getMiddleGroup());
		buf[4] = (byte) (dgroup.getSubGroup());

		setPayloadLenght(3);

		buf[6] = 0x00; // cleared before the high command bits are set
		buf[6] &= (~COMMAND_FIELD_HIGH_COMMAND_MASK);
		buf[6] |= (byte) (command.intValue() >> 2);

		buf[7] &= (~COMMAND_FIELD_LOW_COMMAND_MASK);
		buf[7] |= (byte) (command.intValue() << 6);

		double m = value * 100;
		int exp = 0;
		short ret = 0;

		// Halves until the scaled value fits the 12-bit signed mantissa range -2048..2047,
		// counting each halving as one exponent step.
		while (m < -2048) {
			m /= 2;
			exp++;
		}

		while (m > 2047) {
			m /= 2;
			exp++;
		}

		// Rounding happens after scaling, so each exponent step costs one bit of precision.
		m = Math.round(m);

		// Example: 21.5 -> 2150 -> 1075 with exp 1 -> 0x433 | 0x800 = 0x0C33, stored as 0x0C,
		// 0x33; -5 -> -500 -> 0x60C | 0x8000 = 0x860C.
		ret = (short) (((short) m) & 0x07ff);
		ret |= (short) exp << 11;

		if (m < 0)
			ret |= 0x8000;

		buf[8] = (byte) (ret >> 8);
		buf[9] = (byte) (ret & 0xff);

		buf[10] = calculateChecksum();

	}

	/**
	 * Decodes by the length field: 1 returns the six data bits of byte 7 as an Integer, 2 the
	 * unsigned byte 8 (0-255), 3 a Double from the 2-byte float, and anything else Integer -1.
	 */
	public Object get() {

		if (this.getPayloadLength() == 1) // it's a 6 bit value
			return (buf[7] & 63);
		else if (this.getPayloadLength() == 2) // it's an 8 bit value
			return convert(buf[8]);
		else if (this.getPayloadLength() == 3) // it's probably a float value
		{
			// Builds the 12-bit signed mantissa at the top of an int (sign from 0x80 of byte 8,
			// then its low three bits, then byte 9) so that the arithmetic >> 20 sign-extends it.
			int m = (convert(buf[8]) & 0x80) << 24; // sign bit
			m |= (convert(buf[8]) & 0x07) << 28;
			m |= convert(buf[9]) << 20;

			m = m >> 20;

			// The exponent is bits 6-3 of byte 8. Example: 0x0C, 0x33 -> mantissa 1075, exponent 1
			// -> 1075 * 2 * 0.01 = 21.5; 0x86, 0x0C -> -500, exponent 0 -> -5.0.
			return (double) (m * (1 << ((convert(buf[8]) & 0x78) >> 3))) * 0.01;
		}

		return -1;

	}

	/**
	 * This guard, and those in getCommandH and getCommandL, compare against buf.length, the buffer
	 * capacity (at least 32 with the inherited no-argument constructor), not the count of bytes
	 * written.
	 */
	public int getPayloadLength() {
		if (buf.length > KNX_TELEGRAM_LENGTH_OFFSET - 3)
			return convert(buf[5]) & ROUTING_FIELD_PAYLOAD_LENGTH_MASK;

		return -1;
	}

	public byte getCommandH() {

		if (buf.length > KNX_TELEGRAM_LENGTH_OFFSET - 2)
			return buf[6];

		return 0;
	}

	public byte getCommandL() {

		if (buf.length > KNX_TELEGRAM_LENGTH_OFFSET - 1)
			return buf[7];

		return 0;
	}

	/**
	 * Unsigned value of a byte: (byte) 0x9C, which is -100, gives 156.
	 */
	static int convert(byte value) {
		if (value < 0)
			return value + 256;

		return value;
	}

	/**
	 * Reads the last written byte, not a fixed offset; returns 0 when the length field is 0, as in
	 * a freshly constructed stream.
	 */
	public byte getChecksum() {
		if (this.getPayloadLength() > 0)
			return buf[super.size() - 1];

		return 0;
	}

	/**
	 * Covers HEADER_SIZE + length + 1 bytes, i.e. indices 0 through 6 + length, ending just before
	 * where the set methods place the checksum.
	 */
	public byte calculateChecksum() {

		int len = KNX_TELEGRAM_HEADER_SIZE + this.getPayloadLength() + 1;
		byte crc = 0;

		for (int i = 0; i < len; i++)
			crc ^= buf[i];

		return (byte) ~crc;
	}

	/**
	 * Rebuilds the command number from bits 1-0 at the top of byte 7 and bits 3-2 in the low two
	 * bits of byte 6; 0x02, 0x80 -> 2 + 8 = 10 = MEMORY_WRITE.
	 */
	public IOKnxCommand getCommand() {

		return IOKnxCommand
				.fromInt((((convert(this.getCommandL()) & convert(COMMAND_FIELD_LOW_COMMAND_MASK)) >> 6)
						+ ((convert(this.getCommandH()) & convert(COMMAND_FIELD_HIGH_COMMAND_MASK)) << 2)));

	}

	/**
	 * Returns c with 0x20 cleared (0xBC -> 0x9C); c is a parameter copy, so the caller's variable
	 * is unchanged, and a clear 0x20 bit is what isRepeated reads as repeated.
	 */
	static byte CONTROL_FIELD_SET_REPEATED(byte c) {
		return c &= (~CONTROL_FIELD_REPEATED_MASK);
	}

	/**
	 * Bytes 1-2 as a big-endian 16-bit number (0x12, 0x03 -> 0x1203 = 4611), or 0 when fewer than
	 * 3 bytes were written.
	 */
	public int getSourceAddress() {

		if (this.size() < KNX_TELEGRAM_LENGTH_OFFSET - 5)
			return 0;

		return (convert(buf[1 + 1]) + (convert(buf[1]) << 8));

	}

	/**
	 * Same for bytes 3-4, and needs at least 5 written bytes.
	 */
	public int getDestinationAddress() {

		if (this.size() < KNX_TELEGRAM_LENGTH_OFFSET - 3)
			return 0;

		return (convert(buf[3 + 1]) + (convert(buf[3]) << 8));

	}

	/**
	 * Inverse of the 5/3 destination packing in the set methods (0x0A, 0x03 -> "1/2/3"); with 4 or
	 * fewer written bytes it yields "0/0/0".
	 */
	public String getDestinationAddressStr() {
		int high = 0, low = 0;

		if (this.size() > KNX_TELEGRAM_LENGTH_OFFSET - 4) {
			high = convert(buf[3]);
			low = convert(buf[4]);
		}
		int subgroup = low;
		int maingroup = high >> 3;
		int secondgroup = high & 7;

		return String.format("%d/%d/%d", maingroup, secondgroup, subgroup);
	}

	/**
	 * Inverse of the 4/4 source packing (0x12, 0x03 -> "1/2/3"); with 2 or fewer written bytes it
	 * yields "0/0/0".
	 */
	public String getSourceAddressStr() {
		int high = 0, low = 0;

		if (this.size() > KNX_TELEGRAM_LENGTH_OFFSET - 6) {
			high = convert(buf[1]);
			low = convert(buf[2]);
		}

		int subgroup = low;
		int maingroup = high >> 4;
		int secondgroup = high & 0x0f;

		return String.format("%d/%d/%d", maingroup, secondgroup, subgroup);
	}

	/**
	 * Rewrites the whole routing byte as 0xE0 plus the low nibble of len, replacing any counter
	 * value already there; 3 -> 0xE3, while 16 would store 0.
	 */
	private void setPayloadLenght(int len) throws IOException {
		buf[5] = ROUTING_FIELD_DEFAULT_VALUE;
		buf[5] &= (~ROUTING_FIELD_PAYLOAD_LENGTH_MASK);
		buf[5] |= (len & ROUTING_FIELD_PAYLOAD_LENGTH_MASK);
	}

	/**
	 * Checks run in a fixed order and the first failure is returned; the length checks come before
	 * the checksum check, which relies on that length.
	 */
	public IOKnxTelegramValidity getValidity() {
		if ((buf[0] & CONTROL_FIELD_PATTERN_MASK) != CONTROL_FIELD_VALID_PATTERN)
			return IOKnxTelegramValidity.KNX_TELEGRAM_INVALID_CONTROL_FIELD;

		// Bits 7-6 must be 10, the only frame format accepted.
		if ((buf[0] & CONTROL_FIELD_FRAME_FORMAT_MASK) != CONTROL_FIELD_STANDARD_FRAME_FORMAT)
			return IOKnxTelegramValidity.KNX_TELEGRAM_UNSUPPORTED_FRAME_FORMAT;

		if (getPayloadLength() <= 0)
			return IOKnxTelegramValidity.KNX_TELEGRAM_INCORRECT_PAYLOAD_LENGTH;

		// The stream must hold at least the header, the bytes the length field counts and one
		// more.
		if (super.size() < KNX_TELEGRAM_HEADER_SIZE + getPayloadLength() + 1)
			return IOKnxTelegramValidity.KNX_TELEGRAM_INCORRECT_PAYLOAD_LENGTH;

		if ((getCommandH() & COMMAND_FIELD_PATTERN_MASK) != COMMAND_FIELD_VALID_PATTERN)
			return IOKnxTelegramValidity.KNX_TELEGRAM_INVALID_COMMAND_FIELD;

		if (getChecksum() != calculateChecksum())
			return IOKnxTelegramValidity.KNX_TELEGRAM_INCORRECT_CHECKSUM;

		IOKnxCommand command = getCommand();
		// NONE, which fromInt returns for any unmatched code, fails here.
		if (command != IOKnxCommand.KNX_COMMAND_VALUE_READ && command != IOKnxCommand.KNX_COMMAND_VALUE_RESPONSE
				&& command != IOKnxCommand.KNX_COMMAND_VALUE_WRITE && command != IOKnxCommand.KNX_COMMAND_MEMORY_WRITE)
			return IOKnxTelegramValidity.KNX_TELEGRAM_UNKNOWN_COMMAND;

		return IOKnxTelegramValidity.KNX_TELEGRAM_VALID;
	}

	/**
	 * True when bit 0x20 is clear, so the default control byte 0x9C reports repeated.
	 */
	public boolean isRepeated() {
		return (buf[0] & CONTROL_FIELD_REPEATED_MASK) == 0;
	}

	/**
	 * ORing with 0x2C masks out the repeat bit and both priority bits, and the rest must match
	 * 0xBC; 0x9C and 0xB0 pass, 0x9D does not.
	 */
	public static boolean checkKNXControlByte(byte c) {
		return ((byte) (c | 0x2c)) == (byte) 0xbc;
	}

	/**
	 * get never returns null, so calling toString on its result cannot throw here.
	 */
	@Override
	public String toString() {

		return "cmd:"+getCommand().toString()
		+" Length:"+getPayloadLength()
		+" Value:"+get().toString()
		+"Src Addr:"+getSourceAddressStr()+" Dst Addr:"+getDestinationAddressStr();
	}

}
