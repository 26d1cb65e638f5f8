package com.ixrono.wrapper;

/**
 * Video codec with its native codec id.
 */
public enum MMSVideoCodec {
    H264(27);

    private final int index;

    MMSVideoCodec(int index) {
        this.index = index;
    }

    public int intValue() {
        return this.index;
    }
}
