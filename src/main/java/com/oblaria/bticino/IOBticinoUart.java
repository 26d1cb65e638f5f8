/*
 * Drives a bus of home-automation devices over a stream carrying star-delimited text frames that
 * end in "##". Callers register values through initialize or IOWrite, which store them in
 * valueList under "PROPERTY/address" keys and queue commands or status requests in transmitList;
 * writeSync instead writes a frame straight to the stream. After IOOpen, a transmit thread sends
 * one queued frame per cycle and adds periodic polls for registered alarm and climate zones. A
 * receive thread matches incoming frames against the registered values and notifies listeners when
 * a state changes. transmitLock orders the queue and polling-map changes made by callers and by
 * the transmit thread.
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
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class IOBticinoUart extends IOBticino {
    /**
     * Matches a bell frame such as "*1*1000#3*12##". Group 2 is the single digit after "#" and
     * group 3 is the address; a digit above 0 turns the bell value on.
     */
    static final String BELL_REGEX = "\\*(1)\\*1000#([0-9])\\*(.+)##";
    /**
     * Matches a lighting frame "*1*level*address##" with a level from 0 to 10. For example,
     * "*1*7*12##" gives level 7 for address 12. That level is read as on/off, as a 0 to 100 dim
     * value or as an alarm state, depending on which key is registered for the address.
     */
    static final String LIGHTING_REGEX = "\\*(1)\\*([0-9]|10)\\*(.+)##";
    /**
     * Matches a curtain frame "*2*n*address##" with n from 0 to 2; n is stored as the curtain
     * position without scaling.
     */
    static final String CURTAIN_REGEX = "\\*(2)\\*([0-2])\\*(.+)##";
    /**
     * Matches an alarm frame "*25*32#d*address##" or the same frame with 31. The receive thread
     * treats 32 as on and 31 as off.
     */
    static final String THIEF_REGEX = "\\*(25)\\*(32|31)#[0-9]\\*(.+)##";

    /**
     * Registered values keyed by property tag and address, for example "LIGHT_DIM/12". The receive
     * thread looks values up here by the address parsed from a frame, so a value that was never
     * registered is never updated from the bus.
     */
    HashMap<String, IOValue> valueList = new HashMap<>();
    /**
     * Outgoing frames, sent by the transmit thread in the order they were queued. TransmitMap
     * explains why the keys passed to put have no effect.
     */
    TransmitMap transmitList = new TransmitMap();
    /**
     * Held by writeSync, IOWrite, initialize and each transmit cycle while they touch the queue
     * and the polling maps. Because the lock is reentrant, IOWrite can call itself during an all
     * on/off refresh without blocking.
     */
    ReentrantLock transmitLock = new ReentrantLock();

    /**
     * Both threads are started by IOOpen and joined by IOClose.
     */
    ReceiveThread receiveThread = null;
    TransmitThread transmitThread = null;

    /**
     * Last poll tick for each "TEMPERATURE_ONOFF/zone" key. A stored 0 makes the zone due as soon
     * as the tick count passes 60000, so a newly registered zone is polled on an early transmit
     * cycle.
     */
    HashMap<String, Long> vrfList = new HashMap<>();
    /**
     * Last poll tick for each "THIEF_ONOFF/zone" key, scheduled the same way as vrfList. IOWrite
     * resets an entry to 0 to make that zone due again.
     */
    HashMap<String, Long> requestList = new HashMap<>();

    /**
     * Wraps a stream supplied by the caller. Frames end with "##", so that sequence is set as the
     * stop marker for reads.
     */
    public IOBticinoUart (IOStream stream ) {
        super( stream );
        stream.setReadAllByte( false );
        stream.setStopBits( new byte[][]{ "##".getBytes() } );
    }


    /**
     * Opens the named serial port at 115200 baud, with 8 data bits, no parity and one stop bit. It
     * then sets the same "##" stop marker as the other constructor.
     */
    public IOBticinoUart (String comName ) {
        super( new IOSerialStream( comName, 115200, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true  ) );
        stream.setReadAllByte( false );
        stream.setStopBits( new byte[][]{ "##".getBytes() } );
    }

    /**
     * Writes a frame straight to the stream for on/off, dimmer, scene and curtain values on
     * BTICINO_ADDR addresses. This bypasses the queue and the registration that IOWrite performs.
     * Bell, alarm and climate values send nothing here. Every return path gives -1, including the
     * normal end and a caught exception.
     */
    @Override
    public int writeSync(IOValue value) {
        try {
            transmitLock.lock();
            List<IOAddress> addresses = value.getAddressList();

            // A null address list or null properties ends the call before anything is written; the
            // finally block still releases the lock taken above.
            if (addresses == null ) {
                return -1;
            }

            if (value.getProperties() == null) { //se non e stato settato il modo
                return -1;
            }


            AddressLoop:
            for (IOAddress address : addresses) {
                // Blank addresses are skipped, so no frame is built with an empty address field.
                if (address.getAddress() == null || address.getAddress().trim().equals("")) {
                    continue;
                }

                //DEBUG
                switch (address.getAddressType()) {
                    // Only read, BTICINO_ADDR and feedback addresses reach the logging case. Write
                    // addresses and any other type land here and log nothing.
                    default:
                    case KNX_WRITE_ADDR:
                        break;
                    case KNX_READ_ADDR:
                    case BTICINO_ADDR:
                    case BTICINO_FEEDBACK:
                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT,
                                "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" +
                                        value.getValue().toString() + " I:" + value.isInitialize());
                        break;
                }


                // Only BTICINO_ADDR addresses produce a frame; read and feedback addresses are
                // logged above but send nothing.
                if (address.getAddressType() == IOAddressType.BTICINO_ADDR) {

                    // The non-short-circuit & evaluates contains even when the instanceof test
                    // fails, which relies on properties being non-null as checked above. Each
                    // branch picks its frame by both the value's class and a property tag.
                    // CUSTOM_ONOFF and LIGHT_ONOFF both send "*1*1*address##" for on and
                    // "*1*0*address##" for off.
                    if (value instanceof IOOnOffValue & value.getProperties().contains( "CUSTOM_ONOFF")) {

                        stream.write(String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress()));

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "BELL_ONOFF")) {
                        // not written directly
                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "THIEF_ONOFF")) {
                        // not written directly
                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "LIGHT_ONOFF")) {
                        stream.write(String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress()));
                    } else if (value instanceof IODimValue & value.getProperties().contains( "LIGHT_DIM")) {
                        // Converts the 0 to 100 dim level to the bus's 0 to 10 scale, rounding
                        // halves up. For 47, low is 7, so 47 / 10 = 4 plus 1 gives 5 and the frame
                        // "*1*5*address##"; 44 gives 4.
                        Integer low = ((IODimValue) value).getValue() % 10;
                        Integer val = (((IODimValue) value).getValue()/10)+( low >= 5 ? 1 : 0);
                        stream.write(String.format("*1*%d*%s##", val, address.getAddress()));
                    } else if (value instanceof IOSceneValue & value.getProperties().contains( "SCENE")) {
                        // Scene frames use function 0 with the scene number in the command field,
                        // for example "*0*3*12##".
                        Integer level = ((IOSceneValue) value).getValue();
                        stream.write(String.format("*0*%d*%s##", level, address.getAddress()));
                    } else if (value instanceof IOCurtainValue & value.getProperties().contains( "CURTAIN")) {
                        // The curtain position goes out unscaled, for example "*2*1*12##".
                        Integer position = ((IOCurtainValue) value).getValue();
                        stream.write(String.format("*2*%d*%s##", position, address.getAddress()));
                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "TEMPERATURE_ONOFF")) {
                        // not written directly
                    } else if ((value instanceof IOModValue) && (value.getProperties().contains( "TEMPERATURE_MOD"))) {
                        // not written directly
                    } else if ((value instanceof IOFanValue) && (value.getProperties().contains( "TEMPERATURE_FAN"))) {
                        // not written directly
                    } else if (value instanceof IOSetTempValue & value.getProperties().contains( "TEMPERATURE_SET")) {
                        // not written directly
                    } else {
                        // A value whose class and tags match no branch moves on to the next
                        // address.
                        continue AddressLoop;
                    }

                }
            }
        } catch (Exception ex) {
            // Any exception, including a failed stream write, is logged and swallowed, so the
            // caller sees only the -1 return.
            IOLog.logE( ex );
        }finally{
            transmitLock.unlock();
        }
        return -1;
    }

    /**
     * Queues frames for the transmit thread instead of writing directly, and also serves as
     * registration. For most kinds, the first call for an address, or any call with a value whose
     * initialize flag is false, stores the value in valueList and sets the flag. For lights and
     * curtains it also queues a status request. Later calls with the flag set queue the command
     * itself. Every path returns 0; errors are only logged.
     */
    @Override
    protected int IOWrite(IOValue value) {

        try {
            transmitLock.lock();
            List<IOAddress> addresses = value.getAddressList();

            // As in writeSync, a null address list or null properties returns at once, with the
            // lock released by the finally block.
            if (addresses == null ) {
                return 0;
            }

            if (value.getProperties() == null) { //se non e stato settato il modo
                return 0;
            }


            for (IOAddress address : addresses) {
                if (address.getAddress() == null || address.getAddress().trim().equals("")) {
                    continue;
                }


                //DEBUG
                switch (address.getAddressType()) {
                    default:
                    case KNX_WRITE_ADDR:
                        break;
                    case KNX_READ_ADDR:
                    case BTICINO_ADDR:
                    case BTICINO_FEEDBACK:
                        // The logged initialize flag is written as false whatever the value's
                        // actual state.
                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT,
                                "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" +
                                        value.getValue().toString() + " I:false");
                        break;
                }

                // Within a BTICINO_ADDR address the tags are tested in this order and the first
                // matching branch wins. A value carrying several tags therefore acts only as the
                // first one listed.
                if (address.getAddressType() == IOAddressType.BTICINO_ADDR) {

                    // Custom on/off is queued on every call and never stored in valueList, so the
                    // receive thread never updates it.
                    if (value instanceof IOOnOffValue & value.getProperties().contains( "CUSTOM_ONOFF")) {
                        transmitList.put(
                                address.getAddress(),
                                String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress())
                        );
                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "BELL_ONOFF")) {

                        // Bell values are only registered here; their state arrives later in bell
                        // frames. A second value for the same address does not replace the first.
                        if (!valueList.containsKey( "BELL_ONOFF/"+address.getAddress() )) {
                            valueList.put("BELL_ONOFF/" + address.getAddress(), value);
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "THIEF_ONOFF")) {

                        // An alarm write always queues the status request "*#25*address##" and
                        // resets the poll tick to 0, so the transmit thread also polls the zone
                        // again on its next check. Only the first value for an address is stored.
                        if (!valueList.containsKey( "THIEF_ONOFF/"+address.getAddress() )) {

                            valueList.put("THIEF_ONOFF/" + address.getAddress(), value);
                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*#25*%s##", address.getAddress())
                            );

                            requestList.put( "THIEF_ONOFF/"+address.getAddress() , 0l);
                        } else{
                            requestList.put( "THIEF_ONOFF/"+address.getAddress() , 0l);

                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*#25*%s##", address.getAddress())
                            );
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "ALL_ONOFF")) {

                        // The first call for an address, or a call with an uninitialised value,
                        // only registers the master switch. Later calls queue "*1*1*address##" or
                        // "*1*0*address##" and wait 500 ms. They then mark each registered light,
                        // dimmer and curtain value uninitialised and pass it back through IOWrite.
                        // That call re-registers the value and queues its status request, so the
                        // stored states are refreshed from the bus.
                        if (!valueList.containsKey( "ALL_ONOFF/"+address.getAddress() ) || !value.isInitialize()) {
                            valueList.put("ALL_ONOFF/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }else {

                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress())
                            );

                            Thread.sleep( 500 );

                            //aggiorna tutti i valori che prendono parte dell' ALL ON/OFF
                            for(String id : valueList.keySet() ){
                                IOValue v_off = valueList.get( id );

                                // Registered values without properties are skipped during the
                                // refresh.
                                if( v_off.getProperties() ==null)
                                    continue;

                                // Master switches, including this one, are skipped, so only
                                // lights, dimmers and curtains are refreshed.
                                if( v_off.getProperties().contains( "ALL_ONOFF" ) )
                                    continue;

                                if ( v_off.getProperties().contains("LIGHT_ONOFF") ) {
                                    v_off.setInitialize( false );
                                    IOWrite( v_off );
                                }

                                else if ( v_off.getProperties().contains("LIGHT_DIM") ) {
                                    v_off.setInitialize( false );
                                    IOWrite( v_off );
                                }

                                else if ( v_off instanceof IOCurtainValue  && v_off.getProperties().contains("CURTAIN") ) {
                                    v_off.setInitialize( false );
                                    IOWrite( v_off );
                                }
                            }

                        }




                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "LIGHT_ONOFF")) {

                        // On the first call or with an uninitialised value, the light is
                        // registered and queried with "*#1*address##". The reply lets the receive
                        // thread fill in the current state. From then on, the on/off frame itself
                        // is queued.
                        if (!valueList.containsKey( "LIGHT_ONOFF/"+address.getAddress() ) || !value.isInitialize()) {

                            valueList.put("LIGHT_ONOFF/" + address.getAddress(), value);
                            //get status
                            transmitList.put( address.getAddress(), String.format( "*#1*%s##" , address.getAddress() )  );
                            //set initialize
                            value.setInitialize(true);
                        }else {
                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress())
                            );

                        }

                    } else if (value instanceof IODimValue & value.getProperties().contains( "LIGHT_DIM")) {

                        // Dimmers use the same registration pattern and the same "*#1*address##"
                        // status request. Their replies arrive as lighting frames, which the
                        // receive thread scales by 10.
                        if (!valueList.containsKey( "LIGHT_DIM/"+address.getAddress() ) || !value.isInitialize()) {
                            valueList.put("LIGHT_DIM/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                            transmitList.put( address.getAddress(), String.format( "*#1*%s##" , address.getAddress() )  );
                        } else {

                            // Uses the same 0 to 100 to 0 to 10 rounding as writeSync: 85 gives 8
                            // plus 1, that is 9.
                            Integer low = ((IODimValue) value).getValue() % 10;
                            Integer val = (((IODimValue) value).getValue() / 10) + (low >= 5 ? 1 : 0);
                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*1*%d*%s##", val, address.getAddress())
                            );
                        }
                    } else if (value instanceof IOSceneValue & value.getProperties().contains( "SCENE")) {

                        // Scenes queue no status request on registration. The first call only
                        // stores the value, and the scene frame goes out from the next initialised
                        // call onward.
                        if (!valueList.containsKey( "SCENE/"+address.getAddress() ) || !value.isInitialize()) {
                            valueList.put("SCENE/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }else{
                            Integer level = ( (IOSceneValue) value).getValue();

                            transmitList.put(
                                    address.getAddress(),
                                    String.format("*0*%d*%s##",level, address.getAddress())
                            );
                        }

                    } else if (value instanceof IOCurtainValue & value.getProperties().contains( "CURTAIN")) {

                        // Curtains are queried with "*#2*address##" when registered; later calls
                        // queue "*2*position*address##".
                        if (!valueList.containsKey( "CURTAIN/"+address.getAddress() ) || !value.isInitialize()) {
                            valueList.put("CURTAIN/" + address.getAddress(), value);

                            //set initialize
                            value.setInitialize(true);

                            transmitList.put( address.getAddress(), String.format( "*#2*%s##" , address.getAddress() )  );
                        }else {

                            Integer position = ( (IOCurtainValue) value).getValue();

                            transmitList.put(
                                    address.getAddress(),
                                    String.format( "*2*%d*%s##",position, address.getAddress() )
                            );
                        }

                    } else if ((value instanceof IOOnOffValue) && (value.getProperties().contains( "TEMPERATURE_ONOFF"))) {

                        // Registration also adds the zone to vrfList with tick 0, which starts the
                        // periodic climate polling in the transmit thread.
                        if ( !valueList.containsKey( "TEMPERATURE_ONOFF/"+address.getAddress() )  || !value.isInitialize()) {

                            valueList.put("TEMPERATURE_ONOFF/" + address.getAddress(), value);

                            vrfList.put("TEMPERATURE_ONOFF/" + address.getAddress(), 0l);

                            //set initialize
                            value.setInitialize(true);

                        }else {
                            //temperature value on/off

                            boolean onOff = ((IOOnOffValue) value).getValue();

                            // Turning a zone off queues the zone release request first, then
                            // "*4*303*#0#address##" and "*4*303*#address##".
                            if( !onOff ){
                                transmitList.put(
                                        "RELEASE/"+address.getAddress(),
                                        getZoneReleaseRequest(address.getAddress())
                                );

                                transmitList.put(
                                        "ON_OFF_Y/"+address.getAddress(),
                                        String.format( "*4*303*#0#%s##" , address.getAddress() )
                                );

                                transmitList.put(
                                        "ON_OFF_E/"+address.getAddress(),
                                        String.format( "*4*303*#%s##" , address.getAddress() )
                                );
                            }else{
                                //ACCENDI RELE

                                IOSetTempValue tempSetVal = (IOSetTempValue)valueList.get( "TEMPERATURE_SET/"+address.getAddress() );

                                // Turning a zone on sends the release request and then the stored
                                // set point to both relays; with no TEMPERATURE_SET value
                                // registered for the zone, nothing is queued. For a set point of
                                // 21.7 on zone 12 the frames are "*#4*#12*#14*0210*3##" and
                                // "*#4*#0#12*#14*0210*1##". The %02d format pads 5 degrees to
                                // "05".
                                if( tempSetVal != null ) {

                                    transmitList.put(
                                            "RELEASE/"+address.getAddress(),
                                            getZoneReleaseRequest(address.getAddress())
                                    );

                                    //RELE SLAVE
                                    transmitList.put( "ON_OFF_E/" ,
                                            "*#4*#" + address.getAddress() + "*#14*0"
                                                    + String.format("%02d", tempSetVal.getValue().intValue() ) + "0*3##"
                                    );

                                    //RELE MASTER
                                    transmitList.put( "ON_OFF_Y/" ,
                                            "*#4*#0#" + address.getAddress() + "*#14*0"
                                                    + String.format("%02d", tempSetVal.getValue().intValue() ) + "0*1##"
                                    );
                                }
                            }

                        }
                    } else if ((value instanceof  IOModValue) && (value.getProperties().contains( "TEMPERATURE_MOD"))) {

                        if (!valueList.containsKey( "TEMPERATURE_MOD/"+address.getAddress() ) || !value.isInitialize()) {

                            valueList.put("TEMPERATURE_MOD/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);

                        }else {

                            // Cool sends function 1 and Heat function 0, each as a zone frame and
                            // as a frame without a zone. Any other mode queues nothing.
                            IOModType modType = ((IOModValue) value).getValue();
                            switch( modType ){
                                default:
                                    break;
                                case Cool:
                                    transmitList.put( "MOD_Y/"+address.getAddress(), "*4*1*#0#" + address.getAddress() + "##" );
                                    transmitList.put( "MOD_E/"+address.getAddress(), "*4*1*#0##" );
                                    break;
                                case Heat:
                                    transmitList.put( "MOD_Y/"+address.getAddress(), "*4*0*#0#" + address.getAddress() + "##" );
                                    transmitList.put( "MOD_E/"+address.getAddress(), "*4*0*#0##" );
                                    break;
                            }

                        }

                    } else if ((value instanceof  IOFanValue && (value.getProperties().contains( "TEMPERATURE_FAN")))) {

                        if (!valueList.containsKey( "TEMPERATURE_FAN/"+address.getAddress() ) || !value.isInitialize()) {

                            valueList.put("TEMPERATURE_FAN/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }else {

                            // Each fan speed maps to the digit after "*#11*": Auto 0, Low 1, Med 2
                            // and High 3. For example, Med on zone 12 gives "*#4*12*#11*2##".
                            // Other types queue nothing.
                            IOFanType fanType = ((IOFanValue) value).getValue();

                            switch( fanType ) {
                                default:
                                    break;

                                case Auto:
                                    transmitList.put( "FAN/"+address.getAddress(), "*#4*" + address.getAddress() + "*#11*0##" );
                                    break;

                                case Low:
                                    transmitList.put( "FAN/"+address.getAddress(), "*#4*" + address.getAddress() + "*#11*1##" );
                                    break;

                                case Med:
                                    transmitList.put( "FAN/"+address.getAddress(), "*#4*" + address.getAddress() + "*#11*2##" );
                                    break;

                                case High:
                                    transmitList.put( "FAN/"+address.getAddress(), "*#4*" + address.getAddress() + "*#11*3##" );
                                    break;
                            }
                        }
                    } else if (value instanceof IOSetTempValue & value.getProperties().contains( "TEMPERATURE_SET")) {
                        // A changed set point is sent in whole degrees, because intValue drops the
                        // fraction: 22.9 goes out as 22. The release request is queued ahead of
                        // the slave and master frames, so it reaches the bus first.
                        if (!valueList.containsKey( "TEMPERATURE_SET/"+address.getAddress() ) || !value.isInitialize()  ) {

                            valueList.put("TEMPERATURE_SET/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }else {
                            // invia il comando di temperatura
                            Double temp = ( (IOSetTempValue) value).getValue();

                            //comando di release della zona
                            transmitList.put( "RELEASE/"+address.getAddress(), getZoneReleaseRequest(address.getAddress()) );

                            // invia il comando per il relè SLAVE
                            transmitList.put( "ON_OFF_E/" ,
                                "*#4*#" + address.getAddress() + "*#14*0" + String.format("%02d", temp.intValue()) + "0*3##"
                            );

                            //invia il comando per il relè MASTER
                            transmitList.put( "ON_OFF_Y/" ,
                                "*#4*#0#" + address.getAddress() + "*#14*0" + String.format("%02d", temp.intValue()) + "0*1##"
                            );
                        }
                    } else if (value instanceof IORoomTempValue & value.getProperties().contains( "TEMPERATURE_ROOM")) {

                        // No frame is queued for room temperature. Registering it only lets the
                        // receive thread fill it in from climate reports.
                        if (!valueList.containsKey( "TEMPERATURE_ROOM/"+address.getAddress() ) || !value.isInitialize() ) {

                            valueList.put("TEMPERATURE_ROOM/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);

                        }else {
                            Double temp = ( (IORoomTempValue) value).getValue();
                        }
                    }

                } else if (address.getAddressType() == IOAddressType.BTICINO_FEEDBACK) {

                    // Bell and alarm values on feedback addresses are registered without queueing
                    // anything; their state comes only from received frames.
                    if (value instanceof IOOnOffValue & value.getProperties().contains( "BELL_ONOFF")) {

                        if (!valueList.containsKey( "BELL_ONOFF/"+address.getAddress() ) || !value.isInitialize()) {
                            valueList.put("BELL_ONOFF/" + address.getAddress(), value);
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "THIEF_ONOFF")) {

                        if (!valueList.containsKey( "THIEF_ONOFF/"+address.getAddress() ) || !value.isInitialize())
                            valueList.put("THIEF_ONOFF/" + address.getAddress(), value);

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "CUSTOM_ONOFF")) {
                        // On a feedback address, custom on/off is the one kind that sends
                        // anything, and it is queued on every call.
                        transmitList.put(
                                address.getAddress(),
                                String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress())
                        );


                        value.setInitialize(true);
                    }

                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so IOWrite still returns 0.
            IOLog.logE( ex );
        }finally{
            transmitLock.unlock();
        }

        return 0;
    }

    /**
     * Direct reads are not supported; values change only when the receive thread matches a frame.
     */
    @Override
    protected int IORead(IOValue value) {
        throw new UnsupportedOperationException("Method not implement");
    }

    /**
     * Registers a value under each of its addresses for start-up. Unlike IOWrite, it leaves an
     * existing key alone even when the value is uninitialised. It never sends a command. Status
     * requests for lights, dimmers, curtains and alarms are queued only when deviceType is Master,
     * so other bus roles register passively.
     */
    @Override
    public void initialize(IOValue value ,IOBusType deviceType) {
        try {
            transmitLock.lock();
            List<IOAddress> addresses = value.getAddressList();

            if (addresses == null ) {
                return ;
            }

            if (value.getProperties() == null) { //se non e stato settato il modo
                return ;
            }


            AddressLoop:
            for (IOAddress address : addresses) {
                if (address.getAddress() == null || address.getAddress().trim().equals("")) {
                    continue;
                }

                if (address.getAddressType() == IOAddressType.BTICINO_ADDR) {

                    if (value instanceof IOOnOffValue & value.getProperties().contains( "CUSTOM_ONOFF")) {
                        transmitList.put(
                                address.getAddress(),
                                String.format("*1*%s*%s##", ( (IOOnOffValue) value).getValue() ? "1" : "0", address.getAddress())
                        );
                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "BELL_ONOFF")) {

                        if (!valueList.containsKey( "BELL_ONOFF/"+address.getAddress() ) ) {
                            valueList.put("BELL_ONOFF/" + address.getAddress(), value);
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "THIEF_ONOFF")) {

                        // Alarm zones join requestList with tick 0, so they are polled
                        // periodically whatever the bus role.
                        if (!valueList.containsKey( "THIEF_ONOFF/"+address.getAddress() ) ) {
                            requestList.put( "THIEF_ONOFF/"+address.getAddress() , 0l);
                            valueList.put("THIEF_ONOFF/" + address.getAddress(), value);


                            // The immediate status request for an alarm zone goes out only for
                            // Master.
                            if( deviceType == IOBusType.Master ){
                                transmitList.put(
                                        address.getAddress(),
                                        String.format("*#25*%s##", address.getAddress())
                                );
                            }
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "ALL_ONOFF")) {

                        if (!valueList.containsKey( "ALL_ONOFF/"+address.getAddress() )) {
                            valueList.put("ALL_ONOFF/" + address.getAddress(), value);

                            //set initialize
                            value.setInitialize(true);
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "LIGHT_ONOFF")) {

                        if (!valueList.containsKey( "LIGHT_ONOFF/"+address.getAddress() )) {
                            valueList.put("LIGHT_ONOFF/" + address.getAddress(), value);

                            //set initialize
                            value.setInitialize(true);

                            // Inside this BTICINO_ADDR branch, the switch below always takes the
                            // logging case, which records the status request about to be queued.
                            if( deviceType == IOBusType.Master ){
                                switch (address.getAddressType()) {
                                    default:
                                    case KNX_WRITE_ADDR:
                                        break;
                                    case KNX_READ_ADDR:
                                    case BTICINO_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT,
                                                "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" +
                                                        value.getValue().toString() +
                                                        " I:" + value.isInitialize() + " R:*#1*" + address.getAddress() + "##" );
                                        break;
                                }

                                transmitList.put(
                                        address.getAddress(),
                                        String.format("*#1*%s##", address.getAddress())
                                );
                            }
                        }

                    } else if (value instanceof IODimValue & value.getProperties().contains( "LIGHT_DIM")) {

                        if (!valueList.containsKey( "LIGHT_DIM/"+address.getAddress() ) ) {
                            valueList.put("LIGHT_DIM/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                            // Dimmers are queried with the lighting status request
                            // "*#1*address##", as in IOWrite.
                            if( deviceType == IOBusType.Master ) {
                                switch (address.getAddressType()) {
                                    default:
                                    case KNX_WRITE_ADDR:
                                        break;
                                    case KNX_READ_ADDR:
                                    case BTICINO_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT,
                                                "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" +
                                                        value.getValue().toString() +
                                                        " I:" + value.isInitialize() + " R:*#1*" + address.getAddress() + "##" );
                                        break;
                                }


                                transmitList.put(
                                        address.getAddress(),
                                        String.format("*#1*%s##", address.getAddress())
                                );
                            }
                        }

                    } else if (value instanceof IOSceneValue & value.getProperties().contains( "SCENE")) {

                        if (!valueList.containsKey( "SCENE/"+address.getAddress() ) ) {
                            valueList.put("SCENE/" + address.getAddress(), value);

                            //set initialize
                            value.setInitialize(true);

                        }

                    } else if (value instanceof IOCurtainValue & value.getProperties().contains( "CURTAIN")) {

                        if (!valueList.containsKey( "CURTAIN/"+address.getAddress() ) ) {
                            valueList.put("CURTAIN/" + address.getAddress(), value);

                            //set initialize
                            value.setInitialize(true);

                            // Curtains are queried with "*#2*address##" only for Master, after the
                            // request is logged.
                            if( deviceType == IOBusType.Master ) {
                                switch (address.getAddressType()) {
                                    default:
                                    case KNX_WRITE_ADDR:
                                        break;
                                    case KNX_READ_ADDR:
                                    case BTICINO_ADDR:
                                    case BTICINO_FEEDBACK:
                                        IOLog.LogEvent(IOLog.LOG_TYPE.USER_EVENT,
                                                "T:" + value.getClass().getName() + " A:" + address.getAddress() + " V:" +
                                                        value.getValue().toString() +
                                                        " I:" + value.isInitialize() + " R:*#2*" + address.getAddress() + "##" );
                                        break;
                                }


                                transmitList.put(
                                        address.getAddress(),
                                        String.format("*#2*%s##", address.getAddress())
                                );
                            }
                        }

                    } else if ((value instanceof IOOnOffValue) && (value.getProperties().contains( "TEMPERATURE_ONOFF"))) {

                        // Registration adds the climate zone to vrfList, which drives its periodic
                        // polling even though initialize itself queues nothing for it.
                        if ( !valueList.containsKey( "TEMPERATURE_ONOFF/"+address.getAddress() ) ) {

                            valueList.put("TEMPERATURE_ONOFF/" + address.getAddress(), value);

                            vrfList.put("TEMPERATURE_ONOFF/" + address.getAddress(), 0l);

                            //set initialize
                            value.setInitialize(true);

                        }

                    } else if ((value instanceof  IOModValue) && (value.getProperties().contains( "TEMPERATURE_MOD"))) {

                        if (!valueList.containsKey( "TEMPERATURE_MOD/"+address.getAddress() )) {

                            valueList.put("TEMPERATURE_MOD/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);

                        }

                    } else if ((value instanceof  IOFanValue && (value.getProperties().contains( "TEMPERATURE_FAN")))) {

                        if (!valueList.containsKey( "TEMPERATURE_FAN/"+address.getAddress() )  ) {

                            valueList.put("TEMPERATURE_FAN/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }

                    } else if (value instanceof IOSetTempValue & value.getProperties().contains( "TEMPERATURE_SET")) {
                        if (!valueList.containsKey( "TEMPERATURE_SET/"+address.getAddress() ) ) {

                            valueList.put("TEMPERATURE_SET/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);
                        }
                    } else if (value instanceof IORoomTempValue & value.getProperties().contains( "TEMPERATURE_ROOM")) {

                        if (!valueList.containsKey( "TEMPERATURE_ROOM/"+address.getAddress() ) ) {

                            valueList.put("TEMPERATURE_ROOM/" + address.getAddress(), value);
                            //set initialize
                            value.setInitialize(true);

                        }
                    } else {
                        // A value whose class and tags match no branch moves on to the next
                        // address.
                        continue AddressLoop;
                    }

                } else if (address.getAddressType() == IOAddressType.BTICINO_FEEDBACK) {

                    // Bell and alarm values on feedback addresses are registered only the first
                    // time; no frame is queued.
                    if (value instanceof IOOnOffValue & value.getProperties().contains( "BELL_ONOFF")) {

                        if (!valueList.containsKey( "BELL_ONOFF/"+address.getAddress() ) ) {
                            valueList.put("BELL_ONOFF/" + address.getAddress(), value);
                        }

                    } else if (value instanceof IOOnOffValue & value.getProperties().contains( "THIEF_ONOFF")) {

                        if (!valueList.containsKey( "THIEF_ONOFF/"+address.getAddress() ) )
                            valueList.put("THIEF_ONOFF/" + address.getAddress(), value);

                    }
                }

            }
        } catch (Exception ex) {
            IOLog.logE( ex );
        }finally{
            transmitLock.unlock();
        }

    }

    /**
     * Starts the receive and transmit threads only if the stream opens. Both threads loop on
     * isOpened(), so they stop once the device reports closed. Returns the stream's open result.
     */
    @Override
    protected boolean IOOpen() throws IOException {
        boolean open = stream.open();
        if ( open ) {

            receiveThread = new ReceiveThread();
            receiveThread.start();

            transmitThread = new TransmitThread();
            transmitThread.start();

            IOLog.log( "BticinoUart opened" );
        } else {
            IOLog.log( "BticinoUart not opened" );
        }

        return open;
    }

    @Override
    protected boolean IOClose() throws IOException {
        // The opened flag follows the close result. The joins below return only once both loops
        // see isOpened() false, so they are skipped when the stream stays open.
        opened = !stream.close();

        if ( !opened ) {
            // An interrupt during either join is ignored, and closing continues to the next join
            // and the log line.
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
            }

            try {
                transmitThread.join();
            } catch (InterruptedException e) {
            }
            IOLog.log( "BticinoUart closed" );
        } else {
            IOLog.log( "BticinoUart not closed" );
        }
        return !opened;
    }


    /**
     * Reads one frame at a time and tries the bell, alarm, lighting and curtain patterns, passing
     * anything else to parseFrame as a climate report. A matched frame updates the registered
     * value. A changed state is forced and every listener is called back; an unchanged state is
     * only committed, with no callback.
     */
    class ReceiveThread extends Thread {
        @Override
        public void run() {

            // Each read fills at most these 100 bytes.
            byte[] buffer = new byte[100];
            int read;

            while ( isOpened() ) {
                try {
                    // The read is bounded by the 1000 timeout, which returns control to the
                    // isOpened() check when nothing arrives.
                    read = stream.read(buffer, 0, buffer.length, 1000);

                    // Reads of two bytes or fewer, such as a bare "##", are ignored. The buffer is
                    // cleared only after a longer read has been handled.
                    if ( read > 2 ) {

                        String tmpBuffer = new String(buffer , 0, read).trim();

                        // ON/OFF derivated in parts (feedback)
                        if ( Pattern.matches( BELL_REGEX , tmpBuffer)) {
                            // values[1] is used as the state digit and values[2] as the address. A
                            // bell frame for an unregistered address is dropped.
                            String[] values = parse(tmpBuffer, BELL_REGEX);

                            if (values != null && values.length == 3) {

                                IOOnOffValue value = (IOOnOffValue)valueList.get( "BELL_ONOFF/"+values[2] );
                                if ( value != null ) {
                                    value.forceValue(Integer.parseInt(values[1]) > 0);
                                    if (listener != null) {
                                        for( IODevice.OnCallbackListener l : listener )
                                            l.onCallback( value , value.getModule() );
                                    }
                                }


                            }
                        }

                        // The alarm test starts a new if/else chain. A bell frame is therefore
                        // also tested against the patterns below and, matching none of them,
                        // reaches parseFrame.
                        if ( Pattern.matches( THIEF_REGEX , tmpBuffer ) ) {
                            String[] values = parse(tmpBuffer, THIEF_REGEX);
                            if (values != null && values.length == 3) {

                                // Code 32 sets the alarm value on and 31 sets it off.
                                IOOnOffValue value = (IOOnOffValue)valueList.get( "THIEF_ONOFF/"+values[2] );
                                //aggiorna lo stato
                                value.forceValue( (Integer.parseInt(values[1]) == 32 ) );

                                if (listener != null) {
                                    for( IODevice.OnCallbackListener l : listener )
                                        l.onCallback( value , value.getModule() );
                                }
                            }
                        }
                        else if (Pattern.matches(LIGHTING_REGEX, tmpBuffer)) {

                            String[] values = parse(tmpBuffer, LIGHTING_REGEX);

                            if (values != null && values.length == 3) {

                                // The address is looked up first as an on/off light, then as a
                                // dimmer, then as an alarm state; the first registered kind takes
                                // the frame. For example, "*1*0*12##" turns LIGHT_ONOFF/12 off if
                                // it is registered.
                                if ( valueList.containsKey( "LIGHT_ONOFF/"+values[2] ) ) {

                                    IOOnOffValue value = (IOOnOffValue)valueList.get( "LIGHT_ONOFF/"+values[2] );

                                    boolean v = (Integer.parseInt( values[1] ) > 0);

                                    // A frame that matches the stored state is only committed.
                                    // Listeners therefore hear about changes, not about every
                                    // status reply.
                                    if ( v != value.getValue() ) {
                                        value.forceValue( v );

                                        if (listener != null) {
                                            for( IODevice.OnCallbackListener l : listener )
                                                l.onCallback( value , value.getModule() );
                                        }
                                    }else{
                                        value.commit();
                                    }
                                }
                                else if ( valueList.containsKey( "LIGHT_DIM/"+values[2] ) ) {

                                    IODimValue value = (IODimValue)valueList.get( "LIGHT_DIM/"+values[2] );

                                    // Scales the bus level back to 0 to 100: level 7 becomes 70. A
                                    // value written as 47, and sent as 5, therefore reads back as
                                    // 50.
                                    Integer v = Integer.parseInt( values[1] )*10 ;

                                    if ( v != value.getValue() ) {
                                        value.forceValue( v );

                                        if (listener != null) {
                                            for( IODevice.OnCallbackListener l : listener )
                                                l.onCallback( value , value.getModule() );
                                        }
                                    }else{
                                        value.commit();
                                    }

                                }
                                else if ( valueList.containsKey( "THIEF_ONOFF/"+values[2] ) ) {

                                    IOOnOffValue value = (IOOnOffValue)valueList.get( "THIEF_ONOFF/"+values[2] );

                                    boolean v = (Integer.parseInt( values[1] ) > 0);

                                    if ( v != value.getValue() ) {
                                        value.forceValue( v );

                                        if (listener != null) {
                                            for( IODevice.OnCallbackListener l : listener )
                                                l.onCallback( value , value.getModule() );
                                        }
                                    }else{
                                        value.commit();
                                    }

                                }


                            }
                        }

                        // CURTAIN derivated in parts (feedback)
                        else if (Pattern.matches(CURTAIN_REGEX, tmpBuffer)) {

                            // The curtain position is taken from the frame unscaled; only
                            // registered curtain addresses are updated.
                            String[] values = parse(tmpBuffer, CURTAIN_REGEX);

                            if (  valueList.containsKey( "CURTAIN/"+values[2] ) ) {

                                IOCurtainValue value = (IOCurtainValue)valueList.get( "CURTAIN/"+values[2] );

                                Integer v = Integer.parseInt(values[1]) ;

                                if ( v != value.getValue() ) {
                                    value.forceValue( v );

                                    if (listener != null) {
                                        for( IODevice.OnCallbackListener l : listener )
                                            l.onCallback( value , value.getModule() );
                                    }
                                }else{
                                    value.commit();
                                }

                            }


                        }

                        else {

                            // Any other frame is parsed as a climate report. The zone it names
                            // must have a registered TEMPERATURE_ONOFF value, which anchors that
                            // zone's mode, fan, set point and room values.
                            IOBticinoMessage message = parseFrame(tmpBuffer);

                            if (message != null) {


                                String zone = (String) message.getWhat().get("zone");

                                if (valueList.containsKey( "TEMPERATURE_ONOFF/"+zone )) {


                                    IOOnOffValue value = (IOOnOffValue)valueList.get( "TEMPERATURE_ONOFF/"+zone );
                                    // The mode, fan, set point and room values may be
                                    // unregistered. They are then null and skipped below.
                                    IOModValue modValue = (IOModValue)valueList.get( "TEMPERATURE_MOD/"+zone );
                                    IOFanValue fanValue = (IOFanValue)valueList.get( "TEMPERATURE_FAN/"+zone );

                                    IOSetTempValue tempSetValue = (IOSetTempValue)valueList.get( "TEMPERATURE_SET/"+zone );
                                    // Each report field is read from the parsed map and converted;
                                    // a missing field stays null. Set point tenths are truncated
                                    // to whole degrees, so "215" gives 21.0, while room
                                    // temperature keeps one decimal, so "215" gives 21.5.
                                    IORoomTempValue tempRoomValue = (IORoomTempValue)valueList.get( "TEMPERATURE_ROOM/"+zone );


                                    // mod
                                    Integer modStatus = ( Integer ) message.getWhat().get("mode");
                                    // fan
                                    Integer fanStatus = ( Integer ) message.getWhat().get("fanspeed");
                                    // onoff
                                    Boolean onOffStatus = (Boolean) message.getWhat().get("onOff");
                                    // temeperature room
                                    String tempRoomStatus = (String) message.getWhat().get("roomtemperature");
                                    // temperature set
                                    String tempSetStatus = (String) message.getWhat().get("temperature");

                                    //fan coil
                                    //modo
                                    IOModType modType = convertModType( modStatus );

                                    //speed
                                    IOFanType fanType = convertFanCoilType( fanStatus );

                                    //temp set
                                    Double tempSet = convertTemperature(tempSetStatus);

                                    //temp room
                                    Double tempRoom = convertRoomTemperature(tempRoomStatus);


                                    // Each field is applied only when the report carries it and
                                    // its value is registered. A missing field leaves that value
                                    // untouched.
                                    if ( modType != null && modValue != null ) {
                                        if ( modType != modValue.getValue() ) {
                                            modValue.forceValue(modType);
                                            if (listener != null)
                                            for( IODevice.OnCallbackListener l : listener )
                                                l.onCallback(modValue, modValue.getModule());
                                        } else {
                                            modValue.commit();
                                        }
                                    }

                                    if ( fanType != null && fanValue != null ) {
                                        if ( fanType != fanValue.getValue() ) {
                                            fanValue.forceValue(fanType);
                                            if (listener != null)
                                                for( IODevice.OnCallbackListener l : listener )
                                                    l.onCallback(fanValue, fanValue.getModule());
                                        } else {
                                            fanValue.commit();
                                        }
                                    }

                                    // The on/off value is known to be registered here, so only the
                                    // presence of the field is checked.
                                    if ( onOffStatus  != null) {
                                        if (onOffStatus != value.getValue()) {
                                            value.forceValue(onOffStatus);
                                            if (listener != null)
                                                for( IODevice.OnCallbackListener l : listener )
                                                l.onCallback(value, value.getModule());
                                        } else {
                                            value.commit();
                                        }
                                    }

                                    if ( tempSet != null && tempSetValue != null ) {
                                        // Temperatures are compared with equals. A reported 21.0
                                        // against a stored 21.0 therefore counts as unchanged and
                                        // is only committed.
                                        if ( !tempSet.equals(tempSetValue.getValue()) ) {
                                            tempSetValue.forceValue(tempSet);
                                            if (listener != null)
                                                for( IODevice.OnCallbackListener l : listener )
                                                    l.onCallback(tempSetValue, tempSetValue.getModule());
                                        } else {
                                            tempSetValue.commit();
                                        }
                                    }

                                    if( tempRoom != null && tempRoomValue != null ) {
                                        if (!tempRoom.equals(tempRoomValue.getValue())) {
                                            tempRoomValue.forceValue(tempRoom);
                                            if (listener != null)
                                                for( IODevice.OnCallbackListener l : listener )
                                                    l.onCallback(tempRoomValue, tempRoomValue.getModule());
                                        } else {
                                            tempRoomValue.commit();
                                        }
                                    }

                                }
                            }
                        }


                        // Clears the buffer before the next read.
                        memZero(buffer);
                    }



                } catch (Exception ex) {
                    // An exception from one frame, such as a failed number parse, is logged, and
                    // the loop goes on with the next read.
                    IOLog.logE(ex);
                }

            }
        }

        /**
         * Maps a reported mode code to a mode type. A null input, GENERIC or any unlisted code
         * gives null, which leaves the registered mode value untouched.
         */
        IOModType convertModType( Integer val ){
            if( val == null )
                return null;

            if( IOBticino.HEATING ==  val )
                return IOModType.Cool;
            else if ( IOBticino.CONDITIONING ==  val )
                return IOModType.Heat;
            else if ( IOBticino.GENERIC ==  val )
                return null;
            else if ( IOBticino.ANTIFREEZE ==  val )
                return IOModType.Cool;
            else if ( IOBticino.PROTECTION ==  val )
                return IOModType.Heat;

            return null;
        }

        /**
         * Zeroes every byte of the buffer.
         */
        void memZero( byte[] buffer){
            for(int i =0;i < buffer.length;i++)
                buffer[i] = 0;
        }
    }

    /**
     * Each cycle takes the lock and writes at most one queued frame. It then schedules at most one
     * due alarm poll and at most one due climate poll, where due means the last tick is more than
     * 60000 behind the current tick count. Finally it releases the lock and sleeps 100 ms. Because
     * only one frame goes out per cycle, the three climate requests for a zone need at least three
     * cycles to reach the bus.
     */
    class TransmitThread extends Thread {

        @Override
        public void run() {

            while ( isOpened() ) {
                try {
                    transmitLock.lock();
                    //transmita la prima linea disponibile
                    if( transmitList.size() > 0  ) {
                        // The size check above ensures pop returns a frame rather than null.
                        String driectCmd = transmitList.pop();
                        stream.write(driectCmd);
                    }


                    // The first due alarm zone gets its tick updated and a "*#25*zone##" request
                    // queued. The break limits this to one zone per cycle, so other due zones wait
                    // for later cycles.
                    for( String id : requestList.keySet() ){
                        if ( requestList.get( id ) + 60000 < DateUtils.getTickCount() ) {
                            requestList.put(id, DateUtils.getTickCount());
                            // Recovers the zone from the key: "THIEF_ONOFF/12" gives "12".
                            String zone = id.replace("THIEF_ONOFF/", "");
                            transmitList.put(
                                    "THIEF_ONOFF/"+zone,
                                    String.format("*#25*%s##", zone)
                            );
                            break;
                        }

                    }

                    // A due climate zone gets its tick updated and three requests queued, for fan
                    // speed, room temperature, and set point with mode, built by the inherited
                    // request helpers. Again only one zone is handled per cycle.
                    for( String id : vrfList.keySet() ){
                        if ( vrfList.get( id )+ 60000 < DateUtils.getTickCount() ) {
                            vrfList.put(id , DateUtils.getTickCount());

                            String zone = id.replace("TEMPERATURE_ONOFF/", "");


                            // fan
                            transmitList.put(
                                    "VRF_FAN/"+zone,
                                    getZoneFancoilRequest(zone)
                            );

                            //room
                            transmitList.put(
                                    "VRF_ROOM/"+zone,
                                    getZoneRoomTemperatureRequest(zone)
                            );

                            //set & mode
                            transmitList.put(
                                    "VRF_MOD/"+zone,
                                    getZoneSetTempAndModeStatusRequest(zone)
                            );

                            break;
                        }
                    }


                } catch (Exception ex) {
                    IOLog.logE(ex);
                } finally {
                    // The lock is released before the sleep, so callers can queue frames during
                    // the 100 ms pause.
                    transmitLock.unlock();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * classe che mantiene le stringhe di transmit
     */
    class TransmitMap extends HashMap<String, String>{
        /**
         * Only this list is used. put ignores its key and appends the frame, so equal keys still
         * queue one frame each, in call order, and put returns the key instead of a previous
         * value. size and pop both read the same list.
         */
        List<String> data = new ArrayList<>(  );
        @Override
        public String put(String key, String value) {
            data.add( value );
            return key;
        }

        @Override
        public int size() {
            return data.size();
        }

        /**
         * Removes and returns the oldest frame, or null when the list is empty.
         */
        public String pop(){

            if( data.size() > 0 ){
                String msg = data.get( 0 );
                data.remove( 0 );
                return msg;
            }

            return null;
        }
    }

    /**
     * A null code passes through as null, and any code other than the four listed below reads as
     * on.
     */
    private Boolean covertOnOff(Integer value) {
        if( value == null )
            return null;

        // codes 0, 3, 4 and 5 mean off
        switch( value ) {
            case 0:
            case 3:
            case 4:
            case 5:
                return false;
            default:
                return true;
        }
    }

    /**
     * For example, "218" gives 21.8 and then 21.0. A non-numeric string throws
     * NumberFormatException, which the receive loop catches and logs.
     */
    private Double convertTemperature(String v) {
        if( v == null )
            return null;

        // tenths of a degree, truncated to whole degrees
        Float tmp = Float.parseFloat( v ) / 10f;
        return (double) tmp.intValue();
    }

    /**
     * Keeps tenths: "215" gives 215 / 10.0, that is 21.5. A null input gives null.
     */
    private Double convertRoomTemperature(String v) {
        if( v == null )
            return null;

        return Integer.valueOf(v) / 10.0;
    }

    /**
     * Codes 6, 7 and 8 map to Low, Med and High; null and any other code give null.
     */
    private IOFanType convertFanType( Integer v ){
        if( v == null )
            return null;

        if( v == 6 )
            return IOFanType.Low;
        else if( v == 7 )
            return IOFanType.Med;
        else if( v == 8 )
            return IOFanType.High;

        return null;
    }

    /**
     * Codes 1, 2 and 3 map to Low, Med and High. Any other code, including 0, gives null and
     * leaves the registered fan value unchanged.
     */
    private IOFanType convertFanCoilType(Integer v) {
        if( v == null )
            return null;

        if( v == 1 )
            return IOFanType.Low;
        else if( v == 2 )
            return IOFanType.Med;
        else if( v == 3 )
            return IOFanType.High;

        return null;
    }
}
