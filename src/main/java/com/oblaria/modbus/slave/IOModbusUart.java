/*
 * Serves Modbus RTU slave requests over a serial stream, answering from register tables that are
 * filled by handing IOValue objects to IOWrite. IOWrite files each value's Modbus addresses by bus
 * id into four tables per bus: coils, discrete inputs, holding registers and input registers.
 * IOOpen starts a thread that reads frames, passes those whose first byte names a known bus to the
 * inherited proces, and writes back any reply. The overridden on* handlers answer reads and writes
 * against those tables, and writes are pushed into the IOValue through transactions and the
 * registered listeners. IOClose empties the tables and listeners, closes the stream and waits for
 * the reader thread.
 */
package com.oblaria.modbus.slave;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.oblaria.modbus.base.IOModbus;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("rawtypes")
public class IOModbusUart extends IOModbusSlave {
	IOStream stream;
	/**
	 * Keyed by the bus id string. The reader thread compares it with the decimal text of a frame's
	 * first byte, so bus "5" serves unit 5.
	 */
	HashMap<String, IOBus> busList = new HashMap<String, IOBus>();
	
	public IOModbusUart(int serverId, String portName, int baudRate) {
		super(serverId,IOModbus.IOModbusConnectionType.SERIAL_RTU);
		// The line settings are fixed at 8 data bits, no parity and one stop bit; only the port
		// and the baud rate vary.
		stream = new IOSerialStream(portName, baudRate, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true);
	}
	
	public IOModbusUart(int serverId, IOStream stream) {
		super(serverId,IOModbus.IOModbusConnectionType.SERIAL_RTU);
		this.stream = stream;
	}
	
