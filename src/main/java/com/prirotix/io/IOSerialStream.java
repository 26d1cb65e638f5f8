/*
 * Serial-port implementation of IOStream whose I/O goes through native methods keyed by the
 * nativeId handle, which IOOpen creates and IOClose releases, so the port must be opened before
 * any read or write. Incoming bytes are staged in tmpBuffer, with tmpIndex counting the bytes held
 * at its front. Each IORead path copies from that front to the caller and shifts the rest down. A
 * read with timeout -1 hands out staged bytes or does one fill, while any other timeout polls
 * until a stop sequence from getStopBits appears, len bytes are staged or the time ends;
 * nativeRead and directRead skip tmpBuffer and fill the caller's array directly.
 */
package com.prirotix.io;

import com.rentalio.utils.DateUtils;
import com.utils.log.IOLog;

import java.io.IOException;

public class IOSerialStream extends IOStream {

    String port;
    int baudrate;
    Parity parity;
    int dataBits;
    StopBits stopBit;
    /**
     * Defaults to -1 and is only reached through getTimeOut and setTimeOut; the IORead methods use
     * their own timeOut parameter, which shadows this field.
     */
    int timeOut = -1;
    /**
     * Staging area of 10240 bytes; whenever tmpIndex reaches its length the read paths reset
     * tmpIndex to 0, dropping everything staged.
     */
    byte[] tmpBuffer = new byte[1024 * 10];
    /**
     * Count of valid bytes at the start of tmpBuffer; reset to 0 on open and, when
     * cleanBeforeWrite is set, on every flush.
     */
    int tmpIndex = 0;

    public IOSerialStream(String _port, int _baudrate, Parity _parity, int _dataBits, StopBits _stopBits) {
        port = _port;
        baudrate = _baudrate;
        parity = _parity;
        dataBits = _dataBits;
        stopBit = _stopBits;
    }

    /**
     * The blocking flag is passed to NOpen, makes IOStream skip its lock, and makes the untimed
     * IORead do a single native read instead of polling available().
     */
    public IOSerialStream(String _port, int _baudrate, Parity _parity, int _dataBits, StopBits _stopBits, boolean blocking) {
        port = _port;
        baudrate = _baudrate;
        parity = _parity;
        dataBits = _dataBits;
        stopBit = _stopBits;
        this.blocking = blocking;
    }

    /**
     * Opens the port named by the first argument, or the default device, at 600 baud, 8 data bits,
     * no parity, one stop bit, blocking, then loops forever printing each chunk as space-separated
     * hex pairs.
     */
    public static void main(String[] args) throws IOException {
        IOSerialStream stream = new IOSerialStream(args.length > 0 ? args[0] : "/dev/ttyUSB0", 600, Parity.None, 8, StopBits.One, true);
        stream.open();
        byte[] buffer = new byte[100];
        while (true) {
            // Timeout 400 selects the polling path of IORead; with no stop bits set it returns
            // what arrived before the deadline or once 100 bytes are staged.
            int len = stream.read(buffer, 0, 100, 400);
            if (len > 0) {
                String line = "";
                for (int i = 0; i < len; i++) {
                    line = line + String.format("%02X ", buffer[i]);
                }
                System.out.println(line);
            }
        }
    }

    @Override
    protected boolean IOOpen() {
        // A fresh native handle is created on every open; IOClose releases it.
        nativeId = NCreate();
        tmpIndex = 0;
        // Enum ordinals are sent as the native codes, so reordering Parity or StopBits changes
        // what the native side receives.
        boolean ret = NOpen(nativeId, port, baudrate, parity.ordinal(), dataBits, stopBit.ordinal(), blocking);
        if (!ret) {
            IOLog.log(port + " not opened!");
        }
        return ret;
    }

    @Override
    protected boolean IOClose() {

        // Both directions are flushed through IOStream.flush, and so through IOFlush, before the
        // native close and release.
        flush(FlushMode.IN_OUT);
        boolean ret = NClose(nativeId);
        NRelease(nativeId);
        if (!ret) {
            IOLog.log(port + " not closed!");
        }
        return ret;
    }

    @Override
    protected int IOAvailable() {
        return NAvailable(nativeId);
    }

    @Override
    protected int IOFlush(FlushMode mode) {
        // Staged bytes are discarded only when clean-before-write is on; otherwise they survive a
        // flush.
        if (isCleanBeforeWrite()) {
            tmpIndex = 0;
        }
        return NFlush(nativeId, mode.ordinal());
    }

    private native int NFlush(long handle, int mode);

    @Override
    protected int IORead(int timeOut) {
        return NRead(nativeId);
    }

