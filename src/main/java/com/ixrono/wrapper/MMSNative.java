/*
 * Loads the IxroNo library when the class is initialized and holds each wrapper's native handle,
 * which is -1 until it is set.
 */
package com.ixrono.wrapper;

public abstract class MMSNative {
    protected long nativeId=-1;
    static{
        try{
            System.loadLibrary("IxroNo");
        }
        catch (Exception ex){
            ex.printStackTrace();;
        }
    }
    public long getNativeId(){
        return nativeId;
    }

}