	/**
	 * IOClose joins this thread, so a successful IOOpen must have started it before IOClose is
	 * called.
	 */
	Thread serialThread = null;
	@Override
	protected boolean IOOpen() throws IOException {
		boolean ret = stream.open();
		if(ret) {
			IOLog.log("ModbusRTU opened");
			// The thread loops while the stream reports itself open. IOClose closes the stream
			// before joining, which lets this loop end.
			serialThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Each read is treated as one whole frame. Up to 100 bytes are copied out, so
					// proces gets an array of exactly the length that was read.
					byte[] buffer = new byte[100];
					while(stream.isOpened()) {
						int len = stream.read(buffer, 0, buffer.length);
						if(len > 0) {
							byte[] data = new byte[len];
							System.arraycopy(buffer, 0, data, 0, len);
							try {
								// Only a unit with a register table answers, so requests for other
								// slaves on the line and broadcasts to unit 0 get no reply.
								byte res[] = busList.containsKey(String.valueOf(data[0])) ? proces(data) : null;
		                        if(res != null)
		                            stream.write(res,0,res.length);
							}catch (Exception e) {
								// A request that throws is logged, and the loop goes on to serve
								// the next frame.
								IOLog.logE(e);
							}
						}
					}
				}
			});
			serialThread.start();
		}
		return ret;
	}

	@Override
	protected boolean IOClose() throws IOException {
		// Every registered address and listener is dropped, so values must be passed to IOWrite
		// again before serving after a reopen.
		for(IOBus b:busList.values())
			b.clear();
		listener.clear();
		boolean ret = stream.close();
		try {
			serialThread.join();
		} catch (InterruptedException e) {
			IOLog.logE(e);
		}
		IOLog.log("ModbusRTU closed");
		return ret;
	}

	/**
	 * Registers values rather than sending them. Each plain, feedback or broadcast Modbus address
	 * of the value is filed under its bus, which is created on first use, and keyed by its address
	 * padded to five digits. Boolean values become coils when writable and discrete inputs when
	 * read-only; Integer values become holding or input registers by the same rule. For example,
	 * address 12 on bus "3" of a READWRITE Boolean lands at
	 * busList["3"].coilsAddressList["00012"]. Other types are ignored, and 0 is always returned.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	protected int IOWrite(IOValue value) {
		if(value.getModBusType() == Boolean.class) {
			List<IOAddress> addressList = value.getAddressList();
			if(addressList != null)
				for(IOAddress address : addressList) {
					if(address.getAddressType() == IOAddressType.MODBUS_ADDR || address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR || address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR) {
						IOBus bus = busList.get(address.getBusId());
						if(bus == null) {
							bus = new IOBus(address.getBusId());
							busList.put(bus.busId, bus);
						}
						if(address.getType() == IOCommandType.READWRITE || address.getType() == IOCommandType.WRITEONLY) {
							// Formatting with %5s and replacing the spaces gives the same key as
							// %05d in the handlers, so "7" becomes "00007". A later entry at the
							// same key replaces the earlier one.
							bus.coilsAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
						}else if(address.getType() == IOCommandType.READONLY) {
							bus.discreteInputAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
						}
					}
				}
		} else if(value.getModBusType() == Integer.class) {
			List<IOAddress> addressList = value.getAddressList();
			if(addressList != null)
				for(IOAddress address : addressList) {
					if(address.getAddressType() == IOAddressType.MODBUS_ADDR || address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR || address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR) {
						IOBus bus = busList.get(address.getBusId());
						if(bus == null) {
							bus = new IOBus(address.getBusId());
							busList.put(bus.busId, bus);
						}
						if(address.getType() == IOCommandType.READWRITE || address.getType() == IOCommandType.WRITEONLY) {
							bus.holdingRegisterAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
						}else if(address.getType() == IOCommandType.READONLY) {
							bus.inputRegisterAddressList.put(String.format("%5s", address.getAddress()).replace(' ', '0'), new IOAddressValue(address, value));
						}
					}
				}
		}
		return 0;
	}

	@Override
	protected int IORead(IOValue value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true when the address is registered in any of the unit's four tables, whatever its
	 * kind. An unknown unit gives false rather than an exception.
	 */
	@Override
	protected boolean onStatus(int serverID, int statusAdress) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			return false;
		return bus.coilsAddressList.containsKey(String.format("%05d", statusAdress)) || bus.discreteInputAddressList.containsKey(String.format("%05d", statusAdress)) || bus.holdingRegisterAddressList.containsKey(String.format("%05d", statusAdress)) || bus.inputRegisterAddressList.containsKey(String.format("%05d", statusAdress));
	}

	@Override
	public void initialize(IOValue value,IOBusType type){

	}
	/**
	 * The whole range is checked before anything is read, so one missing address rejects the
	 * request with an illegal data address error instead of giving a partial reply. A quantity of
	 * 0 passes the check and returns an empty array.
	 */
	@Override
	protected boolean[] onReadCoils(int serverID, int startAddress, int quantity) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + quantity; i++) {
			if(!bus.coilsAddressList.containsKey(String.format("%05d", i))) {
				throw new IOModbus.IOModbusIllegalDataAddress();
			}
		}
		boolean[] res = new boolean[quantity];
		for(int i = startAddress;i <startAddress + quantity; i++) {
			res[i - startAddress] = (boolean) bus.coilsAddressList.get(String.format("%05d", i)).value.getModBusValue();
		}
		return res;
	}

	/**
	 * Uses the same all-or-nothing range check as onReadCoils.
	 */
	@Override
	protected boolean[] onReadDiscreteInputRegister(int serverID, int startAddress,int quantity) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + quantity; i++) {
			if(!bus.discreteInputAddressList.containsKey(String.format("%05d", i))) {
				throw new IOModbus.IOModbusIllegalDataAddress();
			}
		}
		boolean[] res = new boolean[quantity];
		for(int i = startAddress;i <startAddress + quantity; i++) {
			IOAddressValue addressValue = bus.discreteInputAddressList.get(String.format("%05d", i));
			// Feedback entries report the previous value instead of the current one.
			if(addressValue.address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR) {
				res[i - startAddress] = (boolean) addressValue.value.getOldModBusValue();
			}else
				res[i - startAddress] = (boolean) bus.discreteInputAddressList.get(String.format("%05d", i)).value.getModBusValue();
		}
		return res;
	}

	@Override
	protected int[] onReadInputRegisters(int serverID, int startAddress, int quantity) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + quantity; i++) {
			if(!bus.inputRegisterAddressList.containsKey(String.format("%05d", i))) {
				throw new IOModbus.IOModbusIllegalDataAddress();
			}
		}
		int[] res = new int[quantity];
		for(int i = startAddress;i <startAddress + quantity; i++) {
			IOAddressValue addressValue = bus.inputRegisterAddressList.get(String.format("%05d", i));
			// As with discrete inputs, feedback registers report getOldModBusValue.
			if(addressValue.address.getAddressType() == IOAddressType.MODBUS_FEEDBACK_ADDR) {
				res[i - startAddress] = (int) addressValue.value.getOldModBusValue();
			}else
				res[i - startAddress] = (int) addressValue.value.getModBusValue();
		}
		return res;
	}

	/**
	 * Holding registers report the current value even for feedback entries. Only input registers
	 * and discrete inputs switch to the old value.
	 */
	@Override
	protected int[] onReadHoldingRegisters(int serverID, int startAddress, int quantity) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + quantity; i++) {
			if(!bus.holdingRegisterAddressList.containsKey(String.format("%05d", i))) {
				throw new IOModbus.IOModbusIllegalDataAddress();
			}
		}
		int[] res = new int[quantity];
		for(int i = startAddress;i <startAddress + quantity; i++) {
			res[i - startAddress] = (int) bus.holdingRegisterAddressList.get(String.format("%05d", i)).value.getModBusValue();
		}
		return res;
	}

	/**
	 * Unlike the reads, a write is accepted when at least one address in the range is registered,
	 * and unregistered addresses are skipped without an error. For example, writing coils 10 to 12
	 * with only 11 registered updates only 11.
	 */
	@Override
	protected void onWriteCoils(int serverID, int startAddress, boolean[] data)throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		boolean isAddressValid = false;
		for(int i = startAddress;i <startAddress + data.length; i++) {
			if(bus.coilsAddressList.containsKey(String.format("%05d", i))) {
				isAddressValid = true;
				break;
			}
		}
		if(!isAddressValid)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + data.length; i++) {
			IOAddressValue addressValue = bus.coilsAddressList.get(String.format("%05d", i));
			// Locked values, and values whose getValue is still null, are left unchanged and raise
			// no error.
			if(addressValue != null && !addressValue.value.isLocked() && addressValue.value.getValue() != null) {
				// Broadcast coils commit at once and notify the listeners on every write, even
				// when the value has not changed.
				if(addressValue.address.getAddressType() == IOAddressType.MODBUS_BOADCAST_ADDR) {
					addressValue.value.setModBusValue(data[i - startAddress]).beginTransaction().commit();
					if(listener.size()> 0) {
						for(IODevice.OnCallbackListener l:listener) {
							l.onCallback(addressValue.value, addressValue.value.getModule());
						}
					}					
				}else {
					// When no transaction is pending, only a changed value starts one. The
					// listeners then get the value, and if none are registered it is committed
					// here.
					if(!addressValue.value.isTransactionLocked()) {
						if(!addressValue.value.getModBusValue().equals(data[i - startAddress])) {
							addressValue.value.setModBusValue(data[i - startAddress]).beginTransaction();
							if(listener.size()> 0) {
								for(IODevice.OnCallbackListener l:listener) {
									l.onCallback(addressValue.value, addressValue.value.getModule());
								}
							} else
								addressValue.value.commit();
						}
					}else {
						// When a transaction is already pending, the new value is stored without
						// starting another transaction or notifying the listeners.
						addressValue.value.setModBusValue(data[i - startAddress]);
					}
				}
			}
		}
	}

	/**
	 * Follows the rules of onWriteCoils without the broadcast branch and the null-value check. At
	 * least one address must be registered, locked entries are skipped, and a transaction starts
	 * only when the value changes.
	 */
	@Override
	protected void onWriteHoldingRegisters(int serverID, int startAddress,int[] data) throws IOModbus.IOModbusException {
		IOBus bus = busList.get(String.valueOf(serverID));
		if(bus == null)
			throw new IOModbus.IOModbusIllegalDataAddress();
		boolean isAddressValid = false;
		for(int i = startAddress;i <startAddress + data.length; i++) {
			if(bus.holdingRegisterAddressList.containsKey(String.format("%05d", i))) {
				isAddressValid = true;
				break;
			}
		}
		if(!isAddressValid)
			throw new IOModbus.IOModbusIllegalDataAddress();
		for(int i = startAddress;i <startAddress + data.length; i++) {
			IOAddressValue addressValue = bus.holdingRegisterAddressList.get(String.format("%05d", i));
			if(addressValue != null && !addressValue.value.isLocked()) {
				if(!addressValue.value.isTransactionLocked()) {
					if(!addressValue.value.getModBusValue().equals(data[i - startAddress])) {
						addressValue.value.setModBusValue(data[i - startAddress]).beginTransaction();
						if(listener.size()> 0) {
							for(IODevice.OnCallbackListener l:listener) {
								l.onCallback(addressValue.value, addressValue.value.getModule());
							}
						} else
							addressValue.value.commit();
					}
				}else {
					addressValue.value.setModBusValue(data[i - startAddress]);
				}
			}
		}
	}
	

	
	/**
	 * Lets a TCP server feed requests into the same proces and send the reply to the client that
	 * sent them. Unlike the serial thread, it does not first check that the unit is known.
	 */
	IOTCPServer.IOClientCallback callback = new IOTCPServer.IOClientCallback() {
		@Override
		public void onReceive(IOTCPServer.IOClient client, byte[] buffer) {
			try {
				byte[] res;
				if((res = IOModbusUart.this.proces(buffer)) != null) {
					client.write(res, 0, res.length);
				}
			} catch (Exception e) {
				IOLog.logE(e);
			}
		}

		@Override
		public void onAvailableReceive(IOTCPServer.IOClient client) {
			
		}
		
	};
    /**
     * Keeps each address beside its value, so the handlers can tell feedback and broadcast entries
     * apart.
     */
    class IOAddressValue{
    	public IOAddress address;
    	public IOValue value;
		public IOAddressValue(IOAddress address, IOValue value) {
			super();
			this.address = address;
			this.value = value;
		}
    }
    /**
     * Holds the register tables of one unit id, each keyed by a zero-padded five-digit address
     * string.
     */
    class IOBus{
    	public HashMap<String, IOAddressValue> coilsAddressList = new HashMap<String, IOAddressValue>();
    	public HashMap<String, IOAddressValue> holdingRegisterAddressList = new HashMap<String, IOAddressValue>();
    	public HashMap<String, IOAddressValue> discreteInputAddressList = new HashMap<String, IOAddressValue>();
    	public HashMap<String, IOAddressValue> inputRegisterAddressList = new HashMap<String, IOAddressValue>();;
    	public String busId;
    	public IOBus(String busId) {
    		this.busId = busId;
    	}
    	public void clear() {
    		coilsAddressList.clear();
    		holdingRegisterAddressList.clear();
    		discreteInputAddressList.clear();
    		inputRegisterAddressList.clear();
    	}
    }
}
