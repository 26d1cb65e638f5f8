/*
 * Stand-in for Play services' vision API (com.google.android.gms:play-services-vision), which
 * needs the Play-services runtime: one code found in a frame.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;
}
