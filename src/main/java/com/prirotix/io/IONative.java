/*
 * Base for objects backed by a native handle. A static initializer loads the IOHelper library once
 * and logs, rather than throws, if loading fails. Each instance tracks an opened flag under its
 * own lock. open and close do nothing when already in the requested state; otherwise they call the
 * IOOpen and IOClose hooks and set opened from the result.
 */
package com.prirotix.io;

import com.utils.log.IOLog;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IONative {

    public static boolean isLoaded = false;
    static ReentrantLock libraryLock = new ReentrantLock();

    static {
        try {
            libraryLock.lock();
            if (!isLoaded) {
                System.loadLibrary("IOHelper");
                isLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            IOLog.logE(e.toString());
        } catch (Exception e) {
            IOLog.logE(e);
        } finally {
            libraryLock.unlock();
        }

    }
    private ReentrantLock lock = new ReentrantLock();
    protected long nativeId = 0;
    protected boolean opened;

    public boolean open() throws IOException {
        try {
            lock.lock();
            if (opened) return true;
            // Set before IOOpen runs so code checking isOpened, such as a thread started inside
            // IOOpen, sees the object as open. The finally then stores the real outcome, or false
            // if IOOpen throws.
            opened = true;
            boolean ok = false;
            try {
                ok = IOOpen();
            } finally {
                opened = ok;
            }
            return ok;
        } finally {
            lock.unlock();
        }
    }

    public boolean close() throws IOException {
        try {
            lock.lock();
            if (!opened) return true;
            // Cleared before IOClose so loops polling isOpened stop; a false result from IOClose
            // restores it.
            opened = false;
            if (IOClose()) {
                opened = false;
                return true;
            } else {
                opened = true;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    public boolean isOpened() {
        return opened;
    }

    protected abstract boolean IOClose() throws IOException;

    protected abstract boolean IOOpen() throws IOException;
}
