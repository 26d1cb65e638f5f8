/*
 * Stand-in for Play services' vision API (com.google.android.gms:play-services-vision), which
 * needs the Play-services runtime and a camera: opens the camera facing the requested way with
 * android.hardware.Camera and gives each preview frame to the detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    final Detector<?> detector;
    int facing = CAMERA_FACING_BACK;
    boolean autoFocus;
    int requestedWidth;
    int requestedHeight;
    private Camera camera;

    CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            source.autoFocus = autoFocus;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /**
     * Opens the camera with the preview size nearest the requested one.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null)
            return this;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                id = i;
        }
        if (id < 0)
            throw new IOException("Could not find requested camera.");
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight) < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight))
                    best = size;
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        // Detection runs inside the preview callback, once per frame, on the thread the camera
        // delivers callbacks to; the Play services source passes frames to a worker thread of its
        // own and drops those that arrive while it is busy.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                detector.receiveFrame(data, size.width, size.height);
            }
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Only stops the camera here; Play services' release also releases the detector.
     */
    public void release() {
        stop();
    }
}
