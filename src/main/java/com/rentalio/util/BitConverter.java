/*
 * Converts between numbers and byte arrays through ByteBuffer, combines byte arrays bitwise, and
 * renders bytes as hex text. Every number conversion sets BIG_ENDIAN, so the most significant byte
 * comes first.
 */
package com.rentalio.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {
    public static void main(String[] args) {
        byte[] b0 = getBytes((long) 0xFF);
        byte[] b1 = getBytes((long) 0x2515);
        b0 = andWith(b0, b1);

        long l = getLong(b0);
    }

    /**
     * Each pair of characters becomes one byte, e.g. "0aFF" gives 0x0A and 0xFF; an odd length
     * makes the last substring throw StringIndexOutOfBoundsException.
     */
    public static byte[] getHex(String hex) {
        byte[] result = new byte[hex.length() / 2];

        for (int i = 0; i < hex.length(); i += 2)
            result[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        return result;
    }

    /**
     * E.g. 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
     */
    public static byte[] getBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Integer.SIZE is in bits
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    public static byte[] getBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE); // Long.SIZE is in bits
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(value);
        return buffer.array();
    }

    public static byte[] getBytes(float d) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putFloat(d);
        return byteBuffer.array();
    }

    /**
     * Reads from the start of b; too few bytes throw BufferUnderflowException and extra bytes are
     * ignored.
     */
    public static Float getFloat(byte[] b) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return byteBuffer.getFloat();
    }


    public static Double getDouble(byte[] b) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return byteBuffer.getDouble();
    }


    public static int getInt(byte[] b) {

        ByteBuffer b1 = ByteBuffer.wrap(b);
        b1.order(ByteOrder.BIG_ENDIAN);
        return b1.getInt();

    }
    /**
     * The wrapped buffer's position is offset and its limit offset+length, so four bytes are read
     * from offset and length must be at least 4.
     */
    public static int getInt(byte[] buffer, int offset,int length) {

        ByteBuffer b1 = ByteBuffer.wrap(buffer, offset,length);
        b1.order(ByteOrder.BIG_ENDIAN);
        return b1.getInt();

    }
    /**
     * The short is sign-extended to int, e.g. bytes 0xFF 0xFE give -2.
     */
    public static int getShort(byte[] buffer, int offset,int length) {
        ByteBuffer b1 = ByteBuffer.wrap(buffer, offset,length);
        b1.order(ByteOrder.BIG_ENDIAN);
        return b1.getShort();

    }

    public static long getLong(byte[] b) {


        ByteBuffer b1 = ByteBuffer.wrap(b);
        b1.order(ByteOrder.BIG_ENDIAN);
        return b1.getLong();
    }

    /**
     * Aligns both arrays at index 0: the result takes the longer length, overlapping bytes are
     * ANDed and the longer array's tail is copied unchanged, e.g. {0xFF} with {0x0F, 0x33} gives
     * {0x0F, 0x33}.
     */
    public static byte[] andWith(byte[] b0, byte[] b1) {
        byte[] result = new byte[Math.max(b0.length, b1.length)];
        if (b0.length < b1.length) {
            System.arraycopy(b1, 0, result, 0, b1.length);
            for (int i = 0; i < b0.length; i++) {
                result[i] = (byte) (b0[i] & b1[i]);
            }
        } else {
            System.arraycopy(b0, 0, result, 0, b0.length);
            for (int i = 0; i < b1.length; i++) {
                result[i] = (byte) (b0[i] & b1[i]);
            }

        }
        return result;
    }

    /**
     * Same layout as andWith but with OR; the longer array's tail is copied as is.
     */
    public static byte[] orWith(byte[] b0, byte[] b1) {
        byte[] result = new byte[Math.max(b0.length, b1.length)];
        if (b0.length < b1.length) {
            System.arraycopy(b1, 0, result, 0, b1.length);
            for (int i = 0; i < b0.length; i++) {
                result[i] = (byte) (b0[i] | b1[i]);
            }
        } else {
            System.arraycopy(b0, 0, result, 0, b0.length);
            for (int i = 0; i < b1.length; i++) {
                result[i] = (byte) (b0[i] | b1[i]);
            }

        }
        return result;
    }


    /**
     * Flips only the bits up to the highest set one, e.g. 10 (1010) uses mask 15 and gives 5
     * (0101); a negative value gets a mask of all ones and is fully inverted, and 0 stays 0.
     */
    public static long not(long l) {
        return l == 0 ? 0 : ~l & ((Long.highestOneBit(l) << 1) - 1);
    }

    public static String toString(byte[] buffer, String format) {
        int length = buffer.length;

        String result = "";
        for (int i = 0; i < length; i++) {
            result += String.format(format, buffer[i]);
        }
        return result;
    }

    /**
     * Writes each byte as two hex digits joined by dashes, e.g. "0A-FF"; an empty buffer makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static String toString(byte[] buffer) {
        int length = buffer.length;
        String result = "";
        for (int i = 0; i < length; i++) {
            result += String.format("%02X-", buffer[i]);
        }
        return result.substring(0, result.length() - 1);
    }

    public static String toString(byte[] buffer, int index, int length) {

        String result = "";
        for (int i = index; i < index + length; i++) {
            result += String.format("%02X-", buffer[i]);
        }
        return result.substring(0, result.length() - 1);
    }

    public static int toInt(byte[] buffer, int index, int length) {
        ByteBuffer intB = ByteBuffer.wrap(buffer, index, length);

        intB.order(ByteOrder.BIG_ENDIAN);
        return intB.getInt();
    }

}
