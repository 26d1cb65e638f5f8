/*
 * Keeps an open/closed flag behind a per-instance lock and hands the real work to the subclass
 * hooks IOOpen and IOClose. Calling open or close when the object is already in that state returns
 * true without calling the hook.
 */
package com.rentalio.thread;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseThread {

    protected volatile boolean opened;
    private ReentrantLock lock = new ReentrantLock();
    static ReentrantLock libraryLock = new ReentrantLock();

    static boolean isLoaded = false;

    protected abstract boolean IOOpen() throws IOException;

    protected abstract boolean IOClose() throws IOException;

    public boolean open() throws IOException {
        try {
            lock.lock();
            if (opened)
                return true;
            // Set before IOOpen so that a hook starting a loop on isOpened() sees true. The
            // finally then replaces it with the hook's result, or with false if the hook throws.
            opened = true;
            boolean result = false;
            try {
                result = IOOpen();
            } finally {
                opened = result;
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    public boolean close() throws IOException {
        try {
            lock.lock();
            if (!opened)
                return true;
            // Cleared before IOClose so that loops polling isOpened() stop while the hook waits
            // for them.
            opened = false;
            if (IOClose()) {
                opened = false;
                return true;
            } else {
                opened = true;
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isOpened() {
        return opened;
    }

}
