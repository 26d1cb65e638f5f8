/*
 * Connects application IOValue objects to a KNX bus reached through a serial UART module. IOWrite
 * registers each value under its addresses: plain and broadcast group addresses go into lookup
 * maps for incoming traffic, and feedback addresses go into a pending-send map. Once IOOpen
 * succeeds, a receive thread assembles telegrams byte by byte, finds the values bound to each
 * destination address, converts the payload and stores it, then notifies listeners or commits. A
 * transmit thread drains the pending map, encodes each value as a telegram and sends it through
 * write. The maps are shared by callers and both threads, guarded by the broadcast map's monitor
 * and by transmitLock, and IOClose waits for both threads before clearing every registration.
 */
package com.oblaria.knx;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.prirotix.io.IOSerialStream;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOSwingValue;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Specialisiert eine {@link IOKnx} Busklasse für einen USB/Seriellen KNX modul.
 * <p>
 * Verarbeitet Bussignale und erkennt diese zurück in ihre zu gewiesenen
 * Adressen IDs
 * 
 * 
 */
public class IOKnxUartGateway extends IOKnx {

    /**
     * Control byte for every telegram byte except the last; write ORs the byte's index into it.
     */
    static byte TPUART_DATA_START_CONTINUE = (byte) 0x80;

    /**
     * Control byte for the last telegram byte, also ORed with that byte's index.
     */
    static byte TPUART_DATA_END = (byte) 0x40;

    /**
     * Created in the constructor and opened by IOOpen; read only by the receive thread and written
     * only by write.
     */
    IOSerialStream serialStream = null;

    ReceiveThread receiveThread = null;

    TransmitThread transmitThread = null;

    /**
     * Pairs an address with the value that registered it, so the receive and transmit threads know
     * both how to encode the payload and which object to update.
     */
    class IOAddressValue {
        public IOAddress address;

        public IOValue value;

        public IOAddressValue(IOAddress address, IOValue value) {
            this.address = address;
            this.value = value;
        }
    }

    // list of all feedback addresses in the interface
    HashMap<String, IOAddressValue> knxFeedBackAddressList = new HashMap<String, IOAddressValue>();

    /**
     * One entry per plain group address; a later IOWrite for the same address replaces the earlier
     * value. It is guarded by the knxBroadCastAddressList monitor, not its own.
     */
    HashMap<String, IOAddressValue> knxAddressList = new HashMap<String, IOAddressValue>();

    /**
     * Maps a broadcast group address to the values bound to it, keyed by each value's unique id,
     * so one incoming telegram can update several values.
     */
    HashMap<String, HashMap<String, IOAddressValue>> knxBroadCastAddressList = new HashMap<String, HashMap<String, IOAddressValue>>();

    /**
     * Pending sends keyed by address, guarded by transmitLock. A second IOWrite for an address
     * still queued overwrites the first, so only the latest value per address is sent.
     */
    HashMap<String, IOAddressValue> transmitThreadList = new HashMap<String, IOAddressValue>();

    /**
     * Used as the source address in every telegram built by writeKnx.
     */
    IOKnxGroupAddress invidualAddress = null;

    ReentrantLock transmitLock = new ReentrantLock();

    // Konstruktor 

    /**
     * Erzeugt eine KNX Schnittstelle mit der übergebenen Serial Konfiguration
     * 
     * @param IndividualAddress
     *            Einzeladresse für den KNX Bus
     * @param SerialPort
     *            Port Einstellungen
     */
    public IOKnxUartGateway(IOKnxGroupAddress IndividualAddress,
            String SerialPort) {
        // Opens at 19200 baud, even parity, 8 data bits, one stop bit.
        serialStream = new IOSerialStream(SerialPort, 19200,
                IOSerialStream.Parity.Even, 8, IOSerialStream.StopBits.One,
                true);

        invidualAddress = IndividualAddress;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        boolean r = false;
        // The threads are started only when the stream opened, so a failed open leaves no worker
        // running.
        r = serialStream.open();

        if (r) {
            // Both threads loop only while the gateway reports open.
            receiveThread = new ReceiveThread();
            receiveThread.start();

            transmitThread = new TransmitThread();
            transmitThread.start();

            IOLog.log("Knx opened");
        }

        return r;
    }

