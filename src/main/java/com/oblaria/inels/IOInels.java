/*
 * Connects gateway values to a device reached over a TCP client, using a line-based text protocol
 * of SET, GET and EVENT commands. initialize registers each value under its lowercased addresses
 * in a shared map. IOWrite turns a value into a "SET address number" line and queues it, and the
 * IOTransmit thread drains that queue onto the stream. The IOReceive thread parses incoming lines
 * and commits or updates the matching values, calling listeners on change, while a watchdog thread
 * it starts reopens the stream after 30 s of silence and queues GET polls. Both threads loop only
 * while opened is true, so IOOpen must run before any traffic and IOClose stops and joins them.
 */
package com.oblaria.inels;

import com.rentalio.utils.DateUtils;
import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.prirotix.io.IOStream;
import com.net.IOTCPClient;
import com.valnenor.gateway.IOBooleanValue;
import com.valnenor.gateway.IOCurtainValue;
import com.valnenor.gateway.IODimValue;
import com.valnenor.gateway.IOIntegerValue;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOModValue;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IORoomTempValue;
import com.valnenor.gateway.IOSceneValue;
import com.valnenor.gateway.IOSetTempValue;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IOInels extends IODevice {

	/**
	 * Prij¹mac vl·kno
	 */
	transient IOReceive receiveThread;

	/**
	 * Vysielac vl·kno
	 */
	transient IOTransmit transmitThread;

	/**
	 * Zoznam subscribli na zmenu paramerov z gateway
	 */
	HashMap<String, HashSet<IOValue>> addressList = new HashMap<String, HashSet<IOValue>>();

	/**
	 * Outgoing protocol lines waiting for the transmit thread; entries are added and removed only
	 * while holding transmitBlock.
	 */
	transient List<String> transmitList = new ArrayList<String>();

	/**
	 * Lock and wake-up monitor shared by IOWrite, the watchdog and IOTransmit for the transmit
	 * queue.
	 */
	transient Object  transmitBlock = new Object();
	
	/**
	 * Hardware stream ako TCP/IP client
	 */
	transient IOStream stream = null;

	/**
	 * No connection is made here; in the shown code only the watchdog in IOReceive calls
	 * stream.open().
	 */
	public IOInels(String ip, int port) {
		super(IODeviceType.INELS);
		stream = new IOTCPClient(ip, port);
		((IOTCPClient) stream).setConnectionTimeout(2000);
		((IOTCPClient) stream).setAutoConnection(false);
	}

	/**
	 * Returns the first address whose type name begins with INELS, or null when the value has no
	 * address list or none match; a null result makes IOWrite queue nothing.
	 */
	private IOAddress findAddress(IOValue value) {
		if (value.getAddressList() != null)
			for (IOAddress address : value.getAddressList())
				if (address.getAddressType().toString().startsWith("INELS"))
					return address;
		return null;
	}

	/**
	 * Holding transmitBlock keeps the add consistent with IOTransmit's removals and lets notifyAll
	 * wake that thread; the return is 0 whether or not a line was queued, since sending happens
	 * later on the transmit thread.
	 */
	@Override
	protected int IOWrite(IOValue value) {
		synchronized (transmitBlock) {
			IOAddress address= findAddress(value);
			if(address!=null) {
				// Example: a set-temperature of 21.5 on address x becomes the line "SET x 2150"
				// followed by CR LF.
				transmitList.add("SET "+ address.getAddress()+" "+convert(value)+"\r\n");
				transmitBlock.notifyAll();
			}
			return 0;
		}
	}
	
	/**
	 * Maps a value to the integer sent on the wire: booleans to 1 or 0, temperatures scaled by 100
	 * and rounded (21.456 gives 2146), Cool to 1 and Heat to 0; other mode values and unlisted
	 * types give null, which the receive loop treats as a mismatch.
	 */
	private Integer convert(IOValue value) {
		if(value instanceof IOOnOffValue)
			return ((Boolean)value.getValue()) ? 1:0;
		if (value instanceof IODimValue)
			return ((Integer)value.getValue());
		if (value instanceof IOCurtainValue)
			return ((Integer)value.getValue());
		if (value instanceof IOBooleanValue)
			return ((Boolean)value.getValue()) ? 1:0;
		if (value instanceof IOIntegerValue)
			return ((Integer)value.getValue());
		if (value instanceof IOSceneValue)
			return ((Integer)value.getValue());
		if (value instanceof IORoomTempValue || value instanceof IOSetTempValue) 
			return (int) Math.round((Double)value.getValue() * 100.0);
		if (value instanceof IOModValue) {
			IOModValue mod = (IOModValue) value;
			if (mod.getValue() == IOModType.Cool)
				return 1;
			else if (mod.getValue() == IOModType.Heat)
				return 0;
		}
		return null;
	}

	/**
	 * Inverse of convert, storing a bus integer with forceValue: any nonzero number is true,
	 * temperatures divide by 100 (2150 gives 21.5), and mode 1 is Cool while any other number is
	 * Heat; values of unlisted types are left untouched.
	 */
	public void set(IOValue value, int data) {
		if (value instanceof IOOnOffValue) 
			value.forceValue((data != 0));
		else if (value instanceof IODimValue) 
			value.forceValue(data);
		else if (value instanceof IOCurtainValue) 
			value.forceValue(data);
		else if (value instanceof IOBooleanValue) 
			value.forceValue((data != 0));
		else if (value instanceof IOIntegerValue) 
			value.forceValue(data);
		else if (value instanceof IOSceneValue) 
			value.forceValue(data);
		else if (value instanceof IORoomTempValue || value instanceof IOSetTempValue) 
			value.forceValue(((double) data) / 100.0);
		else if (value instanceof IOModValue) {
			value.forceValue(data==1 ? IOModType.Cool : IOModType.Heat);
		}
	}

	/**
	 * Resets the value to its zero state, then registers it under each nonblank address in
	 * lowercase, so replies for "A1" and "a1" reach the same set; the HashSet ignores a repeated
	 * registration, and values with no address list are neither reset nor registered.
	 */
	@Override
	public void initialize(IOValue value, IOBusType type) {
		List<IOAddress> addressList = value.getAddressList();
		if (addressList != null) {
			set(value ,0);
			for(IOAddress address : addressList) {
				if (address.getAddress() != null && !address.getAddress().trim().equals("")) {
					HashSet<IOValue> value_list=this.addressList.get(address.getAddress().toLowerCase());
					if(value_list==null) {
						value_list=new HashSet<>();
						this.addressList.put(address.getAddress().toLowerCase(), value_list);
					}
					value_list.add(value);
					
				}
			}
		}
	}

	@Override
	public int writeSync(IOValue value) {
		return write(value);
	}

	/**
	 * Sets opened before starting the threads because both loop only while it is true; the stream
	 * is not opened here.
	 */
	@Override
	protected boolean IOOpen() throws IOException {
		opened = true;
			if (opened) {
				transmitThread = new IOTransmit();
				receiveThread = new IOReceive();
				transmitThread.start();
				receiveThread.start();
			}
		return opened;
	}

	/**
	 * Closes the stream first, then clears opened so the loops exit, then wakes and joins each
	 * thread; an interruption while joining is printed and true is still returned.
	 */
	@Override
	protected boolean IOClose() throws IOException {
		stream.close();
		opened = false;
		try {
			transmitThread.close();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		try {
			receiveThread.close();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Posli spr·vu do mic
	 */
	private synchronized int onWriteSync(String msg) throws Exception  {
		return stream.write(msg);
	}

	/**
	 * State is not read per value; it arrives through GET polling and EVENT lines handled by
	 * IOReceive.
	 */
	@Override
	protected int IORead(IOValue value) {
		return 0;
	}

	/**
	 * Consumes incoming lines and starts the reconnect watchdog; connectionWait parks this thread
	 * after a read failure until the watchdog has reopened the stream or is shutting down.
	 */
	class IOReceive extends Thread {
		final Object connectionWait = new Object();

		@Override
		public void run() {
			// A one-element array lets the anonymous watchdog and this loop share a mutable
			// timestamp through an effectively final local.
			long lastReceiveTime[] = { DateUtils.getTickCount() };
			// reconnects after 30 s without data and polls addresses marked for request
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (opened) {
						try {
							synchronized (connectionWait) {
								// Example: with the last line read at tick 100000, reconnect
								// starts once the tick passes 130000; the receive loop forces it
								// sooner by setting the time to 0 after a failure.
								if (lastReceiveTime[0] + 30000 < DateUtils.getTickCount()) {
									System.out.println("INELS Reconnect");
									try {
										stream.close();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									try {
										stream.open();
										// After reopening, a GET for every registered address
										// refreshes all values; the receive thread parked on
										// connectionWait is then woken and the silence timer
										// restarted.
										synchronized (transmitBlock) {
											for (String address : addressList.keySet()) {
												transmitList.add("GET "+address+"\r\n");
											}
											transmitBlock.notifyAll();
										}
										connectionWait.notifyAll();
										lastReceiveTime[0] = DateUtils.getTickCount();
										System.out.println("INELS Connected");
									} catch (IOException ex1) {
										ex1.printStackTrace();
									}
								} else {
									// While connected, each one-second pass queues a GET for
									// addresses whose values carry an INELS address of request
									// type; the break stops at the first such address, so each
									// value adds at most one GET per pass.
									synchronized (transmitBlock) {
										for (String addr : addressList.keySet()) {
												for (IOValue val : addressList.get(addr)) {
													for (IOAddress address : val.getAddressList()) {
														if (address.getAddressType() == IOAddressType.INELS) {
															if(address.getCustomType()==IOAddress.CustomType.request) {
																transmitList.add("GET "+addr+"\r\n");
																break;
															}
														}
													}
												}
										}
										transmitBlock.notifyAll();
									}
								}
							}
						} finally {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						
						}
					}
					System.out.println("INELS_Thread Transmit Closed");

					// Wakes a receive thread still parked on connectionWait so it can see that
					// opened is false, then closes the stream.
					synchronized (connectionWait) {
						try {
							connectionWait.notifyAll();
						} catch (Exception e) {
						}
					}
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			while (opened) {
				try {
					// An empty batch is treated like a thrown read error and leads to the
					// reconnect path.
					List<String> responses=stream.readLines();
					if(responses.size()==0)
						throw new Exception();
					
					lastReceiveTime[0] = DateUtils.getTickCount();
					for(String r:responses) {
						try {
							// parse throws ParseException for NOP and GETSTATUS, and such lines
							// are dropped silently; an unknown first word makes valueOf throw,
							// which is printed and skipped.
							Object response=parse(r);
							if(response instanceof GetResponse) {
								HashSet<IOValue> valuelist=addressList.get(((GetResponse) response).getAddress().toLowerCase());
								if(valuelist!=null)
									for(IOValue v:valuelist) {
									Integer value=convert(v);
									// Keys were lowercased by initialize, so lookups lowercase
									// too. If the reported number equals the value's converted
									// state, commit is called with no notification; otherwise the
									// number is stored with set and every listener is called.
									if(value!=null&&((GetResponse) response).getValue()==value)
										v.commit();
									else {
										set(v, ((GetResponse) response).getValue());
										// zavolaj subscriberov - listenerov
										if (listener != null)
											for (IODevice.OnCallbackListener l : listener)
												l.onCallback(v, v.getModule());
									}		
								}
							}else	if(response instanceof EventResponse) {
								// EVENT lines are handled like GET replies and their event type is
								// ignored; SET acknowledgements are parsed but not acted on.
								HashSet<IOValue> valuelist=addressList.get(((EventResponse) response).getAddress().toLowerCase());
								if(valuelist!=null)
									for(IOValue v:valuelist) {
									Integer value=convert(v);
									if(value!=null&&((EventResponse) response).getValue()==value)
										v.commit();
									else {
										set(v, ((EventResponse) response).getValue());
										// zavolaj subscriberov - listenerov
										if (listener != null)
											for (IODevice.OnCallbackListener l : listener)
												l.onCallback(v, v.getModule());
									}		
								}
							}
						}catch (ParseException ex) {
						}catch (Exception e) {e.printStackTrace();}
					}
				} catch (Exception e) {
					synchronized (connectionWait) {
						try {
							// Zeroing the timestamp makes the watchdog reconnect on its next pass;
							// this thread then waits for notification on connectionWait.
							lastReceiveTime[0] = 0;
							connectionWait.wait();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;
					}
				} finally {

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
				
				}
			}
			System.out.println("INELS_Thread Receive Closed");
		}
		
		/**
		 * Notifies both monitors so a blocked wait can end, then joins the thread.
		 */
		public void close() throws InterruptedException {
			synchronized (connectionWait) {
				try {
					connectionWait.notifyAll();
				} catch (Exception e) {
				}
			}
			
			synchronized (transmitBlock) {
				try {
					transmitBlock.notifyAll();
				} catch (Exception e) {
				}
			}
			join();
		}

		
		/**
		 * Splits on single spaces: "GET a 5" gives GetResponse(a, 5), "SET a A" a successful
		 * SetResponse, and "EVENT code a 7" an EventResponse whose type comes from valueOfHex.
		 */
		private Object parse(String entry) throws ParseException {
			String result[]=entry.split(" ");
			TYPE type=TYPE.valueOf(result[0]);
			switch (type) {
			case EVENT:
				return new EventResponse(EVENT_TYPE.valueOfHex(result[1]),result[2].trim(),Integer.parseInt(result[3]));
			case GET:
				return new GetResponse(result[1].trim(),Integer.parseInt(result[2]));
			case SET:
				return new SetResponse(result[1].trim(),result[2].equals("A"));
			default:
				
			}
			throw new ParseException("Not parsed:"+entry, 0);
		}
				
	}

	/**
	 * Sleeps on transmitBlock until a line is queued or opened is cleared, then sends lines one at
	 * a time in insertion order. Each line is taken under the lock but written outside it, so
	 * producers are not held up by a stream write; a failed write is printed and that line
	 * dropped, and a 30 ms pause separates consecutive lines.
	 */
	class IOTransmit extends Thread {
		@Override
		public void run() {
			while (opened) {
				synchronized (transmitBlock) {
					try {
						while (opened && transmitList.size() == 0)
							transmitBlock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				while(opened&&transmitList.size()>0){
					String msg;
					synchronized (transmitBlock){
						 msg=transmitList.iterator().next();
						transmitList.remove(msg);
					}
					try {
						onWriteSync(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					boolean messagesWaiting;
					synchronized (transmitBlock){
						messagesWaiting=transmitList.size()!=0;
					}
					if(messagesWaiting){
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		/**
		 * Wakes the thread from its wait so it can observe that opened is false, then joins it.
		 */
		public void close() throws InterruptedException {
			synchronized (transmitBlock) {
				transmitBlock.notifyAll();
			}
			join();
		}
	}
	private static class GetResponse{
		String address;
		int value;
		public GetResponse(String address, int value) {
			this.address = address;
			this.value = value;
		}
		public String getAddress() {
			return address;
		}
		public int getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName()+"    "+address+"     "+value;
		}
	}

	/**
	 * Acknowledgement of a SET; success is true only when the reply's third word is exactly "A".
	 */
	private static class SetResponse{
		String address;
		public String getAddress() {
			return address;
		}
		public boolean isSuccess() {
			return success;
		}
		boolean success;
		public SetResponse(String address, boolean success) {
			this.address = address;
			this.success = success;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"        "+address+"     "+success;
		}
	}
	private static class EventResponse{
		String address;
		public EventResponse(EVENT_TYPE type, String address, int value) {
			this.address = address;
			this.value = value;
			this.type=type;
		}
		
		public String getAddress() {
			return address;
		}
		public int getValue() {
			return value;
		}
		int value;

		EVENT_TYPE type;
		
		
		public EVENT_TYPE getType() {
			return type;
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName()+"    "+type+"    "+address+"     "+value;
		}
	}
	/**
	 * First word of each received line; parse builds objects only for EVENT, GET and SET.
	 */
	public enum TYPE {
		NOP, EVENT, GET, SET, GETSTATUS
	}
	public enum EVENT_TYPE {
		Digital_IN_Short_Down(0x01),
		Digital_IN_Short_Up(0x02),
		Digital_IN_Long_Down(0x03),
		Digital_IN_Long_Up(0x04),
		Digital_OUT_Switch_On(0x05),
		Digital_OUT_Switch_Off(0x06),
		Analog_IN_Value_Change(0x07),
		Analog_IN_Error(0x08),
		Analog_OUT_Value_Changed(0x09),
		Analog_OUT_Switch_On(0x0A),
		Analog_OUT_Switch_Off(0x0B),
		Analog_IN_ErrorBack(0x0C),
		Temperature_High_Overflow(0x0D),
		Temperature_High_Owerflow_Back(0x0E),
		Temperature_Low_Owerflow(0x0F),
		Temperature_Low_Overflow_Back(0x10),
		Trouble_Over_Load_Error(0x11),
		Trouble_Over_Load_Error_Back(0x12),
		Trouble_Over_Temp_Error(0x13),
		Trouble_Over_Temp_Error_Back(0x14),
		Temperature_Change(0x15),
		Timer_Tick(0x1D),
		Timer_Elapsed(0x1E),
		Counter_Change(0x1F),
		Counter_Reached_Value(0x20),
		Program_Value_Switch_On(0x23),
		Program_Value_Switch_Off(0x24),
		SysInt_Change(0x26),
		SysInt_Change_Up(0x27),
		SysInt_Change_Down(0x28),
		Digital_IN_Switch_On(0x29),
		Digital_IN_Switch_Off(0x30);
	
		int value;

		private EVENT_TYPE(int value) {
			this.value = value;
		}
		
		/**
		 * Parses the text as base 16 and returns the constant with that code, or null if none
		 * matches; text that is not hex throws NumberFormatException.
		 */
		public static EVENT_TYPE valueOfHex(String hex) {
			for(EVENT_TYPE type:values())
				if(type.value==Integer.parseInt(hex,16))
					return type;
			return null;
		}
		
		public int getValue() {
			return value;
		}
	
	}
}
