/*
 * Drives a KNX bus through a TP-UART serial link. Values are registered per group address in
 * lookup maps, and telegrams are either written at once (writeSync) or queued in
 * transmitThreadList for TransmitThread to send one at a time. ReceiveThread assembles incoming
 * telegrams byte by byte and hands them to ProcessThread through receiveTelegrams under the
 * asyncFeedbackBlock monitor. ProcessThread matches each telegram's destination against the
 * broadcast and feedback maps and pushes converted values to listeners. transmitLock guards the
 * maps and the queue, and the threads run only while the base class reports the bus as opened.
 */
package com.oblaria.knx;

import android.util.Log;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.prirotix.io.IOSerialStream;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IOKnxUart extends IOKnx {

    // TP-UART control bytes; the byte index is OR-ed into the low bits
    static byte TPUART_DATA_END = 0x40;
    /**
     * Each outgoing telegram byte is preceded by one of these two control bytes; only the last
     * byte of a telegram gets the end marker.
     */
    static byte TPUART_DATA_START_CONTINUE = (byte) 0x80;

    /**
     * Serial port set up in the constructor; read by ReceiveThread and written by write(), and its
     * open/close state gates startup and shutdown.
     */
    IOSerialStream serialStream;
    /**
     * Used as the source address of every telegram built in writeKnx, and by ProcessThread to drop
     * telegrams that carry this same source address.
     */
    IOKnxGroupAddress invidualAddress;
    ReceiveThread receiveThread = null;
    TransmitThread transmitThread = null;
    /**
     * The three threads are created only when IOOpen succeeds, so they are null until then.
     */
    ProcessThread proccessThread = null;
    /**
     * Outer key is the group address string and inner key is the value's unique id. ProcessThread
     * reads this map to find the values an incoming telegram updates. For IOUnit modules, KNX_ADDR
     * addresses are stored here.
     */
    HashMap<String, HashMap<String, IOAddressValue>> knxFeedBackAddressList = new HashMap<>();
    /**
     * Same key layout as the feedback map. In the shown methods it is only used to check whether a
     * value is already registered, and the receive path does not consult it. For IOUnit modules,
     * KNX_FEEDBACK addresses are stored here.
     */
    HashMap<String, HashMap<String, IOAddressValue>> knxAddressList = new HashMap<>();
    /**
     * Broadcast registrations are checked before the feedback map when a telegram arrives, so a
     * destination found here is never looked up in the feedback map.
     */
    HashMap<String, HashMap<String, IOAddressValue>> knxBroadCastAddressList = new HashMap<>();
    /**
     * Pending outgoing writes keyed by address string. A newer value for the same address replaces
     * one that has not been sent yet, so only the latest value per address goes out.
     * TransmitThread takes entries in HashMap iteration order, not in arrival order.
     */
    TransmitHashmap<String, IOAddressValue> transmitThreadList = new TransmitHashmap<>();
    /**
     * Reentrant, so methods that already hold it can lock again around single queue puts; every
     * lock needs its own unlock.
     */
    ReentrantLock transmitLock = new ReentrantLock();
    /**
     * Handed from ReceiveThread to ProcessThread; all additions and removals happen inside
     * synchronized (asyncFeedbackBlock).
     */
    List<IOKnxTelegram> receiveTelegrams = new ArrayList<>();
    /**
     * Monitor for receiveTelegrams: ReceiveThread notifies on it after each add and at exit, and
     * ProcessThread waits on it while the list is empty.
     */
    transient Object asyncFeedbackBlock = new Object();

    /**
     * Keeps the address together with the value, so the receive path can use the address's custom
     * type and hash properties when converting bus data for that value.
     */
    class IOAddressValue {
        public IOAddress address;
        public IOValue value;

        public IOAddressValue(IOAddress address, IOValue value) {
            this.address = address;
            this.value = value;
        }
    }

    /**
     * Behaves like a plain HashMap; the put override only forwards to super.
     */
    class TransmitHashmap<K, V> extends HashMap<K, V> {


        @Override
        public V put(K key, V value) {
            return super.put(key, value);
        }
    }

    /**
     * Only configures the port here; nothing is opened and no thread is started until IOOpen.
     */
    public IOKnxUart(IOKnxGroupAddress invidualAddress, String Uart) {
        // 19200 baud, even parity, 8 data bits and one stop bit.
        serialStream = new IOSerialStream(Uart, 19200, IOSerialStream.Parity.Even, 8, IOSerialStream.StopBits.One, true);
        this.invidualAddress = invidualAddress;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        // If the port fails to open, no threads are started and false is returned.
        boolean success = serialStream.open();
        // ProcessThread is started before ReceiveThread, so the consumer is already waiting when
        // the first telegram is queued.
        if (success) {
            proccessThread = new ProcessThread();
            proccessThread.start();
            receiveThread = new ReceiveThread();
            receiveThread.start();
            transmitThread = new TransmitThread();
            transmitThread.start();
            IOLog.log("Knx opened");
        }
        return success;
    }

    @Override
    protected boolean IOClose() throws IOException {
        boolean success = true;
        // When the port is not open, nothing is done and true is returned.
        if (serialStream.isOpened()) {
            // Closing the port comes first; each thread loop checks isOpened(), so the joins below
            // return once those loops see the closed state. An interrupt during a join is ignored
            // and the next join goes ahead.
            success = serialStream.close();
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
            }
            try {
                transmitThread.join();
            } catch (InterruptedException e) {
            }
            try {
                proccessThread.join();
            } catch (InterruptedException e) {
            }
            // The maps and the queue are cleared only after all threads have stopped, so no thread
            // can be reading them during the clear. Values must be registered again after a
            // reopen.
            knxFeedBackAddressList.clear();
            knxAddressList.clear();
            transmitThreadList.clear();
            IOLog.log("Knx closed");
        }
        return success;
    }

    /**
     * Same registration rules as IOWrite, but telegrams are written on the caller's thread while
     * transmitLock is held. TransmitThread and ProcessThread's map lookups therefore wait until
     * the serial writes finish. Always returns 0; exceptions are logged and swallowed.
     */
    @Override
    public int writeSync(IOValue value) {
        try {
            // lock() is inside the try, so the finally unlock pairs with it even when processing
            // throws.
            transmitLock.lock();
            List<IOAddress> addressList = value.getAddressList();

            if (addressList != null) {
                for (IOAddress address : addressList) {

                    // Values with the CUSTOM_ONOFF property skip registration and are written on
                    // every call, whatever the address type.
                    if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {

                        writeKnx(value, address);

                    } else if (address.getAddressType() == IOAddressType.KNX_BROADCAST_ADDR) {
                        // Broadcast addresses are only registered and never sent from here. A
                        // second registration of the same unique id is ignored.
                        HashMap<String, IOAddressValue> broadcastValues = knxBroadCastAddressList.get(address.getAddress());
                        if (broadcastValues == null) {
                            broadcastValues = new HashMap<>();
                            knxBroadCastAddressList.put(address.getAddress(), broadcastValues);
                        }
                        if (!broadcastValues.containsKey(value.getUniqueId())) {
                            broadcastValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                        }
                    } else if (address.getAddressType() == IOAddressType.KNX_FEEDBACK) {
                        // For IOUnit modules a feedback address is registered in knxAddressList,
                        // and a telegram goes out only from the second call onward, once the id is
                        // already present.
                        if (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit) {
                            HashMap<String, IOAddressValue> addressValues = knxAddressList.get(address.getAddress());
                            if (addressValues == null) {
                                addressValues = new HashMap<>();
                                knxAddressList.put(address.getAddress(), addressValues);
                            }
                            // send is true only when this call added the value, so the first call
                            // registers and later calls write.
                            boolean send = false;
                            if (!addressValues.containsKey(value.getUniqueId())) {
                                addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                                send = true;
                            }
                            if (!send) {
                                writeKnx(value, address);
                            }
                        } else {
                            // Non-unit modules register feedback addresses in
                            // knxFeedBackAddressList so incoming telegrams reach them. They write
                            // only on that first registration, for example a read request when the
                            // address type is READONLY.
                            HashMap<String, IOAddressValue> addressValues = knxFeedBackAddressList.get(address.getAddress());
                            if (addressValues == null) {
                                addressValues = new HashMap<>();
                                knxFeedBackAddressList.put(address.getAddress(), addressValues);
                            }
                            boolean send = false;
                            if (!addressValues.containsKey(value.getUniqueId())) {
                                addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                                send = true;

                            }
                            if (send) {
                                writeKnx(value, address);
                            }
                        }
                    } else if (address.getAddressType() == IOAddressType.KNX_ADDR) {
                        // The map choice is inverted for units: an IOUnit's KNX_ADDR goes into the
                        // feedback map so that incoming telegrams on it update the unit.
                        HashMap<String, IOAddressValue> addressValues = (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit) ? knxFeedBackAddressList.get(address.getAddress()) : knxAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            if (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit)
                                knxFeedBackAddressList.put(address.getAddress(), addressValues);
                            else knxAddressList.put(address.getAddress(), addressValues);
                        }
                        // For a non-unit value the first call on an address only registers it, and
                        // the second and later calls write. The first writeSync therefore sends
                        // nothing on that address.
                        boolean send = false;
                        if (!addressValues.containsKey(value.getUniqueId())) {
                            addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                            send = true;
                        }
                        // Units only register their feedback address, nothing is sent
                        if (!send && !(value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit)) {
                            writeKnx(value, address);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            IOLog.logE(ex);
        } finally {
            transmitLock.unlock();
        }
        return 0;
    }

    /**
     * Queued version of writeSync: the same registration and send rules apply, but telegrams go
     * into transmitThreadList for TransmitThread instead of being written here. Always returns 0.
     */
    @Override
    protected int IOWrite(IOValue value) {
        // With a null address list, nothing is locked or queued.
        List<IOAddress> addressList = value.getAddressList();
        if (addressList != null) {
            transmitLock.lock();
            try {
            for (IOAddress address : addressList) {
                // Blank or null address strings are skipped before any logging or registration.
                if (address.getAddress() == null || address.getAddress().trim().equals(""))
                    continue;
                // Only these three address types produce a user event log entry; broadcast
                // addresses are not logged. value.getValue() is dereferenced here for the log
                // text.
                switch (address.getAddressType()) {
                    case KNX_FEEDBACK:
                    case KNX_ADDR:
                    case KNX_READ_ADDR:
                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" + value.getValue().toString() + " I:" + value.isInitialize());
                        break;
                }
                if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {
                    transmitLock.lock();
                    // Queued by address string, so a pending CUSTOM_ONOFF write on the same
                    // address is overwritten by this one.
                    transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                    transmitLock.unlock();
                } else if (address.getAddressType() == IOAddressType.KNX_BROADCAST_ADDR) {
                    // Broadcast registrations are kept only for incoming telegrams; nothing is
                    // queued for them.
                    HashMap<String, IOAddressValue> broadcastValues = knxBroadCastAddressList.get(address.getAddress());
                    if (broadcastValues == null) {
                        broadcastValues = new HashMap<>();
                        knxBroadCastAddressList.put(address.getAddress(), broadcastValues);
                    }
                    if (!broadcastValues.containsKey(value.getUniqueId())) {
                        broadcastValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                    }
                } else if (address.getAddressType() == IOAddressType.KNX_FEEDBACK) {
                    // Units queue a feedback write only once already registered; the first call
                    // just records the value in knxAddressList.
                    if (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit) {
                        HashMap<String, IOAddressValue> addressValues = knxAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxAddressList.put(address.getAddress(), addressValues);
                        }
                        boolean send = false;
                        if (!addressValues.containsKey(value.getUniqueId())) {
                            addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                            send = true;
                        }

                        // The nested lock/unlock pair adds a hold count on transmitLock, which the
                        // outer finally releases last.
                        if (!send) {
                            transmitLock.lock();
                            transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                            transmitLock.unlock();
                        }
                    } else {
                        // Non-unit feedback addresses are queued once, on the call that first
                        // registers the value.
                        HashMap<String, IOAddressValue> addressValues = knxFeedBackAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxFeedBackAddressList.put(address.getAddress(), addressValues);
                        }
                        boolean send = false;
                        if (!addressValues.containsKey(value.getUniqueId())) {
                            addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                            send = true;
                        }

                        // Later calls for the same value and feedback address queue nothing,
                        // because send stays false.
                        if (send) {
                            transmitLock.lock();
                            transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                            transmitLock.unlock();
                        }
                    }
                } else if (address.getAddressType() == IOAddressType.KNX_ADDR) {
                    // Same inverted map choice as in writeSync: units use the feedback map for
                    // their KNX_ADDR so inbound telegrams can reach them.
                    HashMap<String, IOAddressValue> addressValues = (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit) ? knxFeedBackAddressList.get(address.getAddress()) : knxAddressList.get(address.getAddress());
                    if (addressValues == null) {
                        addressValues = new HashMap<>();
                        if (value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit)
                            knxFeedBackAddressList.put(address.getAddress(), addressValues);
                        else knxAddressList.put(address.getAddress(), addressValues);
                    }
                    boolean send = false;
                    if (!addressValues.containsKey(value.getUniqueId())) {
                        addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                        send = true;
                    }

                    // Units only register their feedback address, nothing is queued
                    if (!send && !(value.getModule() != null && value.getModule() instanceof com.valnenor.gateway.IOUnit)) {
                        transmitLock.lock();
                        transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                        transmitLock.unlock();
                    }
                }
            }
            } finally {
                transmitLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Registers a value's addresses at startup. Telegrams are queued only when type is Master, so
     * other bus types just fill the lookup maps. The KNX_ADDR branch never queues anything and at
     * most logs.
     */
    @Override
    public void initialize(IOValue value, IOBusType type) {
        // With a null address list, the method returns without locking.
        List<IOAddress> addressList = value.getAddressList();
        if (addressList != null) {
            transmitLock.lock();
            try {
            for (IOAddress address : addressList) {
                if (address.getAddress() == null || address.getAddress().trim().equals(""))
                    continue;
                // For CUSTOM_ONOFF values, address registration is skipped entirely; the value is
                // logged and queued on Master and ignored otherwise.
                if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {
                    transmitLock.lock();
                    if (type == IOBusType.Master) {
                        switch (address.getAddressType()) {
                            case KNX_FEEDBACK:
                            case KNX_ADDR:
                            case KNX_READ_ADDR:
                                IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" + value.getValue().toString() + " I:" + value.isInitialize());
                                break;
                        }
                        transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                    }
                    transmitLock.unlock();
                } else if (address.getAddressType() == IOAddressType.KNX_BROADCAST_ADDR) {
                    // Broadcast addresses are only registered, as in IOWrite.
                    HashMap<String, IOAddressValue> broadcastValues = knxBroadCastAddressList.get(address.getAddress());
                    if (broadcastValues == null) {
                        broadcastValues = new HashMap<>();
                        knxBroadCastAddressList.put(address.getAddress(), broadcastValues);
                    }
                    if (!broadcastValues.containsKey(value.getUniqueId())) {
                        broadcastValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                    }
                } else if (address.getAddressType() == IOAddressType.KNX_FEEDBACK) {
                    HashMap<String, IOAddressValue> addressValues;
                    // unit decides both which map receives the address and whether first
                    // registration or a repeat call triggers a send.
                    boolean unit = value.getModule() != null && value.getModule() instanceof IOUnit;
                    if (unit) {
                        addressValues = knxAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxAddressList.put(address.getAddress(), addressValues);
                        }
                    } else {
                        addressValues = knxFeedBackAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxFeedBackAddressList.put(address.getAddress(), addressValues);
                        }
                    }
                    boolean send = false;
                    if (!addressValues.containsKey(value.getUniqueId())) {
                        addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                        send = true;
                    }
                    // Units send when already registered, other modules on first registration
                    if (unit ? !send : send) {
                        transmitLock.lock();
                        // Queues only on Master. Values whose module has one specific canonical
                        // class name are logged but not queued, while a null module is queued.
                        if (type == IOBusType.Master) {
                            IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" + value.getValue().toString() + " I:" + value.isInitialize());
                            if (value.getModule() == null || !value.getModule().getClass().getCanonicalName().equals("com.rentalio.maestro.schema.Controls.SecurityValve")) {
                                transmitThreadList.put(address.getAddress(), new IOAddressValue(address, value));
                            }
                        }
                        transmitLock.unlock();
                    }
                } else if (address.getAddressType() == IOAddressType.KNX_ADDR) {
                    // Units only register their KNX_ADDR in the feedback map here; nothing is
                    // logged or queued for them.
                    if (value.getModule() != null && value.getModule() instanceof IOUnit) {
                        HashMap<String, IOAddressValue> addressValues = knxFeedBackAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxFeedBackAddressList.put(address.getAddress(), addressValues);
                        }
                        if (!addressValues.containsKey(value.getUniqueId())) {
                            addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                        }
                    } else {
                        // Non-unit values register in knxAddressList. On a repeat call the event
                        // is logged on Master, but no telegram is queued from this branch.
                        HashMap<String, IOAddressValue> addressValues = knxAddressList.get(address.getAddress());
                        if (addressValues == null) {
                            addressValues = new HashMap<>();
                            knxAddressList.put(address.getAddress(), addressValues);
                        }
                        boolean send = false;
                        if (!addressValues.containsKey(value.getUniqueId())) {
                            addressValues.put(value.getUniqueId(), new IOAddressValue(address, value));
                            send = true;
                        }
                        if (!send) {
                            transmitLock.lock();
                            if (type == IOBusType.Master) {
                                IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" + value.getValue().toString() + " I:" + value.isInitialize());
                            }
                            transmitLock.unlock();
                        }
                    }
                }
            }
            } finally {
                transmitLock.unlock();
            }
        }
    }

    /**
     * Consumer of receiveTelegrams. It converts each matching inbound telegram into the registered
     * values and notifies listeners. Map lookups take transmitLock; conversion and callbacks run
     * without it.
     */
    class ProcessThread extends Thread {

        /**
         * Truncates toward zero to two decimals rather than rounding: 21.456 becomes 2145.6, then
         * 2145, then 21.45; −1.239 becomes −123.9, then −123, then −1.23.
         */
        private double round(double value) {
            return (int) (value * 100.0) / 100.0;
        }

        @Override
        public void run() {
            // Reused for every telegram as a snapshot of the matching registrations, so callbacks
            // can run after transmitLock is released.
            HashMap<String, IOAddressValue> bList = new HashMap<>();
            Object value = null;
            // Each pass through the loop is wrapped in a catch, so one bad telegram is printed and
            // the loop goes on.
            while (isOpened()) {
                try {
                    // Waits while the list is empty; ReceiveThread's notifyAll wakes it either for
                    // a new telegram or at shutdown, when isOpened() turns false.
                    synchronized (asyncFeedbackBlock) {
                        try {
                            while (isOpened() && receiveTelegrams.isEmpty())
                                asyncFeedbackBlock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Drains every telegram queued before sleeping again. Each removal is done
                    // under the monitor so it does not race with ReceiveThread's add.
                    while (isOpened() && receiveTelegrams.size() > 0) {
                        IOKnxTelegram kt = null;
                        synchronized (asyncFeedbackBlock) {
                            kt = receiveTelegrams.get(0);
                            receiveTelegrams.remove(0);
                        }
                        // Null entries come from ReceiveThread when read() gives up. Telegrams
                        // from this gateway's own individual address and commands other than value
                        // response or value write are ignored.
                        if (kt != null && !kt.getSourceAddressStr().equals(invidualAddress.toKnxStr()) && (kt.getCommand() == IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_RESPONSE || kt.getCommand() == IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE)) {
                            // Cleared first so entries from the previous telegram are not
                            // processed again.
                            bList.clear();
                            transmitLock.lock();
                            try {
                                if (knxBroadCastAddressList.containsKey(kt.getDestinationAddressStr()))
                                    bList.putAll(knxBroadCastAddressList.get(kt.getDestinationAddressStr()));
                                else if (knxFeedBackAddressList.containsKey(kt.getDestinationAddressStr()))
                                    bList.putAll(knxFeedBackAddressList.get(kt.getDestinationAddressStr()));
                            } finally {
                                transmitLock.unlock();
                            }
                            // The same telegram payload is converted separately for each value
                            // registered on the destination address.
                            for (IOAddressValue av : bList.values()) {
                                if (av != null) {
                                    // A value-specific bus parser takes precedence over all
                                    // type-based conversions below.
                                    if (av.value.getBusParser() != null) {
                                        value = av.value.getBusParser().parseBusValue(kt.get());

                                    } else {
                                        // Bit-typed addresses are converted with the address as
                                        // context, so each value can pick out its own bit from the
                                        // same integer payload.
                                        if (av.address.getCustomType() == IOAddress.CustomType.type_bit) {
                                            value = av.value.convertBusValue(av.address, (Integer) kt.get());
                                        } else if (av.value.getKnxType() == Boolean.class)
                                            value = ((int) kt.get()) > 0;
                                        else if (av.value.getKnxType() == Byte.class)
                                            value = ((Number) kt.get()).byteValue();
                                        else if (av.value.getKnxType() == Integer.class)
                                            value = ((Number) kt.get()).intValue();
                                        else if (av.value.getKnxType() == Double.class || av.value.getKnxType() == Float.class) {
                                            // A KnxObject injector that accepts the raw payload
                                            // takes over: listeners are notified, and the commit
                                            // and compare steps below are skipped for this value.
                                            value = round(((Number) kt.get()).doubleValue());

                                            if (av.address.getHashProperty().containsKey("KnxObject")) {
                                                if (((IOValue.ValueChangeInjector) av.address.getHashProperty().get("KnxObject")).onValueInjector(kt.get())) {
                                                    for (IODevice.OnCallbackListener l : listener) {
                                                        l.onCallback(av.value, av.value.getModule());
                                                    }
                                                    continue;
                                                }
                                            }

                                        } else {
                                            continue;
                                        }


                                    }


                                    // commit() is called before comparing, and again after
                                    // setKnxValue when no listeners exist.
                                    av.value.commit();
                                    // A value equal to the current KNX value triggers no
                                    // setKnxValue and no callbacks. For example, two write
                                    // telegrams with the same payload notify listeners only once.
                                    boolean valueChanged = true;
                                    if (av.value.getKnxValue().equals(value)) {
                                        valueChanged = false;
                                    }

                                    if (valueChanged) {
                                        av.value.setKnxValue(value);

                                        // Each registered listener gets the changed value with its
                                        // module; when there are no listeners, the value is
                                        // committed directly.
                                        if (listener.size() > 0) {
                                            for (IODevice.OnCallbackListener l : listener) {
                                                l.onCallback(av.value, av.value.getModule());
                                            }
                                        } else {
                                            av.value.commit();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Producer thread that turns the serial byte stream into telegrams and hands them to
     * ProcessThread.
     */
    class ReceiveThread extends Thread {
        @Override
        public void run() {
            // Telegrams left from a previous session are discarded before reading starts.
            receiveTelegrams.clear();
            IOKnxTelegram kt = null;
            Thread.currentThread().setName("KNX-RX");
            while (isOpened()) {
                try {
                    kt = read();
                    synchronized (asyncFeedbackBlock) {
                        receiveTelegrams.add(kt);
                        asyncFeedbackBlock.notifyAll();
                    }
                } catch (Exception ex) {
                    IOLog.logE(ex);
                }
            }
            // On shutdown, unprocessed telegrams are dropped. A final notifyAll wakes
            // ProcessThread so it can see that the bus is closed and exit its wait.
            receiveTelegrams.clear();
            try {
                synchronized (asyncFeedbackBlock) {
                    asyncFeedbackBlock.notifyAll();
                }
            } catch (Exception ex) {
            }
        }


        /**
         * Reads one byte per call. Bytes are discarded until one passes checkKNXControlByte, then
         * bytes are appended until the telegram reports itself valid. Returns null when the size
         * limit is exceeded or the port closes mid-telegram.
         */
        public IOKnxTelegram read() {
            int peakData = 0;
            byte[] dataRead = new byte[1];
            IOKnxTelegram telegram = new IOKnxTelegram();
            while (isOpened()) {
                peakData = serialStream.read(dataRead, 0, 1);
                if (peakData > 0) {
                    // Bytes before an accepted control byte are dropped, which resynchronises the
                    // reader after noise or a partial frame.
                    if (IOKnxTelegram.checkKNXControlByte(dataRead[0])) {
                        telegram.write(dataRead, 0, 1);
                        while (isOpened()) {
                            peakData = serialStream.read(dataRead, 0, 1);
                            if (peakData > 0) {
                                telegram.write(dataRead, 0, 1);
                                // Validity is checked after every byte, so the telegram is
                                // returned as soon as it is complete and later bytes start the
                                // next one.
                                if (telegram.getValidity() == IOKnxTelegram.IOKnxTelegramValidity.KNX_TELEGRAM_VALID) {
                                    return telegram;
                                }
                            }
                            // An oversized frame is reset and null is returned; the caller queues
                            // that null and ProcessThread skips it.
                            if (telegram.size() > IOKnxTelegram.KNX_TELEGRAM_MAX_SIZE) {
                                telegram.reset();
                                return null;
                            }
                        }
                    }

                }
            }
            return null;
        }
    }

    /**
     * Sends queued writes one at a time, holding transmitLock only while taking an entry, so
     * producers are not blocked during serial I/O.
     */
    class TransmitThread extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setName("KNX-TX");
            String key = null;
            IOAddressValue addr = null;
            boolean sendKnx = false;
            while (isOpened()) {
                addr = null;
                try {
                    // The entry is removed under the lock, so a value put for the same address
                    // after this point is queued again instead of being lost.
                    transmitLock.lock();
                    if (transmitThreadList.size() > 0) {
                        key = transmitThreadList.keySet().iterator().next();
                        addr = transmitThreadList.get(key);
                        transmitThreadList.remove(key);
                    }
                } catch (Exception ex) {
                } finally {
                    transmitLock.unlock();
                }
                // Reset each pass; it selects between the post-send pause and the idle pause.
                sendKnx = false;
                if (addr != null) {
                    try {
                        sendKnx = true;
                        writeKnx(addr.value, addr.address);
                        // Together with the 100 ms pause inside write(), consecutive queued
                        // telegrams are at least about 150 ms apart.
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        IOLog.logE(ex);
                    }
                }
                // With an empty queue, the thread polls every 70 ms instead of spinning.
                if (!sendKnx) {
                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException e) {
                    }
                }

            }
        }
    }

    /**
     * Builds a telegram according to the value's KNX type. A READONLY address produces a value
     * read command; any other address type produces a value write. Returns write()'s byte count,
     * or −1 for unsupported types or on any exception, which is logged.
     */
    private int writeKnx(IOValue value, IOAddress address) throws IOException {
        try {
            IOKnxTelegram telegram = new IOKnxTelegram();
            if (value.getKnxType() == Boolean.class) {
                telegram.set(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), (boolean) value.getKnxValue());
                return write(telegram);
            } else if (value.getKnxType() == IOKnx4Bit.class) {
                telegram.set4Bit(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), ((IOKnx4Bit) value.getKnxValue()).getValue());
                return write(telegram);
            } else if (value.getKnxType() == Byte.class) {
                telegram.set(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), ((Byte) value.getKnxValue()).byteValue());
                return write(telegram);
            } else if (value.getKnxType() == Integer.class) {
                // Bit-typed addresses send a boolean derived from the value for this address
                // instead of the integer itself.
                if (address.getCustomType() == IOAddress.CustomType.type_bit) {
                    Boolean bit = (Boolean) value.convertBusValue(address);
                    if (bit != null) {
                        telegram.set(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), (boolean) bit);
                    }
                } else {
                    // Only the low byte of the integer is sent; for example, 300 narrows to 44.
                    byte data = ((Integer) value.getKnxValue()).byteValue();
                    telegram.set(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), data);
                }
                return write(telegram);
            } else if (value.getKnxType() == Double.class || value.getKnxType() == Float.class) {

                // The number is widened to a Double, so both Float and Double values use the same
                // telegram encoding.
                telegram.set(address.getType() == IOCommandType.READONLY ? IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_READ : IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, invidualAddress, IOKnxGroupAddress.parse(address.getAddress()), Double.valueOf(((Number) value.getKnxValue()).doubleValue()));

                // A KnxObject injector attached to the address may change the telegram before it
                // is sent. The telegram is written whether or not the injector returns true.
                if (address.getHashProperty().containsKey("KnxObject")) {
                    if (((IOValue.ValueChangeInjector) address.getHashProperty().get("KnxObject")).onModifyTelegram(telegram)) {
                        return write(telegram);
                    }
                }
                return write(telegram);
            }
        } catch (Exception ex) {
            IOLog.logE(ex);
        }
        // Reached for KNX types with no branch above, or after a logged exception.
        return -1;
    }


    /**
     * Incoming values arrive only through ProcessThread, so a read request does nothing and
     * returns 0.
     */
    @Override
    protected int IORead(IOValue value) {
        return 0;
    }


    /**
     * Called by writeKnx from both writeSync and TransmitThread. It does not lock anything itself;
     * serialisation comes from its callers.
     */
    public int write(IOKnxTelegram telegram) {    // Must build a byte array, then transmit it
        byte[] telegramBuffer = null;
        int nSent = 0;
        try {
            Log.d("KNX", telegram.toString());
            // The telegram is logged under the "KNX" tag before encoding.
            telegramBuffer = telegram.toByteArray();

            byte[] sendByte = new byte[2];
            // Each telegram byte becomes a control byte plus a data byte, so the output is exactly
            // twice the telegram length.
            byte[] bytesToSend = new byte[telegramBuffer.length * 2];
            int currentPosition = 0;
            for (int ik = 0; ik < telegramBuffer.length; ik++) {
                if (ik == (telegramBuffer.length - 1)) {
                    sendByte[0] = TPUART_DATA_END;
                } else {
                    sendByte[0] = TPUART_DATA_START_CONTINUE;
                }
                // The byte's index goes into the control byte. For a 3-byte telegram the control
                // bytes are 0x80, 0x81 and then 0x40 | 2 = 0x42 for the last byte.
                sendByte[0] |= ik;
                sendByte[1] = telegramBuffer[ik];
                bytesToSend[currentPosition++] = sendByte[0];
                bytesToSend[currentPosition++] = sendByte[1];
            }
            // The whole encoded frame is written in one call, and the count reported by the stream
            // is returned.
            nSent = serialStream.write(bytesToSend, 0, bytesToSend.length);
        } finally {
            try {
                // The 100 ms pause runs in finally, so it also applies after a failed encode or
                // write, and it paces every telegram on the bus.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
        }
        // Stays 0 when encoding throws before the serial write.
        return nSent;
    }


}