    @Override
    protected boolean IOClose() throws IOException {
        boolean r = true;

        // Closing an unopened gateway skips everything and reports true.
        if (serialStream.isOpened()) {
            r = serialStream.close();

            try {
                // Waiting for both threads before clearing ensures neither reads or writes the
                // maps while they are emptied.
                receiveThread.join();
                transmitThread.join();
            } catch (InterruptedException e) {
            }

            // wait for transmitThread
            try {
                transmitThread.join();
            } catch (InterruptedException e) {
            }

            // Clearing all maps means a reopened gateway starts with no registrations and no
            // queued sends.
            knxFeedBackAddressList.clear();
            knxAddressList.clear();
            knxBroadCastAddressList.clear();

            transmitThreadList.clear();

            IOLog.log("Knx closed");
        }

        return r;
    }

    @Override
    protected int IOWrite(IOValue data) {
        // Always returns 0; sending is done asynchronously by the transmit thread.
        int r = 0;

        List<IOAddress> adrs = data.getAddressList();

        // A value with no address list is ignored.
        if (adrs != null) {
            for (IOAddress addr : adrs) {
                if (addr.getAddressType() == IOAddressType.KNX_BROADCAST_ADDR) {
                    synchronized (knxBroadCastAddressList) {
                    HashMap<String, IOAddressValue> l = knxBroadCastAddressList
                            .get(addr.getAddress());

                    if (l == null) {
                        l = new HashMap<String, IOAddressValue>();
                        knxBroadCastAddressList.put(addr.getAddress(), l);
                    }

                    // Only the first registration per unique id is kept; writing the same value
                    // again leaves the existing entry.
                    if (!l.containsKey(data.getUniqueId())) {
                        l.put(data.getUniqueId(), new IOAddressValue(addr, data));
                    }
                    }
                } else if (addr.getAddressType() == IOAddressType.KNX_ADDR) {
                    // The broadcast map's monitor also guards knxAddressList, matching the lock
                    // the receive thread holds when it reads both maps.
                    synchronized (knxBroadCastAddressList) {
                    knxAddressList.put(addr.getAddress(), new IOAddressValue(
                            addr, data));
                    }

                } else if (addr.getAddressType() == IOAddressType.KNX_FEEDBACK) {
                    // Only the first value seen for a feedback address is recorded here; the
                    // pending send below always uses the current value.
                    IOAddressValue a = knxFeedBackAddressList
                            .get(addr.getAddress());

                    if (a == null) {
                        a = new IOAddressValue(addr, data);
                        knxFeedBackAddressList.put(addr.getAddress(), a);
                    }

                    // Queues the value for the transmit thread; an entry for the same address
                    // still waiting is replaced.
                    transmitLock.lock();
                    transmitThreadList.put(addr.getAddress(),
                            new IOAddressValue(addr, data));
                    transmitLock.unlock();
                }
            }
        }

        return r;
    }

