/*
 * Assigns each supported brand a fixed integer code from 1 to 13, and fromInt maps a code back to
 * its brand.
 */
package com.valnenor.gateway;

public enum IOVRFBrands {
    Midea(1),
    Daikin(2),
    Toshiba(3),
    Mitsubishi(4),
    Mitsubishi_Heavy(5),
    Panasonic(6),
    Hitachi(7),
    LG(8),
    LG_SLAVE(9),
    Samsung(10),
    Chigo(11),
    MideaControlPanel(12),
    Mitsubishi_Heavy_old(13);

    private final int value;

    private IOVRFBrands(int value) {
        this.value = value;
    }

    /**
     * Get int value
     */
    public int intValue() {
        return value;
    }

    /**
     * Scans values() in order; a code with no match, such as 0 or 14, throws ClassCastException
     * instead of returning null.
     */
    public static IOVRFBrands fromInt(int value) throws ClassCastException {
        for(IOVRFBrands t : values() ) {
            if(t.intValue() == value) {
                return t;
            }
        }
        throw new ClassCastException();
    }
}
