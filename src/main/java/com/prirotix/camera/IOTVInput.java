/*
 * Process-wide singleton over a native input handle: the handle is created once, when the class
 * loads, and open goes through the native library.
 */
package com.prirotix.camera;

import com.prirotix.io.IONative;

import java.io.IOException;

public class IOTVInput extends IONative {

    /**
     * Built eagerly at class load, so nativeCreate runs once.
     */
    static IOTVInput instance = new IOTVInput();

    private IOTVInput() {
        this.nativeId = this.nativeCreate();
    }

    public static IOTVInput getInstance() {
        return instance;
    }

    @Override
    protected boolean IOClose() throws IOException {
        // Returning false makes IONative.close set opened back to true, so this input stays marked
        // open.
        return false;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        return this.nativeOpen(this.nativeId);
    }

    private native boolean nativeClose(long nativeId);

    private native long nativeCreate();

    private native boolean nativeOpen(long nativeId);

    private native void nativeRelease(long nativeId);

}
