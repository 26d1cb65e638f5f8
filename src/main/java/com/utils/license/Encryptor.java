package com.utils.license;

import java.nio.charset.StandardCharsets;

/**
 * Turns a text into hex digits of its UTF-8 bytes and back; decrypt answers null for what is not such text.
 */
public class Encryptor {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encrypt(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static String decrypt(String text) {
		if (text == null || text.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(text.charAt(i * 2), 16);
			int low = Character.digit(text.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return new String(data, StandardCharsets.UTF_8);
	}
}
