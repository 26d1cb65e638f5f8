/*
 * Abstract byte stream over IONative that wraps the subclass hooks IOAvailable, IOFlush, IORead
 * and IOWrite in final public methods. When blocking is false, the available, flush and read
 * wrappers share one ReentrantLock, so those calls from several threads run one at a time; write
 * takes no lock. Exceptions from the hooks are caught rather than thrown and the wrappers then
 * return -1, write also logging them. It also holds optional start and stop byte sequences, a find
 * helper that subclasses use to locate a stop sequence, and readLine and readLines, which decode a
 * single read as UTF-8.
 */
package com.prirotix.io;

import com.utils.log.IOLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IOStream extends IONative {

    /**
     * Scratch array filled by readLine; its 20480 bytes cap what one readLine can return.
     */
    byte[] buffer = new byte[1024 * 20];
    boolean readAllByte = true;
    /**
     * Read by subclasses: IOSerialStream flushes before each write and empties its staging buffer
     * on flush when this is true.
     */
    boolean cleanBeforeWrite = false;

    public boolean isReadAllByte() {
        return readAllByte;
    }

    public boolean isCleanBeforeWrite() {
        return cleanBeforeWrite;
    }

    public void setCleanBeforeWrite(boolean b) {
        cleanBeforeWrite = b;
    }

    public void setReadAllByte(boolean readAllByte) {
        this.readAllByte = readAllByte;
    }

    /**
     * Each inner array is one byte sequence; stopBits is what subclasses pass to find, startBits
     * is only stored here.
     */
    private byte[][] startBits = null, stopBits = null;
    /**
     * When true, every wrapper skips the lock entirely.
     */
    protected boolean blocking = false;

    public byte[][] getStartBits() {
        return startBits;
    }

    public void setStartBits(byte[][] startBits) {
        this.startBits = startBits;
    }

    public byte[][] getStopBits() {
        return stopBits;
    }

    public void setStopBits(byte[][] stopBits) {
        this.stopBits = stopBits;
    }

    private ReentrantLock lock = new ReentrantLock();

    protected abstract int IOAvailable() throws IOException;

    protected abstract int IOFlush(FlushMode mode) throws IOException;

    protected abstract int IORead(int timeOut) throws IOException;

    protected abstract int IORead(byte[] buffer, int off, int len, int timeOut) throws IOException;

    protected abstract int IOWrite(byte[] buffer, int off, int len) throws IOException;

    public final int available() {

        try {
            if (!blocking) {
                lock.lock();
            }
            return IOAvailable();
        } catch (Exception e) {

        } finally {
            if (!blocking) {
                lock.unlock();
            }
        }
        return -1;
    }


    public final int flush(FlushMode mode) {
        try {
            if (!blocking) {
                lock.lock();
            }
            return IOFlush(mode);
        } catch (Exception e) {

        } finally {
            if (!blocking) {
                lock.unlock();
            }
        }
        return -1;
    }

    /**
     * Flushes both directions, then sleeps 10 ms while still holding the lock; ret keeps the flush
     * result even if the sleep is interrupted.
     */
    public final int flush() {
        int ret = -1;
        try {
            if (!blocking) {
                lock.lock();
            }
            ret = IOFlush(FlushMode.IN_OUT);
            Thread.sleep(10);
        } catch (Exception e) {

        } finally {
            if (!blocking) {
                lock.unlock();
            }
        }
        return ret;
    }

    /**
     * Encodes the string as UTF-8 and writes all of it; returns -1 only if the charset name is
     * rejected.
     */
    public final int write(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("utf8");
            return write(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
        }
        return -1;
    }

    /**
     * Unboxes each element into a new array of the full length, so a null element throws
     * NullPointerException; off and len then apply to the copy.
     */
    public final int write(Byte[] buffer, int off, int len) {
        byte[] bytes = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            bytes[i] = buffer[i];
        }
        return write(bytes, off, len);
    }

    /**
     * Writes only while open and without the lock; returns the hook's count, or -1 when closed or
     * after a logged exception.
     */
    public final int write(byte[] buffer, int off, int len) {
        int ret = -1;
        try {
            if (isOpened()) {
                ret = IOWrite(buffer, off, len);
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }
        return ret;
    }

    public final int read() {
        return read(-1);
    }

    /**
     * Timeout -1 selects the subclass's untimed path.
     */
    public final int read(int timeOut) {
        int ret = -1;
        try {
            if (!blocking) {
                lock.lock();
            }

            if (isOpened()) {
                ret = IORead(timeOut);
            }
        } catch (Exception e) {

        } finally {
            if (!blocking) {
                lock.unlock();
            }
        }
        return ret;
    }

    public final int read(byte[] buffer, int off, int len) {
        return read(buffer, off, len, -1);
    }

    public final int read(byte[] buffer, int off, int len, int timeOut) {
        int ret = -1;
        try {
            if (!blocking) {
                lock.lock();
            }
            if (isOpened()) {
                ret = IORead(buffer, off, len, timeOut);
            }
        } catch (Exception e) {

        } finally {
            if (!blocking) {
                lock.unlock();
            }
        }
        return ret;
    }

    public static enum FlushMode {
        IN, OUT, IN_OUT
    }

    public abstract int directRead(byte[] b, int off, int len, int timeOut);

    // Returns the position just past the first matching pattern, or -1
    protected int find(byte[] buffer, byte[][] pattern, int len) {

        if (buffer == null || pattern == null || len <= 0) {
            return -1;
        }

        // Tries each start position and, at each one, the patterns in array order, so the earliest
        // match wins and ties go to the earlier pattern.
        for (int i = 0; i < len; i++) {

            for (int j = 0; j < pattern.length; j++) {

                // A pattern fits only if i plus its length is below len, so callers pass byte
                // count + 1: with 'A','B','\n' and pattern '\n', len 4 gives i = 2 and a return of
                // 3.
                boolean ret = pattern[j].length + i < len && pattern[j].length < len;
                if (ret) {
                    for (int k = 0; k < pattern[j].length; k++) {

                        if (buffer[i + k] != pattern[j][k]) {
                            ret = false;
                            break;
                        }
                    }
                }
                if (ret) {

                    return i + pattern[j].length;
                }
            }
        }
        return -1;
    }

    public final List<String> readLines() {
        return readLines(-1);
    }

    /**
     * Splits one readLine result on newlines and trims each piece, so "ok\r\nhi\r\n" becomes "ok"
     * and "hi"; nothing read gives an empty list.
     */
    public final List<String> readLines(int timeOut) {
        List<String> list = new ArrayList<String>();
        String line = readLine(timeOut);
        if (line != null) {
            String[] lines = line.split("\\n");
            for (String l : lines) {
                list.add(l.trim());

            }
        }
        return list;
    }

    public final String readLine(int timeOut) {

        String line = null;

        // Takes the lock and then calls read, which locks again; ReentrantLock lets the same
        // thread nest these holds.
        boolean locked = !blocking;
        if (locked) {
            lock.lock();
        }
        try {
            int len = read(buffer, 0, buffer.length, timeOut);
            if (len > 0) {
                try {
                    // A decoding failure leaves line null, as does a read that returns zero or
                    // less.
                    line = new String(buffer, 0, len, "utf8");
                } catch (Exception e) {

                }
            }
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
        return line;
    }
}
