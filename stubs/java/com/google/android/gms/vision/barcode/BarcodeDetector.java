/*
 * Stand-in for Play services' vision API (com.google.android.gms:play-services-vision), which
 * needs the Play-services runtime: finds QR codes in preview frames with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    final int formats;

    BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> items = new SparseArray<Barcode>();
        // Only QR codes are sought, one per frame at key 0, and formats 0 finds nothing; Play
        // services finds every code of each format, with 0 meaning all.
        if ((formats & Barcode.QR_CODE) == 0)
            return items;
        try {
            Barcode barcode = new Barcode();
            barcode.displayValue = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)))).getText();
            items.append(0, barcode);
        } catch (ReaderException e) {
            // no code in this frame
        }
        return items;
    }
}
