/*
 * Opens the device camera through one shared instance, sets its preview rate and runs a buffered
 * preview onto an optional SurfaceView. open and close take the same lock and update the opened
 * flag, so startVideo and stopVideo run once per change of state. setSurfaceView must be called
 * before open, because the view's holder is read only when the preview starts. Frames arrive in
 * three recycled buffers and are handed straight back after the gap between them is logged.
 */
package com.rentalio.camera.preview;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rentalio.utils.DateUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CameraHelper {
    /**
     * Created eagerly; the private constructor keeps any other instance from being made.
     */
    private static CameraHelper instance = new CameraHelper();
    /**
     * Serialises open and close so two callers cannot both start or both stop the camera.
     */
    private ReentrantLock lock = new ReentrantLock();
    SurfaceView mVideoCaptureView = null;
    //摄像头
    Camera mCamera;
    //是否已打开
    protected boolean opened = false;

    private CameraHelper(){}

    public static CameraHelper getInstance(){
        return instance;
    }

    private boolean startVideo() {
        try {

            // Camera.open with no argument takes the first back-facing camera and throws
            // RuntimeException when it cannot connect, which is reported here as a failed start.
            mCamera = Camera.open();
        }
        catch (RuntimeException e)
        {
            Log.e("CameraTest","Camera Open filed");
            return false;
        }
        mCamera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
            }
        });


        // Rotates only the on-screen preview by 90 degrees; the frame bytes passed to the callback
        // are not rotated.
        mCamera.setDisplayOrientation(90);

        Camera.Parameters parameters = mCamera.getParameters();
        //设置预览帧速
        parameters.setPreviewFrameRate(30);
        // Range values are scaled by 1000, so this asks for 15 to 30 frames per second.
        parameters.setPreviewFpsRange(15000, 30000);
        // The supported ranges and sizes below are written to the verbose log only.
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        for (int[] supportedPreviewRate : supportedPreviewFpsRanges) {
            StringBuffer value = new StringBuffer("supportedPreviewRate: ");
            for (int rate : supportedPreviewRate) {
                value.append(rate + ", ");
            }
            Log.v("CameraTest", value.toString());
        }
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            Log.v("CameraTest", "supportedPreviewSize.width = " + supportedPreviewSize.width +
                    "supportedPreviewSize.height = " + supportedPreviewSize.height);
        }
        try {
            // Parameters take effect only here; if the device rejects them the camera is released
            // and nulled so a later open can retry.
            mCamera.setParameters(parameters);
        }
        catch (RuntimeException e)
        {
            Log.e("CameraTest","Camera setParameters failed");
            mCamera.release();
            mCamera = null;
            return false;
        }
        // A null holder is passed when no view was set, and any error from setPreviewDisplay is
        // swallowed.
        SurfaceHolder mSurfaceHolder = mVideoCaptureView != null ? mVideoCaptureView.getHolder() : null;
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        }
        catch (Throwable e) {
        }
        Log.v("CameraTest","Camera PreviewFrameRate = " + mCamera.getParameters().getPreviewFrameRate());
        // One frame in bytes: width * height * bits per pixel / 8
        Camera.Size bestSize = mCamera.getParameters().getPreviewSize();
        // Size of one frame, for example a 640x480 preview in NV21 at 12 bits per pixel gives 640
        // * 480 * 1.5 = 460800 bytes.
        int previewBufferSize = (int) (bestSize.height *
                bestSize.width *
                (ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8.0));
        // Three buffers are queued so the camera can fill one while others wait; when none is
        // queued, frames are dropped.
        mCamera.addCallbackBuffer(new byte[previewBufferSize]);
        mCamera.addCallbackBuffer(new byte[previewBufferSize]);
        mCamera.addCallbackBuffer(new byte[previewBufferSize]);
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            private long timestamp = 0;
            // Logs the tick gap since the previous frame, then returns the buffer to the queue so
            // capture continues; the first gap is measured from zero.
            public synchronized void onPreviewFrame(byte[] data, Camera camera) {
                Log.v("CameraTest", "Time Gap = " + (DateUtils.getTickCount()-timestamp));
                timestamp = DateUtils.getTickCount();
                try
                {
                    camera.addCallbackBuffer(data);
                }
                catch (Exception e)
                {
                    Log.e("CameraTest","addCallbackBuffer error");
                    return;
                }
            }
        });
        try
        {
            // A failure to start the preview releases the camera, leaving mCamera null and open
            // reporting false.
            mCamera.startPreview();
        }
        catch (Throwable e)
        {
            mCamera.release();
            mCamera = null;
            return false;
        }
        return true;
    }

    private void stopVideo()
    {
        // Nothing to stop when startVideo failed or the camera was already released.
        if(mCamera == null)
            return;
        try {
            // Preview is stopped, the display and callback detached, and only then the camera
            // released; setPreviewDisplay is the call that declares IOException.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(null);
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mCamera = null;
    }

    public boolean open(){
        try
        {
            lock.lock();
            // Already open, so the running preview is reused and true is returned.
            if(opened)
                return true;
            // opened takes the start result, so a failed start leaves the helper closed and the
            // next open tries again.
            opened = startVideo();
            return opened;
        }
        finally {
            lock.unlock();
        }
    }

    public boolean close(){
        try {

            lock.lock();
            // Closing a helper that is not open reports success.
            if(opened == false)
                return true;
            stopVideo();
            opened = false;
            // Always true here, since opened was just cleared.
            return opened == false;
        }finally {
            lock.unlock();
        }

    }

    public void setSurfaceView(SurfaceView surfaceView) throws Exception {
        // Only allowed while closed, because the view's holder is attached to the camera during
        // startVideo.
        if(opened)
            throw new Exception("Device is opened!!!");
        mVideoCaptureView = surfaceView;
    }

    public SurfaceView getSurfaceView() {
        return mVideoCaptureView;
    }
}
