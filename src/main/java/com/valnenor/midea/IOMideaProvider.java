/*
 * Drives air-conditioning units over a serial, RS-485 or TCP byte stream using 16-byte request
 * frames and 32-byte reply frames, each starting with 0xAA and ending with 0x55. Discovery probes
 * each indoor address and, when enabled, each outdoor address in turn. Status polling moves a
 * cursor forward by one configured unit per call. A write sends a single C3 frame and commits or
 * rolls back the pending values depending on the reply. Every exchange goes through read, which
 * collects bytes and hands them to parse until a 32-byte frame appears or the wait ends. Indoor
 * traffic runs at 4800 baud and outdoor at 600, so the serial rate is switched before any exchange
 * that needs the other rate.
 */
package com.valnenor.midea;

import android.util.Log;

import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IO485Stream;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.net.IOTCPClient;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOAdvanced;
import com.valnenor.gateway.IOConnectValue;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.gateway.IOVRFBrands;
import com.valnenor.gateway.IOValue;
import com.valnenor.provider.IOProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Requests and replies share the buffer fields below. The frame that read returns is the
 * parseTmpData array itself, so a reply has to be decoded before the next read overwrites it.
 */
public class IOMideaProvider extends IOProvider {
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    static boolean DEBUG = true;
    static FileOutputStream flOut;
    /**
     * tmpBuffer collects the raw bytes received during one read. requestTmpData holds the poll
     * frame built by requestIndoor and requestOutdoor; its bytes 6 to 12 are never written, so
     * they stay zero. parseTmpData receives the 32-byte frame that parse cuts out.
     */
    byte[] tmpBuffer = new byte[1024], requestTmpData = new byte[16], parseTmpData = new byte[32];
    /**
     * Round-robin cursors for IOUpdateStatus. Indoor addresses 0 to 64 are visited first, then
     * outdoor 0 to 16 when outdoor queries are enabled, after which both reset to 0.
     */
    int indoorUnitId = 0, outDoorUnitId = 0;
    /**
     * Reply wait limits passed to read, measured against DateUtils.getTickCount. The 600-baud
     * outdoor link gets the longer window.
     */
    static final int INDOOR_TIMEOUT = 300, OUTDOOR_TIMEOUT = 700;
    /**
     * A unit is polled only when its last update time is more than this many ticks old. write sets
     * that time, so a write postpones the next poll of its unit.
     */
    final static int WAIT_TIMEOUT = 10000;
    boolean isEmulator = false;
    IOMideaEmulator emulator = null;
    ReentrantLock writeLock = new ReentrantLock();

    public IOMideaProvider(IOProviderChannel providerChannel, IOStream stream, boolean isEmulator) throws IOException {
        super(IOVRFBrands.Midea, providerChannel, isEmulator ? new IOTCPClient("127.0.0.1", 35005 + providerChannel.ordinal()) : stream);
        this.isEmulator = isEmulator;
        if (isEmulator) {
            emulator = new IOMideaEmulator(new IOTCPServer(35005 + providerChannel.ordinal()), 20, 4);
        }
        // IOConnectValue.TIME_OUT is static, so this value applies to every user of that field,
        // not only to this provider.
        IOConnectValue.TIME_OUT = 60000;
    }

