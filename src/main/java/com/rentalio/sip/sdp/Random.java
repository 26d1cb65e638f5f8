/*
 * Produces random strings of a given length, either letters and digits or digits only, drawing
 * each character from one shared SecureRandom.
 */
package com.rentalio.sip.sdp;

import java.security.SecureRandom;

/** Random tokens for branches, session ids and Call-IDs. */
public class Random
{
    private static final SecureRandom random = new SecureRandom();
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** letters and digits */
    public static String nextString(int length)
    {
        return next(CHARS, length);
    }

    /** digits only */
    public static String nextNumString(int length)
    {
        // The first 52 characters are letters, so the substring from index 52 leaves only the ten
        // digits.
        return next(CHARS.substring(52), length);
    }

    private static String next(String chars, int length)
    {
        StringBuilder text = new StringBuilder(length);
        // Each index is uniform over the alphabet; a length of zero gives an empty string.
        for (int i = 0; i < length; i++)
            text.append(chars.charAt(random.nextInt(chars.length())));
        return text.toString();
    }
}
