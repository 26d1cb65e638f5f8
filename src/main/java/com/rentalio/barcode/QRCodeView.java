/*
 * Shows a back-camera preview on this surface and reports decoded QR code text to a listener. The
 * constructor registers a surface callback and builds the barcode detector. The camera source is
 * built and started only in startIfReady, once the surface exists. Surface destruction stops and
 * releases it and also drops the detector, so the next surfaceCreated rebuilds both. The
 * detector's processor forwards one detected code's display value, a tap reapplies
 * continuous-video focus through reflection, and a failed camera start is reported as
 * cameraNotFound.
 */
package com.rentalio.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

public class QRCodeView extends SurfaceView {
    private static final String TAG = "CameraSourcePreview";

    /**
     * Host callbacks; onQRCodeRead fires for every detection batch that holds at least one code,
     * so the same text can arrive many times while a code stays in view.
     */
    public interface OnQRCodeReadListener {
        public void onQRCodeRead(String text);
        public void cameraNotFound();
    }

    private Context mContext;
    private CameraSource mCameraSource;
    private BarcodeDetector mBarcodeDetector;
    private OnQRCodeReadListener mOnQRCodeReadListener;

    private boolean mStartRequested;
    /**
     * True between surfaceCreated and surfaceDestroyed; startIfReady does nothing while it is
     * false.
     */
    private boolean mSurfaceAvailable;


    public void setOnQRCodeReadListener(OnQRCodeReadListener mOnQRCodeReadListener) {
        this.mOnQRCodeReadListener = mOnQRCodeReadListener;
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        SurfaceCallback callback = new SurfaceCallback();
        getHolder().addCallback(callback);

        setupBarcodeDetector();
        setupCameraSource();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While mCameraSource is null (before the surface exists or after release), the
                // reflective read fails, cameraFocus returns false and the tap has no effect.
                QRCodeView.cameraFocus(mCameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        });
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before starting, because startIfReady checks this flag.
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                if (mOnQRCodeReadListener != null)
                    mOnQRCodeReadListener.cameraNotFound();
            } catch (IOException e) {
                if (mOnQRCodeReadListener != null)
                    mOnQRCodeReadListener.cameraNotFound();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceAvailable = false;
            // Stop comes before release; release nulls the source and the detector, so a later
            // surfaceCreated builds fresh ones.
            stop();
            release();
        }
    }

    private void setupCameraSource() {
    }

    private void setupBarcodeDetector() {
        mBarcodeDetector = new BarcodeDetector.Builder(getContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        mBarcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only valueAt(0) is reported, the entry with the lowest key in the SparseArray;
                // any other codes in the same frame are ignored.
                if (barcodes.size() != 0) {
                    String data = barcodes.valueAt(0).displayValue;
                    if (mOnQRCodeReadListener != null) mOnQRCodeReadListener.onQRCodeRead(data);
                }
            }
        });

        // Only a warning is logged, and the detector is still handed to the camera source.
        if (!mBarcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
        }
    }

    // Sets the focus mode on the Camera held privately inside the CameraSource, found via reflection
    private static boolean cameraFocus(CameraSource cameraSource, String focusMode) {
        // Uses the first declared field of type Camera. Returns true only after the parameters are
        // applied, and false if the camera is not open yet, the read fails or setParameters
        // throws; the outer catch absorbs such runtime errors.
        try {
            for (Field field : CameraSource.class.getDeclaredFields()){
                if (field.getType() == Camera.class){
                    field.setAccessible(true);

                    try {
                        Camera camera = (Camera) field.get(cameraSource);
                        if (camera != null) {
                            Camera.Parameters params = camera.getParameters();
                            params.setFocusMode(focusMode);
                            camera.setParameters(params);
                            return true;
                        }
                        return false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    // Stops the search after the first Camera field, even when reading it failed.
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        // The detector is cleared only when a camera source existed.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
            mBarcodeDetector = null;
        }
    }

    private void startIfReady() throws IOException, SecurityException {
        if (mSurfaceAvailable) {
            if (mBarcodeDetector == null) {
                setupBarcodeDetector();
            }
            // The preview size requested is the view's current size, which is known once the
            // surface exists.
            mCameraSource = new CameraSource.Builder(getContext(), mBarcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(getWidth(), getHeight())
                    .setAutoFocusEnabled(true)
                    .build();
            // Can throw IOException or SecurityException, which surfaceCreated turns into
            // cameraNotFound.
            mCameraSource.start(getHolder());
        }
    }
}
