/*
 * Base for native GPIO lines. Opening creates a native handle from the line type and name, then
 * opens it; if that fails the handle is released and the failure is logged. Closing always
 * releases the handle. Subclasses read and write the line through nativeGet and nativePut with
 * nativeId, and the nonc flag lets them invert the logical level.
 */
package com.prirotix.gpio;

import com.prirotix.io.IONative;
import com.utils.log.IOLog;

import java.io.IOException;

public abstract class IOGpio extends IONative {
    /**
     * When true, IOGpioInput.get() and IOGpioOutput.put(boolean) invert the level.
     */
    private boolean nonc = false;
    int type;
    String gpio;
    protected String id = "";

    protected IOGpio(int type, String gpioName) {
        super();
        this.type = type;
        this.gpio = gpioName;
    }

    public String getId() {
        return id;
    }

    public String getGpioName() {
        return gpio;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        boolean retval = false;
        // A fresh handle is created on every open, replacing any earlier nativeId.
        this.nativeId = this.nativeCreate(this.type, this.gpio);
        retval = this.nativeOpen(this.nativeId);
        if (!retval) {
            this.release();
            IOLog.log(gpio + " not opened!");
        } else {
            IOLog.log(gpio + " opened!");
        }
        return retval;
    }

    @Override
    protected boolean IOClose() throws IOException {
        this.release();
        // Reports success whatever nativeRelease did, so IONative marks the line closed.
        return true;
    }

    public void release() throws IOException {
        this.nativeRelease(this.nativeId);
    }

    public boolean getNonc() {
        return nonc;
    }

    public void setNonc(boolean nonc) {
        this.nonc = nonc;
    }

    private native long nativeCreate(int type, String gpioName);

    private native boolean nativeOpen(long nativeId);

    private native boolean nativeClose(long nativeId);

    private native void nativeRelease(long nativeId);

    protected native boolean nativeGet(long nativeId);

    protected native void nativePut(long nativeId, boolean value);

}