    class ReceiveThread extends Thread {
        public void run() {
            Thread.currentThread().setName("KNX-RX");
            IOKnxTelegram t;
            // Reused for each telegram and copied under the lock, so the conversion and callbacks
            // below run without holding the monitor.
            HashMap<String, IOAddressValue> list = new HashMap<String, IOAddressValue>();

            while (IOKnxUartGateway.this.isOpened()) {
                try {
                    t = read();

                    if (t != null) {
                        list.clear();

                        synchronized (knxBroadCastAddressList) {
                        // A broadcast binding takes precedence: when one exists for the address,
                        // knxAddressList is not consulted for that telegram.
                        if (knxBroadCastAddressList.containsKey(t
                                .getDestinationAddressStr())) {
                            list.putAll(knxBroadCastAddressList.get(t
                                    .getDestinationAddressStr()));
                        } else if (knxAddressList.containsKey(t
                                .getDestinationAddressStr())) {
                            list.put(
                                    t.getDestinationAddressStr(),
                                    knxAddressList.get(t
                                            .getDestinationAddressStr()));
                        }
                        }

                        for (IOAddressValue v : list.values()) {
                            if (v != null) {
                                // Only unlocked values registered under a plain or broadcast
                                // address with a writable command type take bus values; others are
                                // skipped.
                                if (!v.value.isLocked()
                                        && (v.address.getAddressType() == IOAddressType.KNX_ADDR || v.address
                                                .getAddressType() == IOAddressType.KNX_BROADCAST_ADDR)
                                        && (v.value.getCommandType() == IOCommandType.WRITEONLY || v.value
                                                .getCommandType() == IOCommandType.READWRITE)) {
                                    Object o = null;

                                    // Bit-typed addresses let the value extract its own bit from
                                    // the integer payload.
                                    if (v.address.getCustomType() == IOAddress.CustomType.type_bit) {
                                        o = v.value.convertBusValue(v.address,
                                                (Integer) t.get());
                                    } else {
                                        if (v.value.getKnxType() == Boolean.class) {
                                            // Any positive payload counts as true, e.g. 1 or 255
                                            // both give true and 0 gives false.
                                            o = ((Integer) t.get()) > 0 ? true
                                                    : false;
                                        } else if (v.value.getKnxType() == Byte.class
                                                || v.value.getKnxType() == Integer.class) {
                                            // A Byte value takes the payload narrowed to a byte;
                                            // an Integer value takes it unchanged.
                                            o = v.value.getKnxType() == Byte.class ? (Object) ((Number) t.get()).byteValue() : t.get();
                                        } else if (v.value.getKnxType() == Double.class
                                                || v.value.getKnxType() == Float.class) {
                                            // Float-typed values also receive a Double here. For
                                            // any other type o stays null.
                                            o = ((Double) t.get());
                                        }
                                    }

                                    // During a transaction the new value is stored without
                                    // starting another transaction or notifying anyone.
                                    if (v.value.isTransactionLocked()) {
                                        v.value.setKnxValue(o);
                                    } else {
                                        // Swing values are updated on every telegram; others only
                                        // when the payload differs from the stored value, so
                                        // repeated identical telegrams cause no callbacks.
                                        if ((v.value instanceof IOSwingValue)
                                                || !v.value.getKnxValue()
                                                        .equals(o)) {
                                            v.value.setKnxValue(o)
                                                    .beginTransaction();

                                            // With listeners present, each listener is handed the
                                            // value inside its open transaction; with none, the
                                            // transaction is committed here.
                                            if (listener.size() > 0) {
                                                for (IODevice.OnCallbackListener l : listener) {
                                                    l.onCallback(v.value,
                                                            v.value.getModule());
                                                }
                                            } else {
                                                v.value.commit();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling one telegram is logged and the loop goes on to
                    // the next read.
                    IOLog.logE(e);
                }
            }
        }

        /**
         * Returns a complete, valid, non-repeated telegram, or null once the gateway closes or the
         * buffer overruns.
         */
        private IOKnxTelegram read() {
            IOKnxTelegram t = new IOKnxTelegram();
            int size = 0;
            byte[] b = { 0 };

            while (IOKnxUartGateway.this.isOpened()) {
                size = serialStream.read(b, 0, 1);

                // Bytes are discarded one at a time until one passes the control-byte check, so
                // reading resynchronises on a telegram start.
                if (size > 0 && IOKnxTelegram.checkKNXControlByte(b[0])) {
                    t.write(b, 0, size);

                    while (IOKnxUartGateway.this.isOpened()) {
                        size = serialStream.read(b, 0, 1);

                        if (size > 0) {
                            t.write(b, 0, size);

                            // A valid telegram flagged as repeated is not returned; bytes keep
                            // accumulating until the size limit resets it.
                            if (t.getValidity() == IOKnxTelegram.IOKnxTelegramValidity.KNX_TELEGRAM_VALID
                                    && !t.isRepeated()) {
                                return t;
                            }
                        }

                        // Exceeding KNX_TELEGRAM_MAX_SIZE drops the partial telegram and returns
                        // null, and run simply calls read again.
                        if (t.size() > IOKnxTelegram.KNX_TELEGRAM_MAX_SIZE) {
                            t.reset();
                            return null;
                        }
                    }
                }
            }

            return null;
        }
    }

    class TransmitThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("KNX-TX");
            // Set when a telegram was sent this pass, which skips the idle sleep so a backlog
            // drains without delay.
            boolean readLed = true;
            IOAddressValue v = null;

            while (IOKnxUartGateway.this.isOpened()) {
                readLed = false;
                v = null;

                try {
                    transmitLock.lock();

                    if (transmitThreadList.size() > 0) {
                        // Takes one entry per pass in HashMap iteration order, not the order
                        // IOWrite queued them.
                        String key = transmitThreadList.keySet().iterator()
                                .next();
                        v = transmitThreadList.get(key);
                        // The entry is removed under the lock, so a later IOWrite for the same
                        // address queues a fresh send.
                        transmitThreadList.remove(key);
                    }
                } catch (Exception x) {

                } finally {
                    // Unlocking before sending keeps IOWrite from blocking during the serial write
                    // and its 80 ms pause.
                    transmitLock.unlock();
                }

                if (v != null) {
                    readLed = true;

                    try {
                        // Send failures are logged and the entry is not requeued.
                        writeKnx(v.value, v.address);
                    } catch (IOException e) {
                        IOLog.logE(e);
                    }
                }

                // idle wait when nothing was sent
                if (!readLed) {
                    try {
                        // Polls the pending map every 50 ms while idle.
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
    }

    /**
     * Chooses the encoding from the value's KNX type and returns the byte count from write, or -1
     * when the type matches no branch or building fails.
     */
    private int writeKnx(IOValue e, IOAddress a) throws IOException {
        int size = -1;
        try {
            IOKnxTelegram t = new IOKnxTelegram();

            // boolean
            if (e.getKnxType() == Boolean.class) {
                // Addresses of command type READONLY produce a read request; every other type
                // produces a value write.
                t.set(a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                        : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                        invidualAddress, IOKnxGroupAddress.parse(a.getAddress()),
                        (Boolean) e.getKnxValue());

                size = this.write(t);
            }
            // 4bit type
            else if (e.getKnxType() == IOKnx4Bit.class) {
                t.set4Bit(
                        a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                                : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                        invidualAddress, IOKnxGroupAddress.parse(a.getAddress()),
                        ((IOKnx4Bit) e.getKnxValue()).getValue());

                size = this.write(t);
            }
            // byte
            else if (e.getKnxType() == Byte.class) {
                t.set(a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                        : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                        invidualAddress, IOKnxGroupAddress.parse(a.getAddress()),
                        (Byte) e.getKnxValue());

                size = this.write(t);
            }
            // integer
            else if (e.getKnxType() == Integer.class) {
                // Bit-typed addresses send the single bit the value derives for this address as a
                // boolean.
                if (a.getCustomType() == IOAddress.CustomType.type_bit) {
                    Boolean b = (Boolean) e.convertBusValue(a);

                    if (b != null) {
                        t.set(a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                                : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                                invidualAddress, IOKnxGroupAddress.parse(a
                                        .getAddress()), (boolean) b);
                    }
                } else {
                    // Non-bit integers are truncated to their low byte, e.g. 300 becomes 44.
                    Byte b = ((Integer) e.getKnxValue()).byteValue();
                    t.set(a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                            : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                            invidualAddress,
                            IOKnxGroupAddress.parse(a.getAddress()), b);
                }

                size = this.write(t);
            }
            // double
            else if (e.getKnxType() == Double.class
                    || e.getKnxType() == Float.class) {
                // Float and Double values are both sent as a Double via Number.doubleValue.
                t.set(a.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ
                        : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE,
                        invidualAddress, IOKnxGroupAddress.parse(a.getAddress()),
                        Double.valueOf(((Number) e.getKnxValue()).doubleValue()));

                size = this.write(t);
            }
        } catch (Exception ex) {
            // Exceptions from parsing the address or casting the value are logged, and -1 is
            // returned.
            IOLog.logE(ex);
        }

        return size;

    }

    /**
     * Interleaves each telegram byte with a control byte and sends the result in one serial write,
     * returning what the stream reports.
     */
    public int write(IOKnxTelegram t) {
        int r = 0;

        try {
            byte[] x = t.toByteArray();
            // Twice the telegram length: one control byte plus one data byte for each telegram
            // byte.
            byte[] y = new byte[x.length * 2];
            byte[] b = new byte[2];

            // each telegram byte is prefixed with a TPUART control byte carrying its index
            for (int a = 0; a < x.length; a++) {
                if (a == x.length - 1) {
                    b[0] = TPUART_DATA_END;
                } else {
                    b[0] = TPUART_DATA_START_CONTINUE;
                }

                // The index sits in the low bits, e.g. for a 9-byte telegram, byte 3 gets 0x80|3 =
                // 0x83 and byte 8 gets 0x40|8 = 0x48.
                b[0] |= a;
                b[1] = x[a];

                y[a * 2] = b[0];
                y[(a * 2) + 1] = b[1];
            }

            // write bus data into serial stream
            r = serialStream.write(y, 0, y.length);
        } finally {
            try {
                // Runs in finally, so every call pauses 80 ms even when encoding throws; the
                // transmit thread therefore sends at most one telegram per 80 ms.
                Thread.sleep(80);
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
        }
        return r;
    }

    @Override
    protected int IORead(IOValue data) {
        // Nothing is polled here; incoming values arrive only through the receive thread.
        return 0;
    }

    /**
     * No per-value setup is done; values are bound to addresses in IOWrite.
     */
    @Override
    public void initialize(IOValue data, IOBusType type) {

    }
}
