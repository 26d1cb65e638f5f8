/*
 * Connects IOValue objects for lights, dimmers, scenes, curtains, bell, alarm zones and thermostat
 * zones to a serial bus that exchanges *WHO*WHAT*WHERE## text frames. initialize and IOWrite
 * register each value in valueList under a "KIND/address" key. Once a value is registered and
 * flagged as initialized, they turn its later changes into frames queued in transmitList, while
 * writeSync writes some frames straight to the stream. The ReceiveThread started by IOOpen loops
 * while the device is open: it calls transmitTask, which drains the queue with acknowledge and
 * resend handling and schedules periodic alarm and thermostat polls, and otherwise reads the
 * stream itself. Each incoming frame is matched against the patterns or parsed as a thermostat
 * message, and the registered value it names is forced or committed and reported to the listeners.
 * All of these share transmitLock, so stream writes, the queue and the registry are changed by one
 * thread at a time.
 */
package com.oblaria.bticino;

import com.rentalio.utils.DateUtils;
import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IODevice;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOCurtainValue;
import com.valnenor.gateway.IODimValue;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOFanValue;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOModValue;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IORoomTempValue;
import com.valnenor.gateway.IOSceneValue;
import com.valnenor.gateway.IOSetTempValue;
import com.valnenor.gateway.IOValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class IONIO8Uart extends IOBticino {
    // Frames are matched as *WHO*WHAT*WHERE##
    static final String BELL_REGEX = "\\*(1)\\*([0-9]|10)\\*(.+)##";
    /**
     * Curtain frames carry WHO 2 and a WHAT of 0, 1 or 2; for example *2*1*31## gives the groups
     * 2, 1 and 31. The receive loop stores the WHAT digit as the curtain value unchanged, the same
     * numbers IOWrite sends in *2*n*WHERE##.
     */
    static final String CURTAIN_REGEX = "\\*(2)\\*([0-2])\\*(.+)##";
    /**
     * Same pattern as BELL_REGEX, so any *1*WHAT*WHERE## frame that reaches the lighting branch
     * has already been offered to the bell entry for that WHERE. WHAT is 0 to 9 or 10, which the
     * dimmer path scales by ten to 0..100.
     */
    static final String LIGHTING_REGEX = "\\*(1)\\*([0-9]|10)\\*(.+)##";
    /**
     * Alarm zone frames: WHO 25, WHAT 32 or 31, then # and one digit that is matched but not
     * captured, then WHERE. For *25*32#1*21## the groups are 25, 32 and 21, and the receive loop
     * maps 32 to on and 31 to off.
     */
    static final String THIEF_REGEX = "\\*(25)\\*(32|31)#[0-9]\\*(.+)##";
    /**
     * Registry of known values keyed "KIND/address", e.g. "LIGHT_DIM/12". Whether a key is present
     * decides, in IOWrite and initialize, between registering and sending a command, and the
     * receive loop updates the value stored here; it is read and written only under transmitLock.
     */
    HashMap<String,IOValue> valueList = new HashMap<String,IOValue>();
    /**
     * Outgoing frame queue, filled by IOWrite, initialize and the polls scheduled in transmitTask,
     * and drained first in, first out by transmitTask on the receive thread.
     */
    TransmitMap transmitList = new TransmitMap();
    /**
     * transmitLock guards stream writes, transmitList, valueList, vrfList and requestList; being
     * reentrant matters because the ALL_ONOFF branch of IOWrite calls IOWrite again while holding
     * it.
     */
    ReentrantLock transmitLock = new ReentrantLock(), receiveLock = new ReentrantLock();
    IONIO8Uart.ReceiveThread receiveThread = null;
    /**
     * Last poll stamp per thermostat zone, keyed "TEMPERATURE_ONOFF/zone". A zone enters with 0,
     * so it is due on the first idle pass of transmitTask once DateUtils.getTickCount() passes
     * 60000; it is then stamped and polled again after another 60000 ticks.
     */
    HashMap<String,Long> vrfList = new HashMap<String, Long>();
    /**
     * Last status request stamp per key. transmitTask re-polls only keys containing THIEF_ONOFF,
     * and setting a key to 0 makes it due as soon as the tick count passes 120000.
     */
    HashMap<String,Long> requestList = new HashMap<String, Long>();

    /**
     * One queued frame and the number of resends it has had; transmitTask drops it when it fails
     * again with errorCount already at 2, so a frame is sent at most three times.
     */
    class  TransmitStatus {
        long errorCount = 0;
        String data;
        public TransmitStatus(String data, long errorCount) {
            this.data = data;
            this.errorCount = errorCount;
        }
    }

    /**
     * Queue of TransmitStatus entries kept in its own list; size, pop and addAll work on that list
     * only, so the inherited HashMap content plays no part in the order or count of queued frames.
     */
    class TransmitMap extends HashMap<String, String> {
        List<TransmitStatus> data = new ArrayList<TransmitStatus>();
        /**
         * The key is only returned, never stored, so every push appends a new entry even when the
         * same frame is already queued; nothing is merged or replaced. The entry starts with
         * errorCount 0.
         */
        public String push(String key, String value){
            data.add(new TransmitStatus(value,0));
            return key;
        }
        public void push(String value){
            data.add(new TransmitStatus(value,System.currentTimeMillis()));
        }
        public int size(){
            return data.size();
        }
        /**
         * Removes and returns the oldest entry, or null when the queue is empty; transmitTask
         * calls it only after checking size() > 0.
         */
        public TransmitStatus pop() {
            if(data.size()>0){
                TransmitStatus retData = data.get(0);
                data.remove(0);
                return retData;
            }
            return null;
        }
        /**
         * Appends to the tail, so frames put back for a resend go behind whatever is still queued.
         */
        public void addAll(List<TransmitStatus> items){
            data.addAll(items);
        }
    }

    /**
     * Opens the named serial port at 57600 baud, no parity, 8 data bits and one stop bit. The
     * stream is told to stop at the two-byte ## terminator instead of reading everything
     * available, matching the frame format above.
     */
    public IONIO8Uart(String portname){
        super(new IOSerialStream(portname,57600, IOSerialStream.Parity.None,8, IOSerialStream.StopBits.One,true));

        stream.setReadAllByte(false);
        stream.setStopBits(new byte[][]{"##".getBytes()});
    }

    /**
     * Uses a stream supplied by the caller with the same ## framing setup as the serial
     * constructor.
     */
    public IONIO8Uart(IOStream stream){
        super(stream);

        stream.setReadAllByte(false);
        stream.setStopBits(new byte[][]{"##".getBytes()});
    }

    /**
     * Writes command frames straight to the stream under transmitLock, bypassing the queue and its
     * acknowledge handling, for each non-blank BTICINO_ADDR address of the value. It does not read
     * or change valueList, so it also works for values that were never registered. It returns -1
     * in every case, including after an exception, which is logged.
     */
    @Override
    public int writeSync(IOValue value){
        try{
            transmitLock.lock();
            List<IOAddress> addresslist = value.getAddressList();
            if (addresslist != null && value.getProperties() != null){
                for (IOAddress address : addresslist){
                    // Addresses that are null, empty or only whitespace are skipped, here and
                    // likewise in IOWrite and initialize.
                    if (address.getAddress() == null || address.getAddress().trim().equals("")) continue;
                    if (address.getAddressType() == IOAddressType.BTICINO_ADDR){
                        if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {
                            // Custom and plain lights both send *1*1*WHERE## or *1*0*WHERE##; on
                            // for address 12 is *1*1*12##.
                            stream.write(String.format("*1*%s*%s##", (((IOOnOffValue) value).getValue() ? "1" : "0"), address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && (value.getProperties().contains("BELL_ONOFF") || value.getProperties().contains("THIEF_ONOFF"))) {
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("LIGHT_ONOFF")) {
                            stream.write(String.format("*1*%s*%s##", (((IOOnOffValue) value).getValue() ? "1" : "0"), address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IODimValue && value.getProperties().contains("LIGHT_DIM")) {
                            // Scales 0..100 to a WHAT of 0..10, rounding halves up: 47 gives 47 %
                            // 10 = 7 and 4 + 1 = 5, so *1*5*WHERE##; 44 gives 4 and 100 gives 10.
                            Integer vdim = ((IODimValue) value).getValue() % 10;
                            Integer dvalue = (((IODimValue) value).getValue() / 10) + (vdim >= 5 ? 1 : 0);
                            stream.write(String.format("*1*%d*%s##", dvalue, address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOSceneValue && value.getProperties().contains("SCENE")) {
                            Integer scene = ((IOSceneValue) value).getValue();
                            // Scene frames use WHO 0 with the scene number as WHAT, e.g. scene 3
                            // on address 12 is *0*3*12##.
                            stream.write(String.format("*0*%d*%s##", scene, address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOCurtainValue && value.getProperties().contains("CURTAIN")) {
                            Integer curtain = ((IOCurtainValue) value).getValue();
                            stream.write(String.format("*2*%d*%s##", curtain, address.getAddress()));
                            continue;
                        }
                        // Temperature values are not written synchronously
                    }
                }
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }finally {
            transmitLock.unlock();
        }
        return -1;
    }

    /**
     * Queues frames instead of writing them; they go out later from transmitTask on the receive
     * thread. For most kinds, the first call for an address, or any call while the value's
     * initialize flag is false, only registers the value, sets the flag and sometimes queues a
     * status request. Later calls with the flag set queue the command. The method is synchronized
     * and also takes transmitLock, both reentrant, and it returns 0 even after a logged exception.
     */
    @Override
    protected synchronized int IOWrite(IOValue value){
        try{
            transmitLock.lock();
            List<IOAddress> addresslist = value.getAddressList();
            if (addresslist != null && value.getProperties() != null){
                for (IOAddress address : addresslist){
                    if (address.getAddress() == null || address.getAddress().trim().equals("")) continue;
                    // Each call on a BTICINO_ADDR, KNX_READ_ADDR or BTICINO_FEEDBACK address is
                    // logged as a user event with type, address, value and initialize flag before
                    // any branch runs; KNX_READ_ADDR addresses are only logged.
                    switch (address.getAddressType()){
                        case BTICINO_ADDR:case KNX_READ_ADDR:case BTICINO_FEEDBACK:
                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:"+value.getClass().getName()+" A:"+address.getAddress()+" V:"+value.getValue().toString()+" I:"+value.isInitialize());
                    }

                    if (address.getAddressType() == IOAddressType.BTICINO_ADDR){

                        //region SET VALUE
                        if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {
                            // Custom on/off has no registration step: every call queues
                            // *1*1*WHERE## or *1*0*WHERE##.
                            transmitList.push(address.getAddress(), String.format("*1*%s*%s##", (((IOOnOffValue) value).getValue() ? "1" : "0"), address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("BELL_ONOFF")) {
                            // Only the first bell value for an address is kept; bell values are
                            // never sent, only updated from received frames.
                            if (valueList.containsKey("BELL_ONOFF" + '/' + address.getAddress())) continue;
                            valueList.put("BELL_ONOFF" + '/' + address.getAddress(), value);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("THIEF_ONOFF")) {
                            // Every call, first or not, queues a *#25*WHERE## status request and
                            // resets the request stamp to 0, so the idle poll in transmitTask also
                            // treats the key as due; the on/off value itself is never sent.
                            if (valueList.containsKey("THIEF_ONOFF" + '/' + address.getAddress())) {
                                transmitList.push(address.getAddress(), String.format("*#25*%s##", address.getAddress()));
                                requestList.put("THIEF_ONOFF" + '/' + address.getAddress(), 0l);
                                continue;
                            }

                            requestList.put("THIEF_ONOFF" + '/' + address.getAddress(), 0l);
                            valueList.put("THIEF_ONOFF" + '/' + address.getAddress(), value);
                            transmitList.push(address.getAddress(), String.format("*#25*%s##", address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("ALL_ONOFF")) {
                            // Needs both a prior registration and the initialize flag. It queues
                            // the global on/off frame, then, for each registered light, dimmer and
                            // curtain entry, clears the flag and calls IOWrite again. With the
                            // flag false, each of those calls takes its registering branch, which
                            // queues a *#1* or *#2* status request and sets the flag again, so
                            // their states are read back from the bus replies.
                            if (valueList.containsKey("ALL_ONOFF" + '/' + address.getAddress()) && value.isInitialize()) {
                                transmitList.push(address.getAddress(), String.format("*1*%s*%s##", (((IOOnOffValue) value).getValue() ? "1" : "0"), address.getAddress()));
                                // Sleeps 500 ms while still holding transmitLock and the object
                                // monitor, so transmitTask cannot send anything during the pause
                                // and other writers wait as well.
                                Thread.sleep(500);
                                // A value stored under several keys is visited once per key, and
                                // each visit queues requests for every one of its addresses.
                                for (String valueKey : valueList.keySet()) {
                                    IOValue iov = valueList.get(valueKey);
                                    if (iov.getProperties() == null) continue;
                                    if (iov.getProperties().contains("ALL_ONOFF")) continue;

                                    if (iov.getProperties().contains("LIGHT_ONOFF")) {
                                        iov.setInitialize(false);
                                        IOWrite(iov);
                                        continue;
                                    }
                                    if (iov.getProperties().contains("LIGHT_DIM")) {
                                        iov.setInitialize(false);
                                        IOWrite(iov);
                                        continue;
                                    }
                                    if (iov instanceof IOCurtainValue && iov.getProperties().contains("CURTAIN")) {
                                        iov.setInitialize(false);
                                        IOWrite(iov);
                                    }
                                }
                                continue;
                            }
                            // First call, or any call with the flag cleared, only registers; no
                            // frame is queued, so the global command is sent from the second call
                            // on.
                            valueList.put("ALL_ONOFF" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("LIGHT_ONOFF")){
                            // Registered and initialized: queue the switch frame and reset the
                            // request stamp to 0.
                            if(valueList.containsKey("LIGHT_ONOFF"+'/'+address.getAddress())&&value.isInitialize()){
                                transmitList.push(address.getAddress(),String.format("*1*%s*%s##",(((IOOnOffValue)value).getValue()?"1":"0"),address.getAddress()));
                                requestList.put("LIGHT_ONOFF"+'/'+address.getAddress(),0l);
                                continue;
                            }

                            // Registering path, also taken when ALL_ONOFF cleared the flag; it
                            // queues the *#1*WHERE## status request, and an answer in the lighting
                            // format updates this value in the receive loop.
                            requestList.put("LIGHT_ONOFF"+'/'+address.getAddress(),0l);
                            valueList.put("LIGHT_ONOFF"+'/'+address.getAddress(),value);
                            transmitList.push(address.getAddress(),"*#1*"+address.getAddress()+"##");
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IODimValue && value.getProperties().contains("LIGHT_DIM")){
                            // Same two-step scheme as the on/off light, with the rounding from
                            // writeSync: 55 gives 5 + 1 = 6, so *1*6*WHERE##.
                            if(valueList.containsKey("LIGHT_DIM"+'/'+address.getAddress())&&value.isInitialize()) {
                                Integer vdim = ((IODimValue) value).getValue() % 10;
                                Integer dvalue = (((IODimValue) value).getValue() / 10) + (vdim >= 5 ? 1 : 0);
                                transmitList.push(address.getAddress(), String.format("*1*%d*%s##",dvalue, address.getAddress()));
                                continue;
                            }
                            valueList.put("LIGHT_DIM"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            transmitList.push(address.getAddress(),"*#1*"+address.getAddress()+"##");
                            continue;
                        }
                        else if (value instanceof IOSceneValue && value.getProperties().contains("SCENE")) {
                            // Scenes are registered without a status request; only later calls
                            // send *0*n*WHERE##.
                            if(valueList.containsKey("SCENE"+'/'+address.getAddress())&&value.isInitialize()){
                                Integer scene = ((IOSceneValue)value).getValue();
                                transmitList.push(address.getAddress(), String.format("*0*%d*%s##", scene, address.getAddress()));
                                continue;
                            }
                            valueList.put("SCENE"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOCurtainValue && value.getProperties().contains("CURTAIN")){
                            // Once registered, curtains send *2*n*WHERE##; registration itself
                            // queues a *#2*WHERE## status request.
                            if(valueList.containsKey("CURTAIN"+'/'+address.getAddress())&&value.isInitialize()){
                                Integer curtain = ((IOCurtainValue)value).getValue();
                                transmitList.push(address.getAddress(), String.format("*2*%d*%s##", curtain, address.getAddress()));
                                continue;
                            }
                            valueList.put("CURTAIN"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            transmitList.push(address.getAddress(), "*#2*" + address.getAddress() + "##");
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("TEMPERATURE_ONOFF")){
                            // A thermostat zone switch acts only when registered and initialized.
                            // Off queues a zone release request followed by two 303 frames, one
                            // with the #0# form of the zone and one without. On needs the zone's
                            // TEMPERATURE_SET value and re-sends its set point, and it queues
                            // nothing when that value is absent.
                            if (valueList.containsKey("TEMPERATURE_ONOFF" + '/' + address.getAddress()) && value.isInitialize()) {
                                if (!((IOOnOffValue)value).getValue()) {
                                    transmitList.push("RELEASE" + "/" + address.getAddress(), getZoneReleaseRequest(address.getAddress()));
                                    transmitList.push("ON_OFF_Y" + "/" + address.getAddress(), String.format("*4*303*#0#%s##", address.getAddress()));
                                    transmitList.push("ON_OFF_E" + "/" + address.getAddress(), String.format("*4*303*#%s##", address.getAddress()));

                                    continue;
                                }
                                // The set point is read from valueList under the same address, so
                                // switching a zone on re-sends the last set point stored there.
                                IOSetTempValue setTemp = (IOSetTempValue)valueList.get("TEMPERATURE_SET"+'/'+address.getAddress());
                                if(setTemp != null) {
                                    transmitList.push("RELEASE" + "/" + address.getAddress(), getZoneReleaseRequest(address.getAddress()));
                                    // The set point is cut to an integer and padded to two digits
                                    // between a 0 and a trailing 0: 23.6 for zone 5 gives
                                    // *#4*#5*#14*0230*3## and *#4*#0#5*#14*0230*1##. The key
                                    // passed to push has no effect on the queue.
                                    transmitList.push("ON_OFF_E" + "/", "*#4*#" + address.getAddress() + "*#14*0" + String.format("%02d", setTemp.getValue().intValue()) + "0*3##");
                                    transmitList.push("ON_OFF_Y" + "/", "*#4*#0#" + address.getAddress() + "*#14*0" + String.format("%02d", setTemp.getValue().intValue()) + "0*1##");
                                }

                                continue;
                            }
                            // Registering a zone switch also enters the zone in vrfList with stamp
                            // 0, which makes transmitTask poll fan, room temperature, set point
                            // and mode for it; only this kind starts zone polling.
                            valueList.put("TEMPERATURE_ONOFF" + '/' + address.getAddress(), value);
                            vrfList.put("TEMPERATURE_ONOFF" + '/' + address.getAddress(),0l);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOModValue && value.getProperties().contains("TEMPERATURE_MOD")){
                            if (valueList.containsKey("TEMPERATURE_MOD" + '/' + address.getAddress()) && value.isInitialize()) {
                                IOModType mode = ((IOModValue)value).getValue();
                                // Only Cool and Heat produce frames, WHAT 1 and 0 respectively,
                                // each as a zone frame with #0#WHERE and a general *4*n*#0##
                                // frame; other modes queue nothing.
                                switch (mode){
                                    case Cool:
                                        transmitList.push("MOD_Y" + "/" + address.getAddress(), "*4*1*#0#" + address.getAddress() + "##");
                                        transmitList.push("MOD_E" + "/" + address.getAddress(), "*4*1*#0##");
                                        break;
                                    case Heat:
                                        transmitList.push("MOD_Y" + "/" + address.getAddress(), "*4*0*#0#" + address.getAddress() + "##");
                                        transmitList.push("MOD_E" + "/" + address.getAddress(), "*4*0*#0##");
                                        break;
                                }
                                continue;
                            }
                            valueList.put("TEMPERATURE_MOD" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOFanValue && value.getProperties().contains("TEMPERATURE_FAN")){
                            if (valueList.containsKey("TEMPERATURE_FAN" + '/' + address.getAddress()) && value.isInitialize()) {
                                IOFanType fan = ((IOFanValue)value).getValue();
                                // Fan speeds map Auto to 0, Low to 1, Med to 2 and High to 3 in
                                // *#4*WHERE*#11*n##; convertFanCoilType maps incoming 1..3 back to
                                // the same speeds.
                                switch (fan){
                                    case Low:
                                        transmitList.push("FAN" + "/" + address.getAddress(), "*#4*" + address.getAddress() + "*#11*1##");
                                        break;
                                    case Med:
                                        transmitList.push("FAN" + "/" + address.getAddress(), "*#4*" + address.getAddress() + "*#11*2##");
                                        break;
                                    case High:
                                        transmitList.push("FAN" + "/" + address.getAddress(), "*#4*" + address.getAddress() + "*#11*3##");
                                        break;
                                    case Auto:
                                        transmitList.push("FAN" + "/" + address.getAddress(), "*#4*" + address.getAddress() + "*#11*0##");
                                        break;
                                }
                                continue;
                            }
                            valueList.put("TEMPERATURE_FAN" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOSetTempValue && value.getProperties().contains("TEMPERATURE_SET")){
                            // Each later set point change releases the zone first and then sends
                            // the two set point frames, built as in the zone switch-on path.
                            if (valueList.containsKey("TEMPERATURE_SET" + '/' + address.getAddress()) && value.isInitialize()) {
                                Double temp = ((IOSetTempValue)value).getValue();
                                transmitList.push("RELEASE" + "/" + address.getAddress(), getZoneReleaseRequest(address.getAddress()));
                                transmitList.push("ON_OFF_E" + "/", "*#4*#" + address.getAddress() + "*#14*0" + String.format("%02d", temp.intValue()) + "0*3##");
                                transmitList.push("ON_OFF_Y" + "/", "*#4*#0#" + address.getAddress() + "*#14*0" + String.format("%02d", temp.intValue()) + "0*1##");
                                continue;
                            }
                            valueList.put("TEMPERATURE_SET" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IORoomTempValue && value.getProperties().contains("TEMPERATURE_ROOM")){
                            if (valueList.containsKey("TEMPERATURE_ROOM" + '/' + address.getAddress()) && value.isInitialize()) {
                                Double temp = ((IORoomTempValue)value).getValue();
                                // Read only!
                                continue;
                            }
                            // Room temperature is only filled from received thermostat messages;
                            // writes after registration send nothing.
                            valueList.put("TEMPERATURE_ROOM" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                    }
                    else if (address.getAddressType() == IOAddressType.BTICINO_FEEDBACK){

                        //region GET VALUE
                        if (value instanceof IOOnOffValue && value.getProperties().contains("BELL_ONOFF")) {
                            // An incoming value without the initialize flag replaces the stored
                            // one for the key; one with the flag set is ignored once the key
                            // exists. The flag is not set here.
                            if (valueList.containsKey("BELL_ONOFF" + '/' + address.getAddress()) && value.isInitialize()) continue;
                            valueList.put("BELL_ONOFF" + '/' + address.getAddress(), value);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("THIEF_ONOFF")){
                            if(valueList.containsKey("THIEF_ONOFF"+'/'+address.getAddress())&&value.isInitialize()) continue;
                            valueList.put("THIEF_ONOFF"+'/'+address.getAddress(),value);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")){
                            transmitList.push(address.getAddress(),String.format("*1*%s*%s##",(((IOOnOffValue)value).getValue()?"1":"0"),address.getAddress()));
                            value.setInitialize(true);
                            continue;
                        }
                        //endregion
                    }
                }
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }finally {
            transmitLock.unlock();
        }
        return 0;
    }

    @Override
    protected int IORead(IOValue value) {
        // Values are not read on demand; states arrive through the receive thread, and any call
        // here throws.
        throw new UnsupportedOperationException("Method not implement");
    }

    /**
     * Registers a value for each non-blank address without sending commands, except custom on/off
     * frames. The first value registered under a key wins, and later ones for the same key are
     * skipped. Status requests for alarm, light, dimmer and curtain addresses are queued only when
     * busType is Master. Every kind except custom, bell and alarm gets its initialize flag set, so
     * the next IOWrite sends a command instead of registering. Exceptions are logged.
     */
    @Override
    public void initialize(IOValue value, IOBusType busType){
        try{
            transmitLock.lock();
            List<IOAddress> addresslist = value.getAddressList();
            if (addresslist != null && value.getProperties() != null){
                for (IOAddress address : addresslist){
                    if (address.getAddress() == null || address.getAddress().trim().equals("")) continue;
                    if (address.getAddressType() == IOAddressType.BTICINO_ADDR){
                        //region SET VALUE
                        if (value instanceof IOOnOffValue && value.getProperties().contains("CUSTOM_ONOFF")) {
                            transmitList.push(address.getAddress(), String.format("*1*%s*%s##", (((IOOnOffValue) value).getValue() ? "1" : "0"), address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("BELL_ONOFF")) {
                            if (valueList.containsKey("BELL_ONOFF" + '/' + address.getAddress())) continue;
                            valueList.put("BELL_ONOFF" + '/' + address.getAddress(), value);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("THIEF_ONOFF")) {
                            if (valueList.containsKey("THIEF_ONOFF" + '/' + address.getAddress())) continue;
                            requestList.put("THIEF_ONOFF" + '/' + address.getAddress(), 0l);
                            valueList.put("THIEF_ONOFF" + '/' + address.getAddress(), value);
                            // Only a Master bus queues the first *#25*WHERE## request, but the key
                            // still goes into requestList with stamp 0, so transmitTask polls it
                            // on any bus once the tick count passes 120000.
                            if (busType == IOBusType.Master) transmitList.push(address.getAddress(), String.format("*#25*%s##", address.getAddress()));
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("ALL_ONOFF")) {
                            if (valueList.containsKey("ALL_ONOFF" + '/' + address.getAddress())) continue;
                            valueList.put("ALL_ONOFF" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("LIGHT_ONOFF")){
                            if(valueList.containsKey("LIGHT_ONOFF"+'/'+address.getAddress())) continue;
                            valueList.put("LIGHT_ONOFF"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            if (busType == IOBusType.Master) {
                                // The address type is always BTICINO_ADDR inside this branch, so
                                // the request is always logged before it is queued.
                                switch (address.getAddressType()) {
                                    case BTICINO_ADDR:
                                    case KNX_READ_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" + value.getValue().toString() + " I:" + value.isInitialize() + " R:*#1*" + address.getAddress() + "##");
                                }
                                transmitList.push(address.getAddress(), "*#1*" + address.getAddress() + "##");
                            }
                            continue;
                        }
                        else if (value instanceof IODimValue && value.getProperties().contains("LIGHT_DIM")){
                            if(valueList.containsKey("LIGHT_DIM"+'/'+address.getAddress())) continue;
                            valueList.put("LIGHT_DIM"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            if (busType == IOBusType.Master){
                                switch (address.getAddressType()){
                                    case BTICINO_ADDR:
                                    case KNX_READ_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:"+value.getClass().getName()+" A:"+address.getAddress()+" V:"+value.getValue().toString()+" I:"+value.isInitialize()+" R:*#1*"+address.getAddress()+"##");
                                }
                                transmitList.push(address.getAddress(),"*#1*"+address.getAddress()+"##");
                            }

                            continue;
                        }
                        else if (value instanceof IOSceneValue && value.getProperties().contains("SCENE")) {
                            if(valueList.containsKey("SCENE"+'/'+address.getAddress())) continue;
                            valueList.put("SCENE"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOCurtainValue && value.getProperties().contains("CURTAIN")){
                            if(valueList.containsKey("CURTAIN"+'/'+address.getAddress())) continue;
                            valueList.put("CURTAIN"+'/'+address.getAddress(),value);
                            value.setInitialize(true);
                            if (busType == IOBusType.Master){
                                switch (address.getAddressType()){
                                    case BTICINO_ADDR:
                                    case KNX_READ_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT, "T:"+value.getClass().getName()+" A:"+address.getAddress()+" V:"+value.getValue().toString()+" I:"+value.isInitialize()+" R:*#2*"+address.getAddress()+"##");
                                }
                                transmitList.push(address.getAddress(),"*#2*"+address.getAddress()+"##");
                            }
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("TEMPERATURE_ONOFF")){
                            // Registering a zone switch here also adds the zone to vrfList, so
                            // periodic thermostat polling starts whatever the bus type.
                            if (valueList.containsKey("TEMPERATURE_ONOFF" + '/' + address.getAddress())) continue;
                            valueList.put("TEMPERATURE_ONOFF" + '/' + address.getAddress(), value);
                            vrfList.put("TEMPERATURE_ONOFF" + '/' + address.getAddress(),0l);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOModValue && value.getProperties().contains("TEMPERATURE_MOD")){
                            if (valueList.containsKey("TEMPERATURE_MOD" + '/' + address.getAddress())) continue;
                            valueList.put("TEMPERATURE_MOD" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOFanValue && value.getProperties().contains("TEMPERATURE_FAN")){
                            if (valueList.containsKey("TEMPERATURE_FAN" + '/' + address.getAddress())) continue;
                            valueList.put("TEMPERATURE_FAN" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IOSetTempValue && value.getProperties().contains("TEMPERATURE_SET")){
                            if (valueList.containsKey("TEMPERATURE_SET" + '/' + address.getAddress())) continue;
                            valueList.put("TEMPERATURE_SET" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                        else if (value instanceof IORoomTempValue && value.getProperties().contains("TEMPERATURE_ROOM")){
                            if (valueList.containsKey("TEMPERATURE_ROOM" + '/' + address.getAddress())) continue;
                            valueList.put("TEMPERATURE_ROOM" + '/' + address.getAddress(), value);
                            value.setInitialize(true);
                            continue;
                        }
                    }
                    else if (address.getAddressType() == IOAddressType.BTICINO_FEEDBACK){
                        //region GET VALUE
                        if (value instanceof IOOnOffValue && value.getProperties().contains("BELL_ONOFF")) {
                            if (valueList.containsKey("BELL_ONOFF" + '/' + address.getAddress())) continue;
                            valueList.put("BELL_ONOFF" + '/' + address.getAddress(), value);
                            continue;
                        }
                        else if (value instanceof IOOnOffValue && value.getProperties().contains("THIEF_ONOFF")){
                            if(valueList.containsKey("THIEF_ONOFF"+'/'+address.getAddress())) continue;
                            valueList.put("THIEF_ONOFF"+'/'+address.getAddress(),value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            IOLog.logE(e);
        }finally {
            transmitLock.unlock();
        }

    }

    /**
     * The receive thread is created and started only when the stream opens, and it runs until
     * isOpened() turns false. Each successful open starts a new thread and overwrites
     * receiveThread.
     */
    @Override
    protected boolean IOOpen() throws IOException {
        boolean open = stream.open();

        if(open){
            receiveThread = new ReceiveThread();
            receiveThread.start();
            IOLog.log("NioUart opened");
        }else {
            IOLog.log("NioUart not opened");
        }

        return open;
    }

    @Override
    protected boolean IOClose() throws IOException {
        // opened follows the result of close. The receive loop leaves once isOpened() is false,
        // and join waits for it to finish, unless the stream stays open.
        opened = !stream.close();

        if(!opened) {
            try {
                // An interrupt while waiting ends the wait silently, and the close is still
                // reported as done.
                receiveThread.join();
            } catch (InterruptedException e) {
            }
            IOLog.log("NioUart closed");
        }else {
            IOLog.log("NioUart not closed");
        }

        return !opened;
    }


    /**
     * Runs on the receive thread under transmitLock and sends queued frames one at a time, waiting
     * with a timeout of 150 for each reply. An ACK moves on; a NAK or no reply schedules a resend.
     * Any other reply is returned for the receive loop to parse, leaving the rest of the queue for
     * the next call. When the queue empties, it puts the resends back, queues at most one alarm
     * re-poll and one zone poll, and returns null, so those frames go out on a later call.
     */
    private String transmitTask(){
        try {
            transmitLock.lock();
            byte[] buffer = new byte[100];
            List<TransmitStatus> redata = new ArrayList<TransmitStatus>();

            // Because the lock is held here, IOWrite, initialize and writeSync block while the
            // queue drains; with up to three tries per frame, a long queue holds them for many
            // reply timeouts.
            while (isOpened() && transmitList.size()>0) {
                TransmitStatus data = transmitList.pop();
                stream.write(data.data);
                int len = stream.read(buffer, 0, buffer.length, 150);
                // No answer: retry up to two more times
                if (len <= 0) {
                    // errorCount counts resends, so a frame is tried with counts 0, 1 and 2, at
                    // most three times, and is then dropped without any report.
                    if(data.errorCount < 2) {
                        data.errorCount += 1;
                        // Resends wait in redata and rejoin the queue only after the loop, so a
                        // failing frame is not resent within the same drain and the other frames
                        // go first.
                        redata.add(data);
                    }
                    continue;
                }

                // Only the len bytes just read are decoded, with the platform charset, so old
                // bytes left in the buffer never reach the returned text.
                String value = new String(buffer, 0, len);
                // ACK = *#*1##, NAK = *#*0##
                if("*#*1##".equals(value)) continue;
                if("*#*0##".equals(value)) {
                    if(data.errorCount < 2) {
                        data.errorCount += 1;
                        redata.add(data);
                    }
                    continue;
                }
                // A reply that is neither ACK nor NAK ends the drain: the frame just sent counts
                // as done, pending resends go back on the queue and the reply goes to the receive
                // loop.
                transmitList.addAll(redata);
                return value;
            }

            // Reached when the queue is empty or the device closed; resends are put back first, so
            // they are sent before the polls queued below.
            transmitList.addAll(redata);
            for(String key : requestList.keySet()){
                // At most one re-poll is queued per call. The loop stops at the first THIEF_ONOFF
                // key older than two minutes, which queues *#25*WHERE## and gets a new time.
                if(requestList.get(key) + 60000 * 2 < DateUtils.getTickCount()){
                    if(key.contains("THIEF_ONOFF")) {
                        String addr = key.replace("THIEF_ONOFF/", "");
                        transmitList.push("THIEF_ONOFF"+"/"+addr, String.format("*#25*%s##", addr));
                        requestList.put(key, DateUtils.getTickCount());
                        break;
                    }
                }
            }

            // Polls one thermostat zone per call: the first zone whose stamp is more than 60000
            // ticks old gets fan, room temperature and set point/mode requests and a new stamp;
            // HashMap iteration order decides which zone goes first.
            for(String vid : vrfList.keySet()) {
                if(vrfList.get(vid) + 60000 < DateUtils.getTickCount()) {
                    String addr = vid.replace("TEMPERATURE_ONOFF/", "");
                    transmitList.push("VRF_FAN"+"/"+addr, getZoneFancoilRequest(addr));
                    transmitList.push("VRF_ROOM"+"/"+addr, getZoneRoomTemperatureRequest(addr));
                    transmitList.push("VRF_MOD"+"/"+addr, getZoneSetTempAndModeStatusRequest(addr));

                    // The stamp is set when the requests are queued, not when they are answered,
                    // so a zone that never replies is still polled again every 60000 ticks.
                    vrfList.put(vid, DateUtils.getTickCount());
                    break;
                }
            }
        }catch (Exception e){
            IOLog.logE(e);
        }finally {
            transmitLock.unlock();
        }
        // null tells the receive loop that no reply is waiting, so it reads the stream itself.
        return null;
    }

    /**
     * Maps a numeric on/off state: 0, 3, 4 and 5 are off, any other number is on, and null stays
     * null.
     */
    private Boolean covertOnOff(Integer v){
        if(v == null) return null;
        if(v==0|v==3|v==4|v==5) return false;
        return true;
    }

    /**
     * Parses a value in tenths and truncates toward zero to whole degrees: "235" gives 23.5 and
     * then 23.0, and "-35" gives -3.0. Non-numeric text throws NumberFormatException, which the
     * receive loop catches and logs.
     */
    private Double convertTemperature(String sv){
        if(sv == null) return null;
        Float dv = 0f;
        dv = Float.parseFloat(sv);
        dv = dv / 10f;
        return (double) dv.intValue();
    }

    /**
     * Parses a whole number of tenths without truncating: "215" gives 21.5. Only integer text is
     * accepted, so "21.5" throws NumberFormatException.
     */
    private Double convertRoomTemperature(String sv){
        if(sv == null) return null;
        Double dv = 0d;
        dv = Integer.valueOf(sv).doubleValue();
        dv = dv / 10d;
        return dv;
    }

    /**
     * Maps 6, 7 and 8 to Low, Med and High; any other number gives null.
     */
    private IOFanType convertFanType(Integer v){
        if(v == null) return null;
        if(v==6) return IOFanType.Low;
        if(v==7) return IOFanType.Med;
        if(v==8) return IOFanType.High;
        return null;
    }

    /**
     * Maps the thermostat fan speed 1, 2 and 3 to Low, Med and High; any other number gives null,
     * so 0, which IOWrite sends for Auto, never updates the fan value.
     */
    private IOFanType convertFanCoilType(Integer v){
        if(v == null) return null;
        if(v==1) return IOFanType.Low;
        if(v==2) return IOFanType.Med;
        if(v==3) return IOFanType.High;
        return null;
    }

    /**
     * Reads valueList under transmitLock because the receive thread looks values up while other
     * threads register them in the same HashMap.
     */
    private IOValue lookupValue(String key){
        transmitLock.lock();
        try {
            return valueList.get(key);
        } finally {
            transmitLock.unlock();
        }
    }

    /**
     * The single loop that both sends queued frames, through transmitTask, and handles incoming
     * frames. A frame matching none of the patterns is handed to parseFrame as a thermostat
     * message. Any exception is logged, and the loop goes on with the next frame.
     */
    class ReceiveThread extends Thread {

        @Override
        public void run() {
            byte[] buffer = new byte[100];
            while (isOpened()) {
                {
                    try {
                        // A non-null result is a reply read while sending; it is handled below
                        // exactly like a frame read directly.
                        String cntdata = transmitTask();
                        if (cntdata == null) {
                            int len = stream.read(buffer, 0, buffer.length, 150);
                            // A timeout, or a read of two bytes or fewer, counts as no frame, and
                            // the loop goes back to sending.
                            if (len <= 2) continue;
                            cntdata = new String(buffer, 0, len).trim();
                        }

                        if (cntdata == null) continue;
                        if (cntdata.length() <= 2) continue;

                        // Every *1* frame matches here, since BELL_REGEX equals LIGHTING_REGEX.
                        // Only a registered bell for that WHERE is updated, to on for any WHAT
                        // above 0, and listeners are notified whether or not the state changed.
                        if (Pattern.matches(BELL_REGEX, cntdata)) {
                            String[] value = parse(cntdata, BELL_REGEX);
                            if (value != null && value.length == 3) {
                                IOOnOffValue v = (IOOnOffValue) lookupValue("BELL_ONOFF" + '/' + value[2]);
                                if (v != null) {
                                    v.forceValue(Integer.parseInt(value[1]) > 0 ? true : false);
                                    if (listener != null) {
                                        for (IODevice.OnCallbackListener l : listener)
                                            l.onCallback(v, v.getModule());
                                    }
                                }
                            }
                        }

                        // This is not an else of the bell check, so a *1* frame already offered to
                        // a bell is matched again below as lighting.
                        if (Pattern.matches(THIEF_REGEX, cntdata)) {
                            String[] value = parse(cntdata, THIEF_REGEX);
                            if (value != null && value.length == 3) {
                                IOOnOffValue v = (IOOnOffValue) lookupValue("THIEF_ONOFF" + '/' + value[2]);
                                boolean sv = false;
                                // WHAT 32 sets the zone on and 31 off; the value is forced and
                                // listeners notified even when it is unchanged.
                                if(Integer.parseInt(value[1]) == 32) sv = true;
                                v.forceValue(sv);
                                if (listener != null) {
                                    for (IODevice.OnCallbackListener l : listener)
                                        l.onCallback(v, v.getModule());
                                }
                            }
                        }
                        else if (Pattern.matches(LIGHTING_REGEX, cntdata)) {
                            String[] value = parse(cntdata, LIGHTING_REGEX);
                            if (value != null && value.length == 3) {
                                if (lookupValue("LIGHT_ONOFF" + '/' + value[2]) != null) {
                                    IOOnOffValue v = (IOOnOffValue) lookupValue("LIGHT_ONOFF" + '/' + value[2]);
                                    boolean sv = false;
                                    if(Integer.parseInt(value[1]) > 0) sv = true;
                                    // A changed state is forced and announced to listeners; an
                                    // unchanged one is only committed, with no callback.
                                    if(sv!=v.getValue()) {
                                        v.forceValue(sv);
                                        if (listener != null) {
                                            for (IODevice.OnCallbackListener l : listener)
                                                l.onCallback(v, v.getModule());
                                        }
                                    }else{
                                        v.commit();
                                    }
                                } else if (lookupValue("LIGHT_DIM" + '/' + value[2]) != null) {
                                    IODimValue v = (IODimValue) lookupValue("LIGHT_DIM" + '/' + value[2]);
                                    // WHAT is multiplied by ten, so *1*7*12## sets dimmer 12 to
                                    // 70, the inverse of the rounding in IOWrite, which sends
                                    // every level from 65 to 74 as 7.
                                    Integer dv = Integer.parseInt(value[1]) * 10;
                                    if(dv!=v.getValue()) {
                                        v.forceValue(dv);
                                        if (listener != null) {
                                            for (IODevice.OnCallbackListener l : listener)
                                                l.onCallback(v, v.getModule());
                                        }
                                    }else{
                                        v.commit();
                                    }
                                } else if (lookupValue("THIEF_ONOFF" + '/' + value[2]) != null) {
                                    IOOnOffValue v = (IOOnOffValue) lookupValue("THIEF_ONOFF" + '/' + value[2]);
                                    boolean sv = false;
                                    if(Integer.parseInt(value[1]) > 0) sv = true;
                                    if(sv!=v.getValue()) {
                                        v.forceValue(sv);
                                        if (listener != null) {
                                            for (IODevice.OnCallbackListener l : listener)
                                                l.onCallback(v, v.getModule());
                                        }
                                    }else{
                                        v.commit();
                                    }
                                }
                            }
                        }
                        else if (Pattern.matches(CURTAIN_REGEX, cntdata)) {
                            String[] value = parse(cntdata, CURTAIN_REGEX);
                            if (lookupValue("CURTAIN" + '/' + value[2]) != null) {
                                IOCurtainValue v = (IOCurtainValue) lookupValue("CURTAIN" + '/' + value[2]);
                                // The WHAT digit 0, 1 or 2 becomes the curtain value as it is.
                                Integer dv = Integer.parseInt(value[1]);
                                if(dv!=v.getValue()) {
                                    v.forceValue(dv);
                                    if (listener != null) {
                                        for (IODevice.OnCallbackListener l : listener)
                                            l.onCallback(v, v.getModule());
                                    }
                                }else{
                                    v.commit();
                                }
                            }
                        }
                        else {
                            // Anything else is parsed as a thermostat message. It takes effect
                            // only when its zone has a registered TEMPERATURE_ONOFF value, and
                            // each other zone value is updated only if it is registered too.
                            IOBticinoMessage message = parseFrame(cntdata);
                            if(message != null) {
                                // The zone comes from the WHAT map of the message and is the same
                                // address used in the TEMPERATURE_* keys.
                                String addr = (String)message.getWhat().get("zone");

                                if (lookupValue("TEMPERATURE_ONOFF" + '/' + addr) != null) {
                                    IOOnOffValue ison = (IOOnOffValue) lookupValue("TEMPERATURE_ONOFF" + '/' + addr);
                                    IOModValue mode = (IOModValue) lookupValue("TEMPERATURE_MOD" + '/' + addr);
                                    IOFanValue fan = (IOFanValue) lookupValue("TEMPERATURE_FAN" + '/' + addr);
                                    IOSetTempValue settemp = (IOSetTempValue) lookupValue("TEMPERATURE_SET" + '/' + addr);
                                    IORoomTempValue roomtemp = (IORoomTempValue) lookupValue("TEMPERATURE_ROOM" + '/' + addr);

                                    Integer curMod = (Integer) message.getWhat().get("mode");
                                    Integer curFancoil = (Integer) message.getWhat().get("fanspeed");
                                    Boolean curONOFF = (Boolean) message.getWhat().get("onOff");
                                    String curRoomTemperature = (String) message.getWhat().get("roomtemperature");
                                    String curTemperature = (String) message.getWhat().get("temperature");

                                    // Each converter returns null for a missing or unknown field,
                                    // and a null, or a value not registered, leaves it untouched.
                                    IOModType iovMode = convertModType(curMod);
                                    IOFanType iovFan = convertFanCoilType(curFancoil);
                                    Double iovSetTemp = convertTemperature(curTemperature);
                                    Double iovRoomTemp = convertRoomTemperature(curRoomTemperature);

                                    if (iovMode != null && mode != null) {
                                        if (iovMode != mode.getValue()) {
                                            mode.forceValue(iovMode);
                                            if (listener != null) {
                                                for (IODevice.OnCallbackListener l : listener)
                                                    l.onCallback(mode, mode.getModule());
                                            }
                                        }else{
                                            mode.commit();
                                        }
                                    }
                                    if (iovFan != null && fan != null) {
                                        if (iovFan != fan.getValue()) {
                                            fan.forceValue(iovFan);
                                            if (listener != null) {
                                                for (IODevice.OnCallbackListener l : listener)
                                                    l.onCallback(fan, fan.getModule());
                                            }
                                        }else{
                                            fan.commit();
                                        }
                                    }
                                    // The on/off state has no converter; it is applied as given
                                    // whenever the message carries it.
                                    if (curONOFF != null) {
                                        if (curONOFF != ison.getValue()) {
                                            ison.forceValue(curONOFF);
                                            if (listener != null) {
                                                for (IODevice.OnCallbackListener l : listener)
                                                    l.onCallback(ison, ison.getModule());
                                            }
                                        }else{
                                            ison.commit();
                                        }
                                    }
                                    // The set point is compared after truncation to whole degrees,
                                    // so a report of 235 against a stored 23.0 is only committed.
                                    if (iovSetTemp != null && settemp != null) {
                                        if (!iovSetTemp.equals(settemp.getValue())) {
                                            settemp.forceValue(iovSetTemp);
                                            if (listener != null) {
                                                for (IODevice.OnCallbackListener l : listener)
                                                    l.onCallback(settemp, settemp.getModule());
                                            }
                                        }else{
                                            settemp.commit();
                                        }
                                    }
                                    if (iovRoomTemp != null && roomtemp != null) {
                                        if (!iovRoomTemp.equals(roomtemp.getValue())) {
                                            roomtemp.forceValue(iovRoomTemp);
                                            if (listener != null) {
                                                for (IODevice.OnCallbackListener l : listener)
                                                    l.onCallback(roomtemp, roomtemp.getModule());
                                            }
                                        }else{
                                            roomtemp.commit();
                                        }
                                    }
                                }
                            }
                        }
                        // Clears the read buffer after each handled frame.
                        memZero(buffer);
                    }catch(Exception e){
                        IOLog.logE(e);
                    }
                }
            }
        }
        /**
         * Maps the mode numbers of IOBticino: HEATING and ANTIFREEZE give Cool, and CONDITIONING
         * and PROTECTION give Heat. GENERIC, null or any other number give null, which leaves the
         * zone's mode value unchanged.
         */
        IOModType convertModType(Integer mod){
            if(mod == null) return null;
            if(IOBticino.HEATING == mod) return IOModType.Cool;
            if(IOBticino.CONDITIONING == mod) return IOModType.Heat;
            if(IOBticino.GENERIC == mod) return null;
            if(IOBticino.ANTIFREEZE == mod) return IOModType.Cool;
            if(IOBticino.PROTECTION == mod) return IOModType.Heat;
            return null;
        }

        /**
         * Sets every byte to 0 in place; the array keeps its length.
         */
        void memZero(byte[] d){
            for(int i = 0; i < d.length; i++){
                d[i] = 0;
            }
        }
    }
}