    /**
     * Standalone runner on channel one in emulator mode, so traffic goes to the local emulator
     * rather than the serial device named by the first argument. It opens the provider and repeats
     * a full search forever with no listener.
     */
    public static void main(String[] args) throws IOException {
        IOTCPClient tcpClient = new IOTCPClient(args.length > 1 ? args[1] : "203.0.113.11", 35000);
        IOSerialStream serialStream = new IOSerialStream(args.length > 0 ? args[0] : "/dev/pts/2", 9600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
        IOMideaProvider mideaProvider = new IOMideaProvider(IOProviderChannel.CHANNEL_1, serialStream, true);
        mideaProvider.open();
        while (true) {
            mideaProvider.search(null);
        }
    }

    /**
     * Sends one C3 frame carrying the unit's full state (power, mode, fan, set temperature and
     * swing), but only when at least one of those values is transaction-locked. The returned list
     * holds just the locked values. With nothing locked no frame is sent, yet the unit's last
     * update time is still refreshed.
     */
    @Override
    public List<IOValue> write(IOUnit unit) {
        List<IOValue> values = new ArrayList<>();
        byte[] buffer = new byte[16];
        if (unit.getOnOff().isTransactionLocked()) {
            values.add(unit.getOnOff());
        }
        if (unit.getModValue().isTransactionLocked()) {
            values.add(unit.getModValue());
        }
        if (unit.getFanValue().isTransactionLocked()) {
            values.add(unit.getFanValue());
        }
        if (unit.getSetTemp().isTransactionLocked()) {
            values.add(unit.getSetTemp());
        }
        if (unit.getSwing().isTransactionLocked()) {
            values.add(unit.getSwing());
        }
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) MideaCommand.C3.getValue();
        // The address goes out little-endian in bytes 2 and 3, so uid "258" gives 0x02 then 0x01.
        buffer[2] = (byte) (Integer.parseInt(unit.getUid()) & 0xFF);
        buffer[3] = (byte) (Integer.parseInt(unit.getUid()) >> 8);
        buffer[4] = (byte) 0x80;
        buffer[5] = (byte) 0x80;
        // Byte 6 carries power in bit 7 and one mode bit below it. These bits match what
        // indoorResponseParse decodes from reply byte 8. A mode not listed in the switch leaves
        // only the power bit.
        buffer[6] = (byte) ((unit.getOnOff().getValue() ? 1 : 0) << 7);
        switch (unit.getModValue().getValue()) {
            case Fan:
                buffer[6] |= 1;
                break;
            case Cool:
                buffer[6] |= 8;
                break;
            case Heat:
                buffer[6] |= 4;
                break;
            case Dry:
                buffer[6] |= 2;
                break;
            case Auto:
                buffer[6] |= 16;
                break;
        }

        // Byte 7 uses the same fan bits that indoorResponseParse reads from reply byte 9. A fan
        // value not listed leaves the byte at 0.
        switch (unit.getFanValue().getValue()) {
            case Auto:
                buffer[7] = (byte) 0x80;
                break;
            case High:
                buffer[7] = (byte) 1;
                break;
            case Med:
                buffer[7] = (byte) 2;
                break;
            case Low:
                buffer[7] = (byte) 4;
                break;
            case VLow:
                buffer[7] = (byte) 8;
                break;
        }
        // The set temperature goes out as a plain unscaled byte, the same form indoorResponseParse
        // reads back from reply byte 10.
        buffer[8] = unit.getSetTemp().getValue().byteValue();
        // Only a swing value of exactly 1 sets bit 2 of byte 11, while bits 0 and 1 are always
        // set.
        buffer[11] |= (unit.getSwing().getValue() == 1 ? 1 : 0) << 2;
        buffer[11] |= 1;
        buffer[11] |= 2;
        // The low nibble of C3 is 3, so byte 13 becomes 0x3F - 3 = 0x3C.
        buffer[13] = (byte) (0x3F - ((byte) MideaCommand.C3.getValue() & 0x0F));
        // Byte 14 makes bytes 1 to 14 sum to 0 modulo 256. Adding signed bytes yields the same low
        // eight bits as adding unsigned ones; requestIndoor has a traced example.
        int chksum = 0;
        for (int i = 1; i < buffer.length - 2; i++) {
            chksum += buffer[i];
        }
        buffer[14] = (byte) (1 + (((~chksum) & 0xFF)));
        buffer[15] = (byte) 0x55;

        // An indoor unit needs 4800 baud and an outdoor one 600. The rate is changed only when it
        // differs, and each change is followed by a flush.
        if (stream instanceof IO485Stream || stream instanceof IOSerialStream) {
            if (unit.getUnitType() == IOUnitType.INDOOR && ((IOSerialStream) stream).getBaudrate() != 4800) {
                ((IOSerialStream) stream).setBaudrate(4800);
                stream.flush();
            } else if (unit.getUnitType() == IOUnitType.OUTDOOR && ((IOSerialStream) stream).getBaudrate() != 600) {
                ((IOSerialStream) stream).setBaudrate(600);
                stream.flush();
            }
        }
        // Stays null unless a matching reply arrives, and a null status makes every collected
        // value roll back.
        IOUnitStatus status = null;
        if (values.size() > 0) {
            if (DEBUG) {
                String print = "";
                for (int i = 0; i < buffer.length; i++) {
                    print += String.format("%02X-", buffer[i]);
                }
                Log.d("DEBUG", "WRITE :" + unit.getChannel().toString() + " " + print);
            }

            stream.write(buffer, 0, buffer.length);
            // A parsed 32-byte reply from the addressed unit commits every collected value; no
            // reply, an unparsable one, or one from another address rolls them all back.
            byte[] packet = read(tmpBuffer, unit.getUnitType() == IOUnitType.OUTDOOR ? OUTDOOR_TIMEOUT : INDOOR_TIMEOUT);
            if (packet != null && packet.length == 32) {
                status = indoorResponseParse(null, packet);
                // The reply must carry the written unit's uid; only then is it stamped with this
                // channel and the unit's unique id.
                if (status != null && status.getUid().equals(unit.getUid())) {
                    status.setChannel(channel);
                    status.setUniqueId(unit.getUniqueId());
                } else {
                    status = null;
                }
            }
        }
        for (IOValue value : values) {
            if (status != null) {
                value.commit();
            } else {
                value.rollback();
            }
        }
        unit.setLastUpdateTime(DateUtils.getTickCount());
        return values;
    }

