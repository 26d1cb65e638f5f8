package com.ixrono.wrapper;

/**
 * Gain for signed 16-bit little-endian PCM.
 */
public class MMSVolumeFilter {

    /**
     * Multiplies every sample by factor in place, clipping at the 16-bit limits, and returns the
     * same array.
     */
    public static byte[] volume(byte[] pcm, double factor) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            int value = (int) Math.round(sample * factor);
            if (value > Short.MAX_VALUE)
                value = Short.MAX_VALUE;
            else if (value < Short.MIN_VALUE)
                value = Short.MIN_VALUE;
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }
}