    @Override
    protected int IORead(byte[] buffer, int off, int len, int timeOut) {

        long t1 = DateUtils.getTickCount();

        if (timeOut == -1) {
            // No timeout: hand out buffered data first, otherwise fill the buffer from the port
            if (tmpIndex >= tmpBuffer.length) {
                tmpIndex = 0;
            }
            if (isOpened()) {
                // Staged bytes are served before the port is touched, so a call can return fewer
                // than len bytes even when more are waiting natively.
                if (tmpIndex > 0) {
                    int l = Math.min(tmpIndex, len);
                    System.arraycopy(tmpBuffer, 0, buffer, off, l);
                    // Shifts the remaining tmpIndex - l bytes to the front; with 30 staged and len
                    // 10, ten are copied out, twenty move down and tmpIndex becomes 20.
                    System.arraycopy(tmpBuffer, l, tmpBuffer, 0, tmpIndex - l);
                    tmpIndex -= l;
                    return l;
                }
            }
            while (isOpened()) {

                if (tmpIndex >= tmpBuffer.length) {
                    tmpIndex = 0;
                }
                // In blocking mode exactly one native read is made into the free tail of
                // tmpBuffer; a result of zero or less leaves tmpIndex unchanged.
                if (blocking) {
                    int ret = NRead(nativeId, tmpBuffer, tmpIndex, tmpBuffer.length - tmpIndex);
                    if (ret > 0) {
                        tmpIndex += ret;
                    }
                    break;
                }
                // Non-blocking mode keeps reading while available() reports bytes and stops as
                // soon as it reports none, or -1 after an error.
                if (available() > 0) {
                    int ret = NRead(nativeId, tmpBuffer, tmpIndex, tmpBuffer.length - tmpIndex);
                    if (ret > 0) {
                        tmpIndex += ret;
                    }
                } else {
                    break;
                }

            }
            if (isOpened()) {
                // At least len bytes are staged, so exactly len are returned.
                if (tmpIndex > len - 1) {
                    int l = Math.min(tmpIndex, len);
                    System.arraycopy(tmpBuffer, 0, buffer, off, l);
                    System.arraycopy(tmpBuffer, l, tmpBuffer, 0, tmpIndex - l);
                    tmpIndex -= l;
                    return l;
                }
            }
            if (isOpened()) {
                // Fewer than len staged: returns them all; -1 below means nothing was staged or
                // the port is closed.
                if (tmpIndex > 0) {
                    int l = Math.min(tmpIndex, len);
                    System.arraycopy(tmpBuffer, 0, buffer, off, l);
                    System.arraycopy(tmpBuffer, l, tmpBuffer, 0, tmpIndex - l);
                    tmpIndex -= l;
                    return l;
                }
            }
            return -1;
        }

        // With timeout: collect data until a stop sequence is found, the buffer is full or time runs out
        while (true) {
            if (tmpIndex >= tmpBuffer.length) {
                tmpIndex = 0;
            }
            // Passing tmpIndex + 1 to find lets a sequence end on the last staged byte: with 5
            // bytes staged and 0D 0A at positions 3 and 4, i = 3 passes 3 + 2 < 6 and find returns
            // 5.
            if (tmpIndex > 0 && getStopBits() != null && getStopBits().length > 0) {
                int start = find(tmpBuffer, getStopBits(), tmpIndex + 1);
                if (start != -1) {
                    // find gives the position just past the sequence, so the returned bytes
                    // include the stop sequence itself, unless it ends past len.
                    int l = Math.min(start, len);
                    System.arraycopy(tmpBuffer, 0, buffer, off, l);

                    System.arraycopy(tmpBuffer, l, tmpBuffer, 0, tmpIndex - (l));
                    tmpIndex -= l;
                    return l;
                }
            }

            // Only reads what the port reports as waiting; with nothing waiting it sleeps 5 ms so
            // the loop polls rather than spins.
            if (available() > 0) {
                int ret = NRead(nativeId, tmpBuffer, tmpIndex, tmpBuffer.length - tmpIndex);
                if (ret > 0) {
                    tmpIndex += ret;
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop, falling through to the
                    // final return logic.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Collecting stops once at least len bytes are staged; any bytes beyond len stay
            // staged for the next call.
            if (len - tmpIndex <= 0) {
                break;
            }
            // Continues while the deadline is ahead or more bytes are waiting, so a steady stream
            // can run past timeOut; started at tick 1000 with timeOut 400, tick 1300 still
            // continues.
            if (t1 + timeOut > DateUtils.getTickCount() || available() > 0) {
                if (!isOpened()) {
                    break;
                }
                continue;
            }
            break;
        }
        // When stop sequences are configured but none was found, the staged bytes are kept and -1
        // is returned, so a partial frame waits for a later call.
        if ((getStopBits() == null || getStopBits().length <= 0)
                && isOpened()) {
            if (tmpIndex > 0) {
                int l = Math.min(tmpIndex, len);
                System.arraycopy(tmpBuffer, 0, buffer, off, l);
                System.arraycopy(tmpBuffer, l, tmpBuffer, 0, tmpIndex - (l));
                tmpIndex -= l;
                return l;
            }
        }
        return -1;
    }

    @Override
    protected int IOWrite(byte[] buffer, int off, int len) {

        // With clean-before-write set, both directions are flushed before each write, and IOFlush
        // also empties tmpBuffer.
        if (isCleanBeforeWrite()) {
            flush(FlushMode.IN_OUT);
        }
        return NWrite(nativeId, buffer, off, len);
    }

    private native int NWrite(long id, byte[] buffer, int off, int len);

    private native boolean NOpen(long id, String _port, int _baurate,
                                 int _parity, int _databits, int _stopBits, boolean opened);

    private native long NCreate();

    private native void NRelease(long id);

    private native int NRead(long id);

    private native int NRead(long id, byte[] buffer, int off, int len);

    private native boolean NClose(long id);

    private native int NAvailable(long id);

    private native boolean NWaitEvent(long id, long events);

    protected native void NSetGPIO(long id, long value);


    private native boolean NSetBaudrate(long id, int baurate);

    private native int NSetFlowControl(long id, int mode);

    private native int NSetReadTimeOut(long id, int ms);

    /**
     * Ordinals are passed to NOpen as the parity code.
     */
    public enum Parity {
        Even, Mark, None, Odd, Parity, Space
    }


    public enum StopBits {
        None,
        One,
        OnePointFive, Two
    }

    /**
     * Ordinal is passed to NSetFlowControl as the mode code.
     */
    public enum FlowMode {
        FLOW_OFF, FLOW_XONXOFF, FLOW_HARDWARE
    }

    public String getPort() {
        return port;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public Parity getParity() {
        return parity;
    }

    public int getDataBits() {
        return dataBits;
    }

    public StopBits getStopBit() {
        return stopBit;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int setFlowControl(FlowMode mode) {
        return NSetFlowControl(nativeId, mode.ordinal());
    }


    /**
     * Stores the new rate whatever the native result is, then waits 10 ms before returning that
     * result; an interrupt during the wait is only logged.
     */
    public boolean setBaudrate(int _baudrate) {
        baudrate = _baudrate;
        boolean ret = NSetBaudrate(nativeId, _baudrate);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            IOLog.logE(e);
        }
        return ret;
    }

    /**
     * Reads into buffer from off without using tmpBuffer; each native read may fill up to the end
     * of buffer, not just len bytes.
     */
    public int nativeRead(byte[] buffer, int off, int len, int timeOut) {
        long t1 = System.currentTimeMillis();

        int total = 0;
        boolean timeout = true;

        if (timeOut == -1) {
            return NRead(nativeId, buffer, off, buffer.length - off);
        }
        // Polls every 5 ms; the deadline applies only until the first successful read, after which
        // the call returns as soon as available() reports nothing.
        while (true) {
            if (available() > 0) {
                int t = NRead(nativeId, buffer, off, buffer.length - off);
                if (t > 0) {
                    total += t;
                    off += t;
                }
                timeout = false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (timeout && (t1 + timeOut < System.currentTimeMillis())) {
                break;
            }
            // len is compared with the advanced off, so it acts as an end position: with off 0 and
            // len 64 the call returns once off reaches 64.
            if (len - off <= 0) {
                return total;
            }

            if (timeout || available() > 0) {
                if (!isOpened()) {
                    // Returns -1 if the port closed while still waiting for the first data.
                    return -1;
                }
                continue;
            }
            return total;
        }
        return total;
    }

    /**
     * The interrupt is swallowed, and since Thread.sleep clears the flag when it throws, the
     * interruption is lost.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reads into buffer at off + total until the deadline passes or the port closes. Any read when
     * no stop bits are set, or a read after which a stop sequence is found, restarts the deadline
     * at 50 ms, so the call ends 50 ms after the last such read. Returns total only if such a read
     * happened, otherwise 0.
     */
    @Override
    public int directRead(byte[] buffer, int off, int len, int timeOut) {

        long t1 = DateUtils.getTickCount();
        int total = 0;
        boolean timeout = false;
        while (isOpened()) {
            if (t1 + timeOut > DateUtils.getTickCount()) {
                if (available() > 0) {
                    int t = NRead(nativeId, buffer, total + off, len - total);
                    if (t > 0) {
                        total += t;
                        if (getStopBits() != null) {
                            // find scans buffer from index 0 over total + 1 bytes, so the search
                            // covers exactly the bytes read only when off is 0.
                            int end = find(buffer, getStopBits(), total + 1);
                            if (end > 0) {
                                timeout = true;
                                t1 = DateUtils.getTickCount();
                                timeOut = 50;
                            }
                        } else {
                            timeout = true;
                            t1 = DateUtils.getTickCount();
                            timeOut = 50;
                        }
                    }
                } else {
                    sleep(5);
                }
            } else {
                break;
            }
        }
        if (timeout) {
            return total;
        }
        return 0;
    }
}