    /**
     * Full discovery. It probes indoor addresses 0 to 63, then, when outdoor queries are enabled,
     * outdoor 0 to 15 (64 to 79 under the emulator), keeping each reply whose address matches.
     * After each probe the listener, if there is one, receives the total, the 1-based step and the
     * status or null. A false answer returns null and drops the units found so far.
     */
    @Override
    protected List<IOUnitStatus> IOSearch(IOStatusListener listener) {
        List<IOUnitStatus> indoor = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            IOUnitStatus status = requestIndoor(null, i);
            if (status != null) {
                IOLog.logD(status.toString());
                indoor.add(status);
            }
            if (listener != null) {
                try {
                    // Under the emulator, each probe is followed by a 100 ms sleep whenever a
                    // listener is present.
                    if (isEmulator) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    IOLog.logE(e);
                }
                if (!listener.onSearch(64, i + 1, IOUnitType.INDOOR, status))
                    return null;
            }
        }
        if (isOutdoorQueryEnable()) {
            for (int i = 0; i < 16; i++) {
                IOUnitStatus status = requestOutdoor(null, (isEmulator ? 64 : 0) + i);
                if (status != null) {
                    indoor.add(status);
                }
                if (listener != null) {
                    try {
                        if (isEmulator) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        IOLog.logE(e);
                    }
                    if (!listener.onSearch(16, i + 1, IOUnitType.OUTDOOR, status))
                        return null;
                }
            }
        }
        return indoor;
    }

    /**
     * Polls one outdoor address with a C0 frame at 600 baud. Unlike the indoor poll, bytes 5 and
     * 13 are 0, which changes the checksum. For index 0, bytes 1 to 13 sum to 0xC0 + 0x80 = 0x140,
     * the low byte is 0x40, its complement is 0xBF, and byte 14 becomes 0xC0. A reply counts only
     * if it is 32 bytes long and its address equals index in three digits, so index 7 needs uid
     * "007".
     */
    private IOUnitStatus requestOutdoor(IOUnit unit, int index) {
        byte[] buffer = requestTmpData;
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) MideaCommand.C0.getValue();
        buffer[2] = (byte) (index & 0xFF);
        buffer[3] = (byte) (index >> 8);
        buffer[4] = (byte) 0x80;
        buffer[5] = 0;
        buffer[13] = 0;
        int chksum = 0;
        for (int i = 1; i < buffer.length - 2; i++) {
            chksum += buffer[i];
        }
        buffer[14] = (byte) (1 + (((~chksum) & 0xFF)));
        buffer[15] = (byte) 0x55;
        IOUnitStatus status;
        if (stream instanceof IO485Stream || stream instanceof IOSerialStream) {
            if (((IOSerialStream) stream).getBaudrate() != 600) {
                ((IOSerialStream) stream).setBaudrate(600);
                stream.flush();
            }
        }
        long start = DateUtils.getTickCount();
        stream.write(buffer, 0, buffer.length);
        byte[] packet = read(tmpBuffer, OUTDOOR_TIMEOUT);
        if (packet != null && packet.length == 32) {
            status = outdoorResponseParse(unit, packet);
            if (status != null) {
                String unitId = String.format("%03d", index);
                if (status.getUid().equals(unitId)) {
                    status.setChannel(channel);
                    return status;
                }
            }
        }
        return null;
    }

    /**
     * Polls one indoor address with a C0 frame at 4800 baud. Trace for index 0: bytes 1 to 13 are
     * 0xC0, 0, 0, 0x80, 0x80, zeros and 0x3F (0x3F - 0) at byte 13. They sum to 511, whose low
     * byte is 0xFF; the complement is 0, so byte 14 is 1. When unit is non-null, its temporary
     * status object is filled instead of a new one.
     */
    private IOUnitStatus requestIndoor(IOUnit unit, int index) {
        byte[] buffer = requestTmpData;
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) MideaCommand.C0.getValue();
        buffer[2] = (byte) (index & 0xFF);
        buffer[3] = (byte) (index >> 8);
        buffer[4] = (byte) 0x80;
        buffer[5] = (byte) 0x80;
        buffer[13] = (byte) (0x3F - ((byte) MideaCommand.C0.getValue() & 0x0F));
        int chksum = 0;
        for (int i = 1; i < buffer.length - 2; i++) {
            chksum += buffer[i];
        }
        buffer[14] = (byte) (1 + (((~chksum) & 0xFF)));
        buffer[15] = (byte) 0x55;
        IOUnitStatus status;
        if (stream instanceof IO485Stream || stream instanceof IOSerialStream) {
            if (((IOSerialStream) stream).getBaudrate() != 4800) {
                ((IOSerialStream) stream).setBaudrate(4800);
                stream.flush();
            }
        }
        stream.write(buffer, 0, buffer.length);
        long start = DateUtils.getTickCount();
        byte[] packet = read(tmpBuffer, INDOOR_TIMEOUT);
        if (packet != null && packet.length == 32) {
            status = indoorResponseParse(unit, packet);
            if (status != null) {
                String unitId = String.format("%03d", index);
                if (status.getUid().equals(unitId)) {
                    status.setChannel(channel);
                    return status;
                }
            }
        }
        return null;
    }

    private String getString(byte[] array) {
        String msg = sdf.format(new Date()) + "   ";
        for (int i = 0; i < array.length; i++) {
            msg += String.format("%02X ", array[i]);
        }
        msg += "\r\n";
        return msg;
    }

    /**
     * Collects bytes for up to waitTimeOut ticks, sleeping 10 ms between checks. Each chunk is
     * appended after the bytes already held, and parse runs over the whole collection after every
     * chunk. The first complete frame is returned at once, and a timeout yields null. Since
     * totalRead starts at 0, bytes from an earlier call are overwritten rather than reused.
     */
    private byte[] read(byte[] buffer, int waitTimeOut) {
        byte[] validData = null;
        int totalRead = 0;
        long start = DateUtils.getTickCount();
        try {
            while (DateUtils.getTickCount() - start < waitTimeOut) {
                int packetSize = stream.available();
                if (packetSize > 0) {
                    int size = 0;
                    if (stream instanceof IOSerialStream) {
                        // Serial streams are read through nativeRead and other streams through the
                        // generic read, both into the free tail of the buffer.
                        size = ((IOSerialStream) stream).nativeRead(buffer, totalRead, buffer.length - totalRead, -1);
                    } else {
                        size = stream.read(buffer, totalRead, buffer.length - totalRead, -1);
                    }
                    if (size > 0) {
                        totalRead += size;
                        byte[] data = parse(buffer, 0, totalRead);
                        if (data != null) {
                            return data;
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The finally block logs everything received, even when no frame was found.
            if (DEBUG) {
                String print = "";
                for (int i = 0; i < totalRead; i++) {
                    print += String.format("%02X-", buffer[i]);
                }
                Log.d("DEBUG", "READ :" + print);
            }
        }
        return validData;
    }

    /**
     * Searches from start to start + length inclusive, so a length of 1 checks two positions.
     * Returns -1 when start + length exceeds the array or nothing matches.
     */
    private int indexOf(byte[] data, int start, int length, byte value) {
        int dlen = data.length;
        if (dlen < start + length) return -1;
        for (int i = start; i <= start + length && i < dlen; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for a 0xAA that has 0x55 exactly 31 bytes after it, which makes a 32-byte frame. If
     * the byte there is something else, the search resumes one byte past that 0xAA. If fewer than
     * 32 bytes follow it, null tells read to wait for more. Example: with 33 bytes held, a stray
     * 0x12 at 0, 0xAA at 1 and 0x55 at 32, the frame is bytes 1 to 32. Acceptance rests on the two
     * markers and the span alone.
     */
    private byte[] parse(byte[] data, int start, int length) {
        int startIndex = indexOf(data, start, length, (byte) 0xAA);
        if (startIndex < 0 || startIndex + 31 >= start + length) return null;
        int endIndex = indexOf(data, startIndex + 31, 1, (byte) 0x55);
        if (endIndex > startIndex && endIndex - startIndex + 1 == parseTmpData.length) {
            System.arraycopy(data, startIndex, parseTmpData, 0, parseTmpData.length);
            return parseTmpData;
        } else {
            return parse(data, startIndex + 1, start + length - (startIndex + 1));
        }
    }

    private String hexToAscii(byte[] array) {
        String ret = "";
        for (int i = 0; i < array.length; i++) {
            ret += String.format("%02X", array[i]);
        }
        return ret;
    }

    /**
     * Polls at most one unit per call. It returns a one-element list, or null when nothing was
     * polled or no matching reply came. Both cursors reset once indoor is past 64 and, if outdoor
     * queries are enabled, outdoor is past 16; with outdoor disabled only the indoor cursor
     * resets.
     */
    @Override
    protected List<IOUnitStatus> IOUpdateStatus(HashMap<IOProviderChannel, HashMap<String, IOUnit>> getAllRefs) {
        IOUnitStatus status;
        if (indoorUnitId > 64) {
            if (isOutdoorQueryEnable()) {
                if (outDoorUnitId > 16) {
                    indoorUnitId = 0;
                    outDoorUnitId = 0;
                }
            } else {
                indoorUnitId = 0;
            }
        }

        // Indoor phase. Addresses with no enabled indoor unit on this channel are skipped, and the
        // unit found is polled if its last update is older than WAIT_TIMEOUT. When no such unit
        // remains, the cursor ends past 64, so the next call moves to the outdoor phase or wraps.
        if (indoorUnitId <= 64) {
            IOUnit unit = getUnit(getAllRefs, indoorUnitId, IOUnitType.INDOOR);
            while (unit == null) {
                if (indoorUnitId > 64) {
                    break;
                }
                indoorUnitId++;
                unit = getUnit(getAllRefs, indoorUnitId, IOUnitType.INDOOR);
            }
            if (unit != null) {
                if (unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount()) {
                    status = requestIndoor(unit, Integer.parseInt(unit.getUid()));
                    if (status != null) {
                        status.setUniqueId(unit.getUniqueId());
                        status.setChannel(channel);
                        status.setConnected(true);
                        // A reply fan of None or VLow is replaced by the unit's current fan, or by
                        // Low if that is None. For example, a reply of VLow with unit fan Med
                        // reports Med.
                        if (status.getFanValue() == IOFanType.None || status.getFanValue() == IOFanType.VLow) {
                            if (unit.getFanValue().getValue() == IOFanType.None) {
                                status.setFanValue(IOFanType.Low);
                            } else {
                                status.setFanValue(unit.getFanValue().getValue());
                            }
                        }
                        // A unit that is off reports the mode it already had, or Fan when it had
                        // none, instead of the decoded mode.
                        if (!status.getOnOff()) {
                            if (unit.getModValue().getValue() == IOModType.None) {
                                status.setModValue(IOModType.Fan);
                            } else {
                                status.setModValue(unit.getModValue().getValue());
                            }
                        }
                        updateDetails(unit, status);
                        List<IOUnitStatus> ret = new ArrayList<>();
                        ret.add(status);
                        // Advancing before returning makes the next call continue with the
                        // following address.
                        indoorUnitId++;
                        return ret;
                    }
                }
            }
            indoorUnitId++;
        } else if (outDoorUnitId <= 16 && isOutdoorQueryEnable()) {
            IOUnit unit = getUnit(getAllRefs, outDoorUnitId + (isEmulator ? 64 : 0), IOUnitType.OUTDOOR);
            if (unit != null) {
                if (unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount()) {
                    status = requestOutdoor(unit, outDoorUnitId + (isEmulator ? 64 : 0));
                    if (status != null) {
                        status.setChannel(channel);
                        status.setUniqueId(unit.getUniqueId());
                        status.setConnected(true);
                        updateDetails(unit, status);
                        List<IOUnitStatus> ret = new ArrayList<>();
                        ret.add(status);
                        outDoorUnitId++;
                        return ret;
                    }
                }
            }
            outDoorUnitId++;
        }
        return null;
    }

    /**
     * Merges the parsed details into the unit by name. Existing entries take the new value and
     * text, and new names are inserted as the status's own objects.
     */
    private void updateDetails(IOUnit unit, IOUnitStatus status) {
        for (IOAdvanced detail : status.getDetails()) {
            IOAdvanced exists = unit.getDetailValues().get(detail.getName());
            if (exists != null) {
                exists.forceValue(detail.getValue());
                exists.setText(detail.getText());
            } else {
                unit.getDetailValues().put(detail.getName(), detail);
            }
        }
    }

    /**
     * Scans this provider's channel map for the first enabled unit of the given type whose uid
     * equals the address in three digits, so 5 matches "005". A channel with no map yields null.
     */
    private IOUnit getUnit(HashMap<IOProviderChannel, HashMap<String, IOUnit>> getAllRefs, int uid, IOUnitType unitType) {
        HashMap<String, IOUnit> getMap = getAllRefs.get(channel);
        String uidString = String.format("%03d", uid);
        if (getMap != null) {
            Iterator<IOUnit> iterator = getMap.values().iterator();
            while (iterator.hasNext()) {
                IOUnit unit = iterator.next();
                if (unit.isEnable() && unit.getUnitType() == unitType && unit.getUid().equals(uidString)) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Resets both polling cursors. In emulator mode it then opens the emulator and waits a second
     * before opening the stream that connects to it.
     */
    @Override
    protected boolean IOOpen() throws IOException {
        indoorUnitId = 0;
        outDoorUnitId = 0;
        if (emulator != null) {
            emulator.open();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
        }
        boolean isOpen = stream.open();
        if (isOpen) {
            IOLog.log(getBrand().toString() + "  Provider opened");
        } else {
            IOLog.log(getBrand().toString() + " Provider not opened");
        }
        return isOpen;
    }

    /**
     * Errors from closing the emulator are ignored so the stream is still closed.
     */
    @Override
    protected boolean IOClose() throws IOException {
        if (emulator != null) {
            try {
                emulator.close();
            } catch (Exception e) {

            }
        }
        boolean isClosed = stream.close();
        if (isClosed) {
            IOLog.log(getBrand().toString() + " Provider closed");
        } else {
            IOLog.log(getBrand().toString() + " Provider not closed");
        }
        return isClosed;
    }

    /**
     * Decodes a 32-byte outdoor reply; when unit is given, its temporary status is reused. T4 and
     * outlet T3 are the unsigned byte halved minus 20: 0x5A (90) gives 25, and so does 0x5B,
     * through integer division. The compressor D readings are the unsigned byte minus 20, so 0x64
     * gives 80. The remaining numeric bytes pass through as plain byte values.
     */
    public static IOUnitStatus outdoorResponseParse(IOUnit unit, byte[] buffer) {
        IOUnitStatus status = null;
        if (unit != null) {
            status = unit.getTmpStatus();
            status.setType(IOCommandType.READWRITE);
            status.setUnitType(IOUnitType.OUTDOOR);
        } else {
            status = new IOUnitStatus(IOCommandType.READWRITE, IOUnitType.OUTDOOR);
        }
        status.setUid(String.format("%03d", (buffer[5] << 8 | buffer[4])));
        // Any set bit counts as on, Forcing_Sign (bit 7) included.
        status.setOnOff(buffer[8] != 0);
        // Mode comes from the first set bit in the order heat (bit 1), cool (bit 0), lock (bit 5),
        // forcing (bit 7).
        if ((buffer[8] & 2) == 2) { // mode heat
            status.setModValue(IOModType.Heat);
        } else if ((buffer[8] & 1) == 1) { // mode cool
            status.setModValue(IOModType.Cool);
        } else if ((buffer[8] & 32) == 32) { // lock sign
            status.setModValue(IOModType.Lock_Sign);
        } else if ((buffer[8] & 128) == 128) { // forcing sign
            status.setModValue(IOModType.Forcing_Sign);
        } else {
            status.setModValue(IOModType.None);
        }
        // Fan comes from the first set bit of byte 9: bit 0 Low, bit 1 Med, bit 2 High. This is
        // the reverse of the indoor layout.
        if ((buffer[9] & 1) != 0) {
            status.setFanValue(IOFanType.Low);
        } else if ((buffer[9] & 2) != 0) {
            status.setFanValue(IOFanType.Med);
        } else if ((buffer[9] & 4) != 0) {
            status.setFanValue(IOFanType.High);
        } else {
            status.setFanValue(IOFanType.None);
        }
        addDetailValue(status, "Outdoor T4", String.valueOf(convertInt(buffer[10]) / 2 - 20), String.valueOf(convertInt(buffer[10]) / 2 - 20));
        addDetailValue(status, "Outlet T3", String.valueOf(convertInt(buffer[11]) / 2 - 20), String.valueOf(convertInt(buffer[11]) / 2 - 20));
        addDetailValue(status, "Inlet T3", String.valueOf((buffer[12])), String.valueOf((buffer[12])));
        addDetailValue(status, "Compressor-D1", String.valueOf(convertInt(buffer[13]) - 20), String.valueOf(convertInt(buffer[13]) - 20));
        addDetailValue(status, "Compressor-D2", String.valueOf(convertInt(buffer[14]) - 20), String.valueOf(convertInt(buffer[14]) - 20));
        addDetailValue(status, "Compressor-D3", String.valueOf(convertInt(buffer[15]) - 20), String.valueOf(convertInt(buffer[15]) - 20));
        addDetailValue(status, "Unit Count", String.valueOf((buffer[16])), String.valueOf((buffer[16])));
        addDetailValue(status, "Compressor-1A", String.valueOf((buffer[17])), String.valueOf((buffer[17])) + "A");
        addDetailValue(status, "Compressor-2A", String.valueOf((buffer[18])), String.valueOf((buffer[18])) + "A");
        addDetailValue(status, "Compressor-3A", String.valueOf((buffer[19])), String.valueOf((buffer[19])) + "A");
        addDetailValue(status, "Compressor Rate", String.valueOf((buffer[20])), String.valueOf((buffer[20])));
        addDetailValue(status, "EXV-1", String.valueOf((buffer[21])), String.valueOf((buffer[21])));
        addDetailValue(status, "EXV-2", String.valueOf((buffer[22])), String.valueOf((buffer[22])));
        // Each set bit of byte 23 adds one valve label on its own line. The value is the raw byte,
        // and the text is "None" when no bit is set.
        String solenoidText = "";
        if ((buffer[23] & 1) != 0) solenoidText += "ST1-4-way\r\n";
        if ((buffer[23] & 2) != 0) solenoidText += "ST2-Assist_4-way\r\n";
        if ((buffer[23] & 4) != 0) solenoidText += "SV3-Cooling\r\n";
        if ((buffer[23] & 8) != 0) solenoidText += "SV4\r\n";
        if ((buffer[23] & 16) != 0) solenoidText += "SV5\r\n";
        if ((buffer[23] & 32) != 0) solenoidText += "SV6\r\n";
        if ((buffer[23] & 64) != 0) solenoidText += "SV7\r\n";
        if ((buffer[23] & 128) != 0) solenoidText += "SV8\r\n";
        if (solenoidText.equals("")) solenoidText = "None\r\n";
        addDetailValue(status, "Solenoid Valve", "" + buffer[23], solenoidText.trim());


        // Only the low three bits of byte 24 count, so 0x0D reports value 5 with Compressor-1 and
        // Compressor-3.
        String compressorAssistText = "";
        if ((buffer[24] & 1) != 0) compressorAssistText += "Compressor-1\r\n";
        if ((buffer[24] & 2) != 0) compressorAssistText += "Compressor-2\r\n";
        if ((buffer[24] & 4) != 0) compressorAssistText += "Compressor-3\r\n";
        if (!compressorAssistText.equals("")) {
            compressorAssistText = compressorAssistText.trim();
            addDetailValue(status, "Compressor Assist", "" + (buffer[24] & 0x07), compressorAssistText);
        } else
            addDetailValue(status, "Compressor Assist", "0", "None");

        // The error code comes from the first set bit. Byte 25 bits 0 to 7 (E8 to EF) are scanned
        // before byte 26 (E0 to E7, with E4 at bit 3 and E3 at bit 4); "00" means none.
        if ((buffer[25] & 1) != 0) status.setErrorCode("E8");
        else if ((buffer[25] & 2) != 0) status.setErrorCode("E9");
        else if ((buffer[25] & 4) != 0) status.setErrorCode("EA");
        else if ((buffer[25] & 8) != 0) status.setErrorCode("EB");
        else if ((buffer[25] & 16) != 0) status.setErrorCode("EC");
        else if ((buffer[25] & 32) != 0) status.setErrorCode("ED");
        else if ((buffer[25] & 64) != 0) status.setErrorCode("EE");
        else if ((buffer[25] & 128) != 0) status.setErrorCode("EF");
        else if ((buffer[26] & 1) != 0) status.setErrorCode("E0");
        else if ((buffer[26] & 2) != 0) status.setErrorCode("E1");
        else if ((buffer[26] & 4) != 0) status.setErrorCode("E2");
        else if ((buffer[26] & 8) != 0) status.setErrorCode("E4");
        else if ((buffer[26] & 16) != 0) status.setErrorCode("E3");
        else if ((buffer[26] & 32) != 0) status.setErrorCode("E5");
        else if ((buffer[26] & 64) != 0) status.setErrorCode("E6");
        else if ((buffer[26] & 128) != 0) status.setErrorCode("E7");
        else status.setErrorCode("00");


        // Likewise only the first set protection bit is reported, byte 27 (P8 to PF) ahead of byte
        // 28 (P0 to P7), with "00" when both are clear.
        if ((buffer[27] & 1) != 0) addDetailValue(status, "Protection", "8", "P8");
        else if ((buffer[27] & 2) != 0) addDetailValue(status, "Protection", "9", "P9");
        else if ((buffer[27] & 4) != 0) addDetailValue(status, "Protection", "10", "PA");
        else if ((buffer[27] & 8) != 0) addDetailValue(status, "Protection", "11", "PB");
        else if ((buffer[27] & 16) != 0) addDetailValue(status, "Protection", "12", "PC");
        else if ((buffer[27] & 32) != 0) addDetailValue(status, "Protection", "13", "PD");
        else if ((buffer[27] & 64) != 0) addDetailValue(status, "Protection", "14", "PE");
        else if ((buffer[27] & 128) != 0) addDetailValue(status, "Protection", "15", "PF");
        else if ((buffer[28] & 1) != 0) addDetailValue(status, "Protection", "0", "P0");
        else if ((buffer[28] & 2) != 0) addDetailValue(status, "Protection", "1", "P1");
        else if ((buffer[28] & 4) != 0) addDetailValue(status, "Protection", "2", "P2");
        else if ((buffer[28] & 8) != 0) addDetailValue(status, "Protection", "3", "P3");
        else if ((buffer[28] & 16) != 0) addDetailValue(status, "Protection", "4", "P4");
        else if ((buffer[28] & 32) != 0) addDetailValue(status, "Protection", "5", "P5");
        else if ((buffer[28] & 64) != 0) addDetailValue(status, "Protection", "6", "P6");
        else if ((buffer[28] & 128) != 0) addDetailValue(status, "Protection", "7", "P7");
        else addDetailValue(status, "Protection", "00", "00");
        addDetailValue(status, "Unit Capacity", String.valueOf((buffer[29])), String.valueOf((buffer[29])));
        return status;
    }

    /**
     * A detail with the same name is updated in place, so repeated parses into one status keep a
     * single entry per name. Otherwise a new detail tagged with the status uid is appended, which
     * is why both parsers set the uid before adding any detail.
     */
    private static void addDetailValue(IOUnitStatus status, String name, String value, String text) {
        for (IOAdvanced detail : status.getDetails()) {
            if (detail.getName().equals(name)) {
                detail.forceValue(value);
                detail.setText(text);
                return;
            }
        }
        status.getDetails().add(new IOAdvanced(status.getUid(), name, value, text));
    }

    /**
     * Decodes a 32-byte indoor reply, the layout write also expects in its acknowledgement. The
     * address comes from bytes 4 (low) and 5 (high) in three digits, and power from bit 7 of byte
     * 8. Mode is the first set bit of bits 0 to 4, and fan comes from byte 9 with Auto in bit 7.
     * Set temperature is byte 10 unscaled. Room temperature, T2 and T2B are the unsigned byte
     * halved minus 20, so 0x50 (80) gives 20.
     */
    public static IOUnitStatus indoorResponseParse(IOUnit unit, byte[] buffer) {
        IOUnitStatus status = null;
        if (unit != null) {
            status = unit.getTmpStatus();
            status.setType(IOCommandType.READWRITE);
            status.setUnitType(IOUnitType.INDOOR);
        } else {
            status = new IOUnitStatus(IOCommandType.READWRITE, IOUnitType.INDOOR);
        }
        status.setUid(String.format("%03d", (buffer[5] << 8 | buffer[4])));
        status.setOnOff((buffer[8] & 0x80) != 0);
        if (((buffer[8] & 1) << 0) != 0) // mode fan
        {
            status.setModValue(IOModType.Fan);
        } else if ((buffer[8] & 2) != 0) { // mode dry
            status.setModValue(IOModType.Dry);
        } else if ((buffer[8] & 4) != 0) { // mode heat
            status.setModValue(IOModType.Heat);
        } else if ((buffer[8] & 8) != 0) { // mode cool
            status.setModValue(IOModType.Cool);
        } else if ((buffer[8] & 16) != 0) { // mode auto
            status.setModValue(IOModType.Auto);
        } else {
            status.setModValue(IOModType.None);
        }
        if ((buffer[9] & 1) != 0) {
            status.setFanValue(IOFanType.High);
        } else if ((buffer[9] & 2) != 0) {
            status.setFanValue(IOFanType.Med);
        } else if ((buffer[9] & 4) != 0) {
            status.setFanValue(IOFanType.Low);
        } else if ((buffer[9] & 8) != 0) {
            status.setFanValue(IOFanType.VLow);
        } else if ((buffer[9] & 128) != 0) {
            status.setFanValue(IOFanType.Auto);
        } else {
            status.setFanValue(IOFanType.None);
        }
        status.setSetTemp((double) convertInt(buffer[10]));
        status.setRoomTemp((double) (convertInt(buffer[11]) / 2 - 20));
        // Swing is bit 2 of byte 20, the same bit position write uses in its byte 11.
        status.setSwing((buffer[20] & 4) > 0 ? 1 : 0);
        // Any decoded indoor reply marks the unit connected.
        status.setConnected(true);
        int t2 = convertInt(buffer[12]) / 2 - 20;
        int t2b = convertInt(buffer[13]) / 2 - 20;
        addDetailValue(status, "T2", String.valueOf(t2), String.valueOf(t2));
        addDetailValue(status, "T2B", String.valueOf(t2b), String.valueOf(t2b));
        // The first set bit wins: byte 22 bits 0 to 7 give E0 to E7, then byte 23 gives E8 to EF,
        // and "00" means none.
        if ((buffer[22] & 1) != 0) status.setErrorCode("E0");
        else if ((buffer[22] & 2) != 0) status.setErrorCode("E1");
        else if ((buffer[22] & 4) != 0) status.setErrorCode("E2");
        else if ((buffer[22] & 8) != 0) status.setErrorCode("E3");
        else if ((buffer[22] & 16) != 0) status.setErrorCode("E4");
        else if ((buffer[22] & 32) != 0) status.setErrorCode("E5");
        else if ((buffer[22] & 64) != 0) status.setErrorCode("E6");
        else if ((buffer[22] & 128) != 0) status.setErrorCode("E7");
        else if ((buffer[23] & 1) != 0) status.setErrorCode("E8");
        else if ((buffer[23] & 2) != 0) status.setErrorCode("E9");
        else if ((buffer[23] & 4) != 0) status.setErrorCode("EA");
        else if ((buffer[23] & 8) != 0) status.setErrorCode("EB");
        else if ((buffer[23] & 16) != 0) status.setErrorCode("EC");
        else if ((buffer[23] & 32) != 0) status.setErrorCode("ED");
        else if ((buffer[23] & 64) != 0) status.setErrorCode("EE");
        else if ((buffer[23] & 128) != 0) status.setErrorCode("EF");
        else status.setErrorCode("00");
        // Protection follows the same scan over byte 24 (P0 to P7) and then byte 25 (P8 to PF).
        if ((buffer[24] & 1) != 0) addDetailValue(status, "Protection", "0", "P0");
        else if ((buffer[24] & 2) != 0) addDetailValue(status, "Protection", "1", "P1");
        else if ((buffer[24] & 4) != 0) addDetailValue(status, "Protection", "2", "P2");
        else if ((buffer[24] & 8) != 0) addDetailValue(status, "Protection", "3", "P3");
        else if ((buffer[24] & 16) != 0) addDetailValue(status, "Protection", "4", "P4");
        else if ((buffer[24] & 32) != 0) addDetailValue(status, "Protection", "5", "P5");
        else if ((buffer[24] & 64) != 0) addDetailValue(status, "Protection", "6", "P6");
        else if ((buffer[24] & 128) != 0) addDetailValue(status, "Protection", "7", "P7");
        else if ((buffer[25] & 1) != 0) addDetailValue(status, "Protection", "8", "P8");
        else if ((buffer[25] & 2) != 0) addDetailValue(status, "Protection", "9", "P9");
        else if ((buffer[25] & 4) != 0) addDetailValue(status, "Protection", "10", "PA");
        else if ((buffer[25] & 8) != 0) addDetailValue(status, "Protection", "11", "PB");
        else if ((buffer[25] & 16) != 0) addDetailValue(status, "Protection", "12", "PC");
        else if ((buffer[25] & 32) != 0) addDetailValue(status, "Protection", "13", "PD");
        else if ((buffer[25] & 64) != 0) addDetailValue(status, "Protection", "14", "PE");
        else if ((buffer[25] & 128) != 0) addDetailValue(status, "Protection", "15", "PF");
        else addDetailValue(status, "Protection", "00", "00");
        return status;
    }

    /**
     * Non-negative bytes pass through; negative ones are raised by 256, so -112 (0x90) gives 144.
     */
    static int convertInt(byte v) {
        if (v < 0) {
            return v + 256;
        }
        return v;
    }

    /**
     * Command codes placed in request byte 1; poll frames use C0 and write uses C3.
     */
    public enum MideaCommand {
        C0((byte) 0xC0), C1((byte) 0xC1), C3((byte) 0xC3), CA((byte) 0xCA), CB((byte) 0xCB),
        CC((byte) 0xCC), CD((byte) 0xCD), CE((byte) 0xCE), CF((byte) 0xCF), D0((byte) 0xD0),
        D3((byte) 0xD3);
        byte value;

        MideaCommand(byte v) {
            value = v;
        }

        /**
         * Returns the stored byte widened to int, so codes of 0x80 and above come out negative,
         * for example C0 as -64. Callers cast back to byte, which restores 0xC0.
         */
        public int getValue() {
            return value;
        }

        /**
         * Maps a command byte to its constant; 0xCF and every byte not listed give CF.
         */
        public static MideaCommand getFromIndex(byte ind) {
            switch (ind) {
                case (byte) 0xC0:
                    return C0;
                case (byte) 0xC1:
                    return C1;
                case (byte) 0xC3:
                    return C3;
                case (byte) 0xCA:
                    return CA;
                case (byte) 0xCB:
                    return CB;
                case (byte) 0xCC:
                    return CC;
                case (byte) 0xCD:
                    return CD;
                case (byte) 0xCE:
                    return CE;
                case (byte) 0xD0:
                    return D0;
                case (byte) 0xD3:
                    return D3;
            }
            return CF;
        }
    }
    ;
}
