/*
 * Base class for bus devices. Subclasses implement IORead, IOWrite and initialize, and the public
 * read and write call them while holding one ReentrantLock per instance, so a read and a write on
 * the same device never run at once. Callback listeners are kept in a plain list for subclasses to
 * notify with an IOValue and an IOModule.
 */
package com.oblaria.device;

import com.oblaria.IOBusType;
import com.prirotix.io.IOModule;
import com.prirotix.io.IONative;
import com.valnenor.gateway.IOValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IODevice extends IONative {

    public interface OnCallbackListener {
        void onCallback(IOValue value,IOModule module);
    }

    /**
     * Shared by read and write, so that both serialize on the same device instance.
     */
    ReentrantLock lock = new ReentrantLock();
    protected List<OnCallbackListener> listener = new ArrayList<>();

    protected abstract int IORead(IOValue value);
    protected abstract int IOWrite(IOValue value);
    public abstract void initialize(IOValue config,IOBusType busType);


    IODeviceType deviceType;

    public IODevice(IODeviceType deviceType){
        this.deviceType = deviceType;
    }

    public  IODeviceType getDeviceType(){
        return  deviceType;
    }

    public void addListener(OnCallbackListener listener){
        this.listener.add(listener);
    }

    public void removeListner(OnCallbackListener listener){
        this.listener.remove(listener);
    }
    public int write(IOValue value){
        try{
            lock.lock();
            return IOWrite(value);
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns -1 unless a subclass overrides it; it does not take the lock.
     */
    public int writeSync(IOValue value){
        return -1;
    }
    public int read(IOValue value){
        try{
            lock.lock();
           return  IORead(value);
        }finally {
            lock.unlock();
        }
    }
}
