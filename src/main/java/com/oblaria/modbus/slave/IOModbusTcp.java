/*
 * Serves IOValue objects to Modbus TCP clients as coils, discrete inputs, holding registers and
 * input registers, grouped per bus. IOWrite does not send anything: it registers each value in the
 * IOBus for its address's bus id, keyed by a five-digit zero-padded address string. Each chunk the
 * TCP server receives goes to the inherited proces method, and any non-null result is written back
 * to the same client. The on* overrides look up the bus by the decimal string of s and read or
 * update the registered values. IOClose empties every map and the listener list before closing the
 * server.
 */
package com.oblaria.modbus.slave;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.oblaria.modbus.base.IOModbus;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class IOModbusTcp extends IOModbusSlave {




    /**
     * Bus id to IOBus. Entries are created lazily by IOWrite and are never removed, only emptied
     * by IOClose.
     */
    HashMap<String, IOBus> busList = new HashMap<>();

    /**
     * Runs proces on the bytes of one receive callback and replies to that client only.
     */
    IOTCPServer.IOClientCallback callback = new IOTCPServer.IOClientCallback() {
        @Override
        public void onReceive(IOTCPServer.IOClient client, byte[] received) {
            try {
                byte[] response = proces(received);
                if (response != null)
                    client.write(response, 0, response.length);
            } catch (Exception e) {
                // Any exception from processing or writing is logged and swallowed, so that chunk
                // gets no reply.
                IOLog.logE(e);
            }
        }

        // Left empty because the bytes are handled in onReceive.
        @Override
        public void onAvailableReceive(IOTCPServer.IOClient client) {

        }
    };

    /**
     * Keeps the address with its value so that read handlers can check the address type, for
     * example whether it is a feedback address, and write handlers can check for broadcast.
     */
    class IOAddressValue {

        public IOAddressValue(IOAddress address, IOValue value) {

            this.address = address;
            this.value = value;
        }

        public IOAddress address;
        public IOValue value;
    }

    /**
     * One map per Modbus table. Every key is a five-digit zero-padded address, matching the "%05d"
     * lookups in the handlers.
     */
    class IOBus {

        public IOBus(String busId) {
            this.busId = busId;
        }

        public HashMap<String, IOAddressValue> coilsAddressList = new HashMap<>();
        public HashMap<String, IOAddressValue> holdingRegisterAddressList = new HashMap<>();
        public HashMap<String, IOAddressValue> discreteInputAddressList = new HashMap<>();
        public HashMap<String, IOAddressValue> inputRegisterAddressList = new HashMap<>();
        public String busId;

        /**
         * Only empties the maps. The bus itself stays in busList.
         */
        public void clear() {
            coilsAddressList.clear();
            holdingRegisterAddressList.clear();
            discreteInputAddressList.clear();
            inputRegisterAddressList.clear();
        }
    }

    IOTCPServer server;

    public IOModbusTcp(int slaveId, int port) {
        super(slaveId, IOModbus.IOModbusConnectionType.TCP_IP);
        // The server is created here but is not opened until IOOpen.
        server = new IOTCPServer(port);

        server.addCallbackHandler(callback);
    }

    @Override
    protected boolean IOOpen() throws IOException {
        return server.open();
    }

    @Override
    protected boolean IOClose() throws IOException {

        // Registrations are dropped on close, so values must be passed through IOWrite again after
        // reopening.
        for (IOBus bs : busList.values()) {
            bs.clear();
        }
        listener.clear();

        return server.close();
    }

    /**
     * Registers the value under each of its Modbus addresses. Boolean values go to the coil and
     * discrete tables, Integer values to the holding and input register tables, and values of any
     * other type are ignored. Always returns 0.
     */
    @Override
    protected int IOWrite(IOValue value) {


        if (value.getModBusType() == Boolean.class) {
            List<IOAddress> temp = value.getAddressList();
            if (temp != null) {
                for (IOAddress address : temp) {
                    // Only the three Modbus address kinds are registered. Other addresses of the
                    // same value are skipped.
                    if (address.getAddressType() == IOAddressType.MODBUS_ADDR || address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR || address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR) {

                        IOBus bus = busList.get(address.getBusId());

                        if (bus == null) {
                            bus = new IOBus(address.getBusId());
                            busList.put(bus.busId, bus);
                        }

                        // Client-writable command types become coils and READONLY becomes a
                        // discrete input. Any other command type registers nothing. Registering
                        // the same address again replaces the earlier entry.
                        if (address.getType() == IOCommandType.READWRITE || address.getType() == IOCommandType.WRITEONLY) {
                            // The key is padded to width five and its spaces are replaced by
                            // zeros, so address 17 becomes "   17" and then "00017", which is the
                            // same string that "%05d" gives for 17.
                            bus.coilsAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
                        } else if (address.getType() == IOCommandType.READONLY) {
                            bus.discreteInputAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
                        }
                    }
                }
            }
        } else if (value.getModBusType() == Integer.class) {
            List<IOAddress> temp = value.getAddressList();
            if (temp != null) {
                for (IOAddress address : temp) {
                    if (address.getAddressType() == IOAddressType.MODBUS_ADDR || address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR || address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR) {

                        IOBus bus = busList.get(address.getBusId());

                        if (bus == null) {
                            bus = new IOBus(address.getBusId());
                            busList.put(bus.busId, bus);
                        }


                        // Same table split as for booleans: writable addresses become holding
                        // registers and READONLY addresses become input registers.
                        if (address.getType() == IOCommandType.READWRITE || address.getType() == IOCommandType.WRITEONLY) {
                            bus.holdingRegisterAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
                        } else if (address.getType() == IOCommandType.READONLY) {
                            bus.inputRegisterAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
                        }
                    }
                }
            }
        }


        return 0;
    }

    @Override
    protected int IORead(IOValue value) {

        // Every call throws, because values are served from the maps when a client asks for them.
        throw new UnsupportedOperationException();
    }


    @Override
    public void initialize(IOValue value, IOBusType busType) {

    }

    /**
     * Returns true when address a is registered in any of the four tables of bus s. It returns
     * false, not an error, when the bus is unknown.
     */
    @Override
    protected boolean onStatus(int s, int a) throws IOModbus.IOModbusException {

        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null)
            return false;

        boolean result = false;

        if (bs.coilsAddressList.containsKey(String.format("%05d", a)) ||
                bs.discreteInputAddressList.containsKey(String.format("%05d", a)) ||
                bs.holdingRegisterAddressList.containsKey(String.format("%05d", a)) ||
                bs.inputRegisterAddressList.containsKey(String.format("%05d", a))
                ) {
            result = true;
        }

        return result;
    }

    @Override
    protected boolean[] onReadCoils(int s, int a, int q) throws IOModbus.IOModbusException {
        // An unknown bus is reported as an illegal data address, the same as an unregistered
        // address.
        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }


        // All or nothing: every address from a to a+q-1 must be a registered coil. For example,
        // a=10 and q=3 checks 00010, 00011 and 00012. With q=0 nothing is checked and an empty
        // array is returned.
        for (int i = a; i < a + q; i++) {
            if (!bs.coilsAddressList.containsKey(String.format("%05d", i))) {
                throw new IOModbus.IOModbusIllegalDataAddress();
            }
        }

        boolean[] result = new boolean[q];

        for (int i = a; i < a + q; i++) {

            // The cast assumes the registered value holds a Boolean, which IOWrite ensures by
            // filing only Boolean-typed values here.
            result[i - a] = ((boolean) bs.coilsAddressList.get(String.format("%05d", i)).value.getModBusValue());
        }

        return result;
    }

    @Override
    protected boolean[] onReadDiscreteInputRegister(int s, int a, int q) throws IOModbus.IOModbusException {
        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }

        // Same all-or-nothing range check as for coils, against the discrete input table.
        for (int i = a; i < a + q; i++) {
            if (!bs.discreteInputAddressList.containsKey(String.format("%05d", i))) {
                throw new IOModbus.IOModbusIllegalDataAddress();
            }
        }

        boolean[] result = new boolean[q];

        for (int i = a; i < a + q; i++) {
            IOAddressValue addressValue = bs.discreteInputAddressList.get(String.format("%05d", i));
            // Feedback addresses report the value's previous Modbus value, and all other addresses
            // report its current one.
            if (addressValue.address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR) {
                result[i - a] = ((boolean) addressValue.value.getOldModBusValue());
            } else {
                result[i - a] = ((boolean) addressValue.value.getModBusValue());
            }
        }

        return result;
    }

    @Override
    protected int[] onReadInputRegisters(int s, int a, int q) throws IOModbus.IOModbusException {
        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }

        // Every address in the requested range must be a registered input register, or the whole
        // request fails.
        for (int i = a; i < a + q; i++) {
            if (!bs.inputRegisterAddressList.containsKey(String.format("%05d", i))) {
                throw new IOModbus.IOModbusIllegalDataAddress();
            }
        }

        int[] result = new int[q];

        for (int i = a; i < a + q; i++) {
            IOAddressValue addressValue = bs.inputRegisterAddressList.get(String.format("%05d", i));
            // As with discrete inputs, feedback addresses read the previous value instead of the
            // current one.
            if (addressValue.address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR) {
                result[i - a] = ((int) addressValue.value.getOldModBusValue());
            } else {
                result[i - a] = ((int) addressValue.value.getModBusValue());
            }
        }

        return result;
    }

    @Override
    protected int[] onReadHoldingRegisters(int s, int a, int q) throws IOModbus.IOModbusException {
        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }

        for (int i = a; i < a + q; i++) {
            if (!bs.holdingRegisterAddressList.containsKey(String.format("%05d", i))) {
                throw new IOModbus.IOModbusIllegalDataAddress();
            }
        }

        int[] result = new int[q];

        for (int i = a; i < a + q; i++) {
            // Holding registers always return the current value, whatever the address type.
            result[i - a] = ((int) bs.holdingRegisterAddressList.get(String.format("%05d", i)).value.getModBusValue());
        }

        return result;
    }

    @Override
    protected void onWriteCoils(int s, int a, boolean[] value) throws IOModbus.IOModbusException {
        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }

        // Unlike the reads, a write is accepted if at least one address in the range is a
        // registered coil. Unregistered addresses in the range are skipped silently.
        boolean checkFound = false;
        for (int i = a; i < a + value.length; i++) {
            if (bs.coilsAddressList.containsKey(String.format("%05d", i))) {
                checkFound = true;
                break;
            }
        }

        if (!checkFound) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }


        for (int i = a; i < a + value.length; i++) {

            IOAddressValue vl = bs.coilsAddressList.get(String.format("%05d", i));

            if (vl != null) {

                // Locked values and values whose getValue is null are left unchanged without an
                // error.
                if (!vl.value.isLocked() && vl.value.getValue() != null) {

                    if (vl.address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR)
                    {
                        // Broadcast coils are set, committed at once and then reported to every
                        // listener, even when the new state equals the old one.
                        vl.value.setModBusValue(value[i - a]).beginTransaction().commit();

                        if (listener.size() > 0) {
                            for (IODevice.OnCallbackListener ls : listener) {
                                ls.onCallback(vl.value, vl.value.getModule());
                            }
                        }
                    }
                    else {

                        // While a transaction is already open, only the Modbus value is updated.
                        // No new transaction is started and no listener is called.
                        boolean bp = vl.value.isTransactionLocked();
                        if (bp) {
                            vl.value.setModBusValue(value[i - a]);
                        } else {
                            // Unchanged states are ignored. A change opens a transaction and is
                            // handed to the listeners uncommitted, and only when there are no
                            // listeners is it committed here.
                            if (!vl.value.getModBusValue().equals(value[i - a])) {
                                vl.value.setModBusValue(value[i - a]).beginTransaction();

                                if (listener.size() > 0) {
                                    for (IODevice.OnCallbackListener ls : listener) {
                                        ls.onCallback(vl.value, vl.value.getModule());
                                    }
                                } else {
                                    vl.value.commit();
                                }
                            }
                        }
                    }

                }


            }

        }
    }

    @Override
    protected void onWriteHoldingRegisters(int s, int a, int[] value) throws IOModbus.IOModbusException {

        IOBus bs = busList.get(String.valueOf(s));

        if (bs == null) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }

        // As with coils, one registered holding register in the range is enough for the write to
        // be accepted.
        boolean checkFound = false;
        for (int i = a; i < a + value.length; i++) {
            if (bs.holdingRegisterAddressList.containsKey(String.format("%05d", i))) {
                checkFound = true;
                break;
            }
        }

        if (!checkFound) {
            throw new IOModbus.IOModbusIllegalDataAddress();
        }


        for (int i = a; i < a + value.length; i++) {

            IOAddressValue vl = bs.holdingRegisterAddressList.get(String.format("%05d", i));



            if (vl != null) {

                if (!vl.value.isLocked()) {

                    boolean bp = vl.value.isTransactionLocked();
                    if (bp) {
                        vl.value.setModBusValue(value[i - a]);
                    } else {
                        // The incoming int is boxed for equals, so a register written with the
                        // value it already holds causes no transaction and no callback.
                        if (!vl.value.getModBusValue().equals(value[i - a])) {
                            vl.value.setModBusValue(value[i - a]).beginTransaction();

                            if (listener.size() > 0) {
                                for (IODevice.OnCallbackListener ls : listener) {
                                    ls.onCallback(vl.value, vl.value.getModule());
                                }
                            } else {
                                vl.value.commit();
                            }
                        }
                    }
                }


            }

        }

    }
}
