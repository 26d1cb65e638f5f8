/*
 * Drives a serial or TCP link to indoor and outdoor air-conditioning units, framing each request
 * as 16 bytes between 0xAA and 0x55 and accepting 32-byte replies. IOSearch sweeps indoor
 * addresses 0..63 and then, when outdoor queries are enabled, outdoor addresses 0..15.
 * IOUpdateStatus polls one configured unit per call, keeping its place in the indoorUnitId and
 * outDoorUnitId cursors, and write sends a control frame for a unit's transaction-locked values
 * and then commits or rolls them back. Every request goes through read and parse, which reuse
 * tmpBuffer, and the two static parse methods turn reply bytes into IOUnitStatus objects. In
 * emulator mode the constructor points the stream at a local TCP port served by an
 * IOMideaEmulator, and IOOpen starts that emulator before opening the stream.
 */
package com.valnenor.midea;

import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOCommandType;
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
import java.util.List;

public class IOMideaControlPanelProvider extends IOProvider {
    /**
     * Age in DateUtils tick units after which IOUpdateStatus polls a unit again; write resets that
     * age by stamping the unit's last update time.
     */
    static final int WAIT_TIMEOUT = 20000;

    /**
     * Timestamp format used only by getString to prefix hex dumps.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    static FileOutputStream flOut;
    /**
     * Receive buffer reused by every request; read fills it from index 0 on each call, so a reply
     * is only sought among the bytes received during that call.
     */
    byte[] tmpBuffer = new byte[1024];

    /**
     * Round-robin cursors for IOUpdateStatus: indoorUnitId runs over 0..64 and outDoorUnitId over
     * 0..16, and IOOpen resets both to 0.
     */
    int indoorUnitId = 0, outDoorUnitId = 0;

    /**
     * Set from the constructor flag; in emulator mode outdoor addresses are shifted by 64 and
     * IOSearch pauses between probes.
     */
    boolean isEmulator = false;
    IOMideaEmulator emulator = null;

    /**
     * In emulator mode the passed stream is ignored and replaced with a TCP client on localhost at
     * port 35005 plus the channel ordinal, the same port the emulator's server listens on; e.g.
     * ordinal 2 gives port 35007.
     */
    public IOMideaControlPanelProvider(IOProviderChannel channel, IOStream stream, boolean emulator) throws IOException {
        super(IOVRFBrands.MideaControlPanel,
                channel,
                emulator ? new IOTCPClient("127.0.0.1", 35005 + channel.ordinal()) : stream);

        isEmulator = emulator;
        if (emulator)
            this.emulator = new IOMideaEmulator(new IOTCPServer(35005 + channel.ordinal()), 20, 4);
        // Static assignment of one minute (1*60*1000 = 60000), so it applies to IOConnectValue as
        // a whole rather than to this provider alone.
        IOConnectValue.TIME_OUT = 1 * 60 * 1000;
    }


    /**
     * Manual test entry: args[0] names the serial device and args[1] a host, both with defaults.
     * The provider is built in emulator mode, so the constructor replaces the serial stream with
     * the emulator's TCP client, and search then runs in an endless loop with no listener.
     */
    public static void main(String[] args) throws IOException
    {
        // The client to port 35000 is created and not kept.
        new IOTCPClient(args.length > 1 ? args[1] : "192.168.2.111", 35000);
        // 9600 baud, no parity, 8 data bits, one stop bit.
        IOStream stream = new IOSerialStream(args.length > 0 ? args[0] : "/dev/pts/2", 9600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
        IOMideaControlPanelProvider pro = new IOMideaControlPanelProvider(IOProviderChannel.CHANNEL_1, stream, true);
        pro.open();
        while (true) {
            pro.search(null);
        }
    }

    /////////////////////////////////////////////////
    // Framework
    /////////////////////////////////////////////////

    public enum MideaCommand {
        /**
         * C0 heads the status queries sent by requestIndoor and requestOutdoor, and C3 heads the
         * control frame built by write.
         */
        C0((byte)0xC0),
        C1((byte)0xC1),
        C3((byte)0xC3),

        CA((byte)0xCA),
        CB((byte)0xCB),
        CC((byte)0xCC),
        CD((byte)0xCD),
        CE((byte)0xCE),
        CF((byte)0xCF),
        D0((byte)0xD0),
        D3((byte)0xD3);

        byte value;
        MideaCommand(byte value) {
            this.value = value;
        }

        /**
         * Returns the byte widened with its sign, so C3 yields -61 rather than 195; callers cast
         * back to byte, which restores 0xC3.
         */
        public int getValue() {
            return value;
        }

        /**
         * Maps a received byte to its constant; any byte not listed, such as 0x00, falls back to
         * CF.
         */
        public static MideaCommand getFromIndex(byte value) {
            switch (value) {
                case (byte)0xC0:
                    return C0;
                case (byte)0xC1:
                    return C1;
                case (byte)0xC3:
                    return C3;
                case (byte)0xCA:
                    return CA;
                case (byte)0xCB:
                    return CB;
                case (byte)0xCC:
                    return CC;
                case (byte)0xCD:
                    return CD;
                case (byte)0xCE:
                    return CE;
                case (byte)0xCF:
                    return CF;
                case (byte)0xD0:
                    return D0;
                case (byte)0xD3:
                    return D3;
                default:
                    return CF;
            }
        }
    }


    /**
     * Builds a log line from the current time, three spaces, then each byte as two upper-case hex
     * digits and a space, ending in CR LF; e.g. the bytes 0xAA, 0x55 give the time followed by "
     * AA 55 " and the line break.
     */
    private String getString(byte[] buffer)
    {
        String value = sdf.format(new Date()) + "   " ;
        for (int i = 0; i < buffer.length; i++)
        {
            value += String.format("%02X ", buffer[i]);
        }
        value += "\r\n";
        return value;
    }

    /**
     * Returns the index of the first byte equal to value from offset up to and including
     * offset+count, or -1 when none matches or the buffer is shorter than offset+count.
     */
    private int indexOf(byte[] buffer, int offset, int count, byte value)
    {
        if (buffer.length < offset + count)
            return -1;

        for (int i = offset; i <= offset + count && i < buffer.length; i ++)
            if (buffer[i] == value)
                return i;

        return -1;
    }

    /**
     * Sends one C3 control frame that carries the unit's full on/off, mode, fan, set-point and
     * swing state, but only when at least one of those five values is transaction-locked. The
     * locked values are committed if a 32-byte reply arrives within 600 ticks and rolled back
     * otherwise, and the list of them is returned.
     */
    @Override
    public List<IOValue> write(IOUnit unit) {
        // Only locked values are collected; unlocked ones are still encoded below from their
        // current state.
        List<IOValue> values = new ArrayList<IOValue>();
        byte[] requestData = new byte[16];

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

        requestData[0] = (byte)0xaa;
        requestData[1] = (byte) MideaCommand.C3.getValue();

        // The uid string is parsed as decimal and split little-endian into bytes 2 and 3; e.g.
        // "300" (0x12C) gives 0x2C, then 0x01.
        requestData[2] = (byte) (Integer.parseInt(unit.getUid()) & 0xff);
        requestData[3] = (byte) (Integer.parseInt(unit.getUid()) >> 8 );
        requestData[4] = (byte) 0x80;
        requestData[5] = (byte) 0x80;

        // Byte 6 carries on/off in bit 7 and one mode bit below it, using the bits
        // indoorResponseParse reads from reply byte 8; e.g. on plus Cool gives 0x80 | 0x08 = 0x88.
        requestData[6] = (byte) (unit.getOnOff().getValue() ? 1 << 7 : 0);

        // Modes not listed leave only the on/off bit set.
        switch (unit.getModValue().getValue()) {
            case Fan:
                requestData[6] |= (byte)(1 << 0);
                break;
            case Dry:
                requestData[6] |= (byte)(1 << 1);
                break;
            case Heat:
                requestData[6] |= (byte)(1 << 2);
                break;
            case Cool:
                requestData[6] |= (byte)(1 << 3);
                break;
            case Auto:
                requestData[6] |= (byte)(1 << 4);
                break;
            default:
                break;
        }

        // Fan speed is a single bit of byte 7, mirroring the decoding of reply byte 9; an unlisted
        // value leaves byte 7 at zero.
        switch (unit.getFanValue().getValue()) {
            case Low:
                requestData[7] = (byte)(1 << 2);
                break;
            case Med:
                requestData[7] = (byte)(1 << 1);
                break;
            case High:
                requestData[7] = (byte)(1 << 0);
                break;
            case VLow:
                requestData[7] = (byte)(1 << 3);
                break;
            case Auto:
                requestData[7] = (byte)(1 << 7);
                break;
            default:
                break;
        }

        // The set point is converted with byteValue, so any fraction is dropped (24.5 becomes 24)
        // and no scaling is applied, matching the raw byte indoorResponseParse reads as the set
        // temperature.
        requestData[8] = unit.getSetTemp().getValue().byteValue();

        // Swing on sets bit 2 of byte 11, the same bit indoorResponseParse reads from reply byte
        // 20.
        requestData[11] |= unit.getSwing().getValue() == 1 ? 1 << 2 : 0;


        // Bits 0 and 1 of byte 11 are set in every control frame, while bytes 9, 10 and 12 stay
        // zero.
        requestData[11] |= 1;
        requestData[11] |= 1 << 1;

        // Byte 13 is 0x3F minus the command's low nibble; for C3 that is 0x3F - 3 = 0x3C.
        requestData[13] = (byte) (0x3f - ((byte)MideaCommand.C3.getValue()&0x0f));


        // Checksum: two's complement of the sum of bytes 1..13
        int sum = 0;

        // Bytes are added as signed values, which gives the same result modulo 256 as adding them
        // unsigned.
        for (int i = 1; i < requestData.length - 2; i ++)
        {
            sum += requestData[i];
        }

        // Makes bytes 1..14 sum to 0 modulo 256: the XOR and mask give the ones' complement of the
        // low byte, and +1 turns it into two's complement; when the low byte of sum is 0, 0xFF + 1
        // = 0x100 casts to 0.
        requestData[14] = (byte)(((sum ^ 0xff) & 0xff) + 1);

        requestData[15] = 0x55;

        IOUnitStatus status = null;
        // Nothing is sent when no value is locked, and the loop below then has nothing to commit
        // or roll back.
        if (values.size() > 0) {
            stream.write(requestData, 0, requestData.length);

            byte[] responseData = read(tmpBuffer, 600);

            // The parsed reply only decides commit versus rollback; its values are not copied into
            // the unit here.
            if (responseData != null && responseData.length == 32) {
                status = indoorResponseParse(responseData);
                status.setUniqueId(unit.getUniqueId());
            }
        }

        for (IOValue value : values) {
            if (status != null) {
                value.commit();
            }
            else {
                value.rollback();
            }
        }

        // Stamped whether or not anything was sent, so IOUpdateStatus leaves this unit alone for
        // the next WAIT_TIMEOUT ticks.
        unit.setLastUpdateTime(DateUtils.getTickCount());

        return values;
    }

    /**
     * Probes every indoor address 0..63 and then, if outdoor queries are enabled, outdoor
     * addresses 0..15, collecting each status that parses. After each probe a given listener
     * receives the total, the 1-based progress, the unit type and the status, which is null for a
     * silent address. Returning false from the listener aborts the search and yields null instead
     * of the partial list.
     */
    @Override
    protected List<IOUnitStatus> IOSearch(IOStatusListener listener) {
        List<IOUnitStatus> units = new ArrayList<>();

        for (int i = 0; i < 64; i ++) {
            IOUnitStatus status = requestIndoor(i);
            if (status != null) {
                IOLog.log("Search Indoor:" + status.toString());
                units.add(status);
            }

            if (listener != null) {
                try {
                    // The pause is applied only in emulator mode.
                    if (isEmulator) Thread.sleep(100);
                } catch (InterruptedException e) {
                    IOLog.logE(e);
                }

                if (!listener.onSearch(64, i + 1, IOUnitType.INDOOR, status)) {
                    return null;
                }
            }
        }

        if (isOutdoorQueryEnable()) {
            for (int i = 0; i < 16; i ++) {
                // Outdoor addresses are 64..79 in emulator mode and 0..15 otherwise.
                IOUnitStatus status = requestOutdoor(i + (isEmulator ? 64 : 0));
                if (status != null) {
                    IOLog.log("Search Outdoor:" + status.toString());
                    units.add(status);
                }

                if (listener != null) {
                    try {
                        if (isEmulator) Thread.sleep(100);
                    } catch (InterruptedException e) {
                        IOLog.logE(e);
                    }
                    if (!listener.onSearch(16, i + 1, IOUnitType.OUTDOOR, status)) {
                        return null;
                    }
                }
            }
        }

        return units;
    }

    /**
     * Sends a C0 query to the given address and waits up to 200 ticks. A reply counts only if it
     * is 32 bytes long with byte 6 equal to 0xF9; it is then parsed and tagged with this channel,
     * and anything else gives null.
     */
    private IOUnitStatus requestOutdoor(int id) {
        byte[] requestData = new byte[16];

        requestData[0] = (byte)0xaa;
        requestData[1] = (byte) MideaCommand.C0.getValue();

        requestData[2] = (byte) (id & 0xff);
        requestData[3] = (byte) (id >> 8 );
        requestData[4] = (byte) 0x80;
        requestData[5] = (byte) 0x80;

        // For C0 the low nibble is 0, so byte 13 is 0x3F.
        requestData[13] = (byte) (0x3f - ((byte)MideaCommand.C0.getValue()&0x0f));

        // Checksum: two's complement of the sum of bytes 1..13
        int sum = 0;
        for (int i = 1; i < requestData.length - 2; i ++)
        {
            sum += requestData[i];
        }

        // For address 0 the signed sum of bytes 1..13 is -64 - 128 - 128 + 63 = -257, and ((-257 ^
        // 0xFF) & 0xFF) + 1 = 1, so byte 14 is 0x01; as a check, 0xC0 + 0x80 + 0x80 + 0x3F + 0x01
        // = 0x200, which is 0 modulo 256.
        requestData[14] = (byte)(((sum ^ 0xff) & 0xff) + 1);

        requestData[15] = 0x55;

        stream.write(requestData, 0, requestData.length);

        byte[] responseData = read(tmpBuffer, 200);
        if (responseData != null && responseData.length == 32 && responseData[6] == (byte)0xf9) {
            IOUnitStatus status = outdoorResponseParse(responseData);
            if (status != null) {
                status.setChannel(channel);
                return status;
            }
        }

        return null;
    }

    /**
     * Sends the same C0 query as requestOutdoor but waits up to 600 ticks. A 32-byte reply is
     * rejected when its byte 11, which indoorResponseParse reads as room temperature, is 0xFF;
     * otherwise it is parsed and tagged with this channel.
     */
    private IOUnitStatus requestIndoor(int id) {
        byte[] requestData = new byte[16];

        requestData[0] = (byte)0xaa;
        requestData[1] = (byte) MideaCommand.C0.getValue();

        // The address goes little-endian into bytes 2 and 3, so ids below 256 leave byte 3 zero.
        requestData[2] = (byte) (id & 0xff);
        requestData[3] = (byte) (id >> 8 );
        requestData[4] = (byte) 0x80;
        requestData[5] = (byte) 0x80;

        requestData[13] = (byte) (0x3f - ((byte)MideaCommand.C0.getValue()&0x0f));

        // Checksum: two's complement of the sum of bytes 1..13
        int sum = 0;
        for (int i = 1; i < requestData.length - 2; i ++)
        {
            sum += requestData[i];
        }

        requestData[14] = (byte)(((sum ^ 0xff) & 0xff) + 1);

        requestData[15] = 0x55;

        stream.write(requestData, 0, requestData.length);

        byte[] responseData = read(tmpBuffer, 600);
        if (responseData != null && responseData.length == 32 && responseData[11] != (byte)0xff) {
            IOUnitStatus status = indoorResponseParse(responseData);
            if (status != null) {
                status.setChannel(channel);
                return status;
            }
        }

        return null;
    }

    /**
     * Polls the stream until parse finds a frame or timeout ticks have passed since the call
     * began, sleeping 20 ms whenever nothing is available. Bytes accumulate from buffer[0], and
     * the whole received span is re-scanned after each chunk. If the buffer fills without a frame,
     * writing restarts at 0 and what was held is discarded; null is returned on timeout.
     */
    private byte[] read(byte[] buffer, int timeout) {
        long tick = DateUtils.getTickCount();
        int index = 0;
        while (DateUtils.getTickCount() - tick < timeout) {
            if (stream.available() > 0) {

                // Reads only into the free tail of the buffer, so index never exceeds its length.
                int read = stream.read(buffer, index, buffer.length - index);

                if (read > 0) {

                    index += read;
                    byte[] data = parse(buffer, 0, index);

                    if (data != null) {
                        return data;
                    }

                    if (index >= buffer.length) {
                        index = 0;
                    }
                }

            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Looks in buffer[offset .. offset+count) for an 0xAA whose byte 31 positions later is 0x55,
     * and on success returns a copy from the 0xAA through the 0x55. A misplaced 0xAA is skipped by
     * recursing from the next byte; e.g. with 40 bytes received, a stray 0xAA at 2 and a frame at
     * 5..36, the first try fails unless byte 33 is 0x55, and the retry returns bytes 5..36.
     */
    private byte[] parse(byte[] buffer, int offset, int count) {
        int start = indexOf(buffer, offset, count, (byte) 0xaa);
        // indexOf may return offset+count, one past the received bytes, so that hit is rejected
        // here.
        if (start >= 0 && start < offset + count) {
            int end = indexOf(buffer, start + 31, 1, (byte) 0x55);
            // The end marker must lie inside the received bytes, so a frame whose tail has not
            // arrived yet is not returned.
            if (end > start && end < offset + count) {
                byte[] data = new byte[end - start + 1];
                System.arraycopy(buffer, start, data, 0, data.length);
                return data;
            } else {
                return parse(buffer, start + 1, offset + count - start - 1);
            }
        }

        return null;
    }

    /**
     * Polls at most one unit per call, walking indoor uids from 000 to 064 and then, when outdoor
     * queries are enabled, outdoor units registered under uids 064 to 080; the cursors persist
     * between calls. A unit is queried only if it is enabled, configured on this channel and not
     * updated for WAIT_TIMEOUT ticks. A successful reply is returned as a one-element list;
     * otherwise the result is null, and the cursor still advances.
     */
    @Override
    protected List<IOUnitStatus> IOUpdateStatus(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units) {

        // Wraps to the start once indoor ids pass 64 and, when outdoor queries are enabled, once
        // outdoor ids pass 16 as well.
        if (indoorUnitId > 64) {
            if (isOutdoorQueryEnable()) {
                if (outDoorUnitId > 16) {
                    indoorUnitId = 0;
                    outDoorUnitId = 0;
                }
            }
            else
                indoorUnitId = 0;
        }

        if (indoorUnitId <= 64) {
            IOUnit unit = getUnit(units, indoorUnitId, IOUnitType.INDOOR);

            // Skips ids without a matching enabled unit, so a single call reaches the next
            // configured indoor unit.
            while (unit == null) {
                if (indoorUnitId <= 64) {
                    indoorUnitId++;
                    unit = getUnit(units, indoorUnitId, IOUnitType.INDOOR);
                } else {
                    break;
                }
            }

            if (unit != null && unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount()) {
                int id = Integer.parseInt(unit.getUid());

                IOUnitStatus status = requestIndoor(id);
                if (status != null) {
                    status.setUniqueId(unit.getUniqueId());
                    status.setChannel(channel);
                    status.setConnected(true);

                    // A reply without a usable fan speed (None or VLow) keeps the unit's current
                    // fan value, or Low if that is None too.
                    if (status.getFanValue() == IOFanType.None || status.getFanValue() == IOFanType.VLow) {
                        if (unit.getFanValue().getValue() == IOFanType.None) {
                            status.setFanValue(IOFanType.Low);
                        }
                        else {
                            status.setFanValue(unit.getFanValue().getValue());
                        }
                    }

                    // When the unit reports off, the mode from the reply is replaced by the unit's
                    // current mode, or by Fan if that is None.
                    if (!status.getOnOff()) {
                        if (unit.getModValue().getValue() == IOModType.None)
                            status.setModValue(IOModType.Fan);
                        else
                            status.setModValue(unit.getModValue().getValue());
                    }

                    updateDetails(unit, status);
                    List<IOUnitStatus> statuses = new ArrayList<IOUnitStatus>();
                    statuses.add(status);
                    // Advances before returning so the next call moves on to the next id.
                    indoorUnitId++;
                    return statuses;
                }
            }
            // Reached when the unit is absent, too recently updated or silent.
            indoorUnitId++;
        }

        else if (outDoorUnitId <= 16 && isOutdoorQueryEnable()) {
            // Outdoor units are looked up by uid cursor+64 (e.g. cursor 2 finds uid "066"), while
            // the request address is the cursor itself on hardware and cursor+64 in emulator mode.
            IOUnit unit = getUnit(units, outDoorUnitId + 64, IOUnitType.OUTDOOR);

            if (unit != null && unit.getLastUpdateTime() + WAIT_TIMEOUT < DateUtils.getTickCount()) {
                IOUnitStatus status = requestOutdoor(outDoorUnitId + (isEmulator ? 64 : 0));
                if (status != null) {
                    status.setChannel(channel);
                    status.setUniqueId(unit.getUniqueId());
                    status.setConnected(true);
                    updateDetails(unit, status);
                    List<IOUnitStatus> statuses = new ArrayList<IOUnitStatus>();
                    statuses.add(status);
                    outDoorUnitId++;
                    return statuses;
                }
            }

            outDoorUnitId++;
        }


        return null;
    }

    /**
     * Merges the reply's detail entries into the unit by name: an existing entry gets the new
     * value forced in and its text replaced, and an unseen name stores the reply's IOAdvanced
     * object itself.
     */
    private void updateDetails(IOUnit unit, IOUnitStatus status) {
        for (IOAdvanced adv : status.getDetails()) {
            IOAdvanced value = unit.getDetailValues().get(adv.getName());
            if (value != null) {
                value.forceValue(adv.getValue());
                value.setText(adv.getText());
            }
            else {
                unit.getDetailValues().put(adv.getName(), adv);
            }
        }
    }

    /**
     * Scans this channel's units one by one for an enabled unit of the given type whose uid equals
     * id zero-padded to three digits; e.g. 7 matches "007" but not "7". Returns null if the
     * channel has no map or no unit matches.
     */
    private IOUnit getUnit(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units, int id, IOUnitType unitType) {
        HashMap<String, IOUnit> channelUnits = units.get(channel);
        String uid = String.format("%03d", id);
        if (channelUnits != null) {
            for (IOUnit unit : channelUnits.values()) {
                if (unit.isEnable() && unit.getUnitType() == unitType && unit.getUid().equals(uid))
                    return unit;
            }
        }

        return null;
    }

    //region  Version 协议资源

    @Override
    protected boolean IOOpen() throws IOException {
        // Resets both polling cursors so polling restarts at id 0.
        indoorUnitId = 0;
        outDoorUnitId = 0;

        // In emulator mode the emulator's TCP server is opened first and given 1000 ms, since the
        // stream is a client that connects to that server.
        if(emulator != null){
            emulator.open();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
        }

        boolean open = stream.open();

        if (open) {
            IOLog.log(getBrand().toString() + "  Provider opened");
        }
        else {
            IOLog.log(getBrand().toString() + " Provider not opened");
        }

        return open;
    }

    @Override
    protected boolean IOClose() throws IOException {


        // Errors from closing the emulator are swallowed so the stream is still closed.
        if (emulator != null) {
            try {
                emulator.close();
            } catch (Exception e) {
            }
        }

        boolean close = stream.close();

        if (close) {
            IOLog.log(getBrand().toString() + " Provider closed");
        }
        else {
            IOLog.log(getBrand().toString()+" Provider not closed");
        }

        return close;
    }
    //endregion

    /**
     * Parses a 32-byte outdoor unit response frame.
     */
    public static IOUnitStatus outdoorResponseParse(byte[] data) {
        // The outdoor status is read-only; the method reads up to byte 29 without checking the
        // frame length, which requestOutdoor checks before calling it.
        IOUnitStatus unitStatus = new IOUnitStatus(IOCommandType.READONLY, IOUnitType.OUTDOOR);

        // The uid is byte 4 (low) and byte 5 (high) zero-padded to three digits; e.g. 0x05, 0x00
        // gives "005".
        unitStatus.setUid(String.format("%03d", (data[5]<<8) | data[4]));

        unitStatus.setOnOff((data[8] & 0x80) != 0);

        // Mode is the first set bit among 0x01, 0x02, 0x40 and 0x80 of byte 8; because 0x80 is
        // also the on/off bit, a unit that is on with none of the other three bits reports
        // Forcing_Sign.
        if (((data[8] & 0x01)<<0)!= 0) {
            unitStatus.setModValue(IOModType.Heat);
        }
        else if ((data[8] & 0x02) != 0) {
            unitStatus.setModValue(IOModType.Dry);
        }
        else if ((data[8] & 0x40) != 0) {
            unitStatus.setModValue(IOModType.Lock_Sign);
        }
        else if ((data[8] & 0x80) != 0) {
            unitStatus.setModValue(IOModType.Forcing_Sign);
        }
        else {
            unitStatus.setModValue(IOModType.None);
        }

        // Outdoor fan bits run Low, Med, High from bit 0 upward, the reverse of the indoor layout
        // in indoorResponseParse.
        if ((data[9] & 0x01) != 0) {
            unitStatus.setFanValue(IOFanType.Low);
        }
        else if ((data[9] & 0x02) != 0) {
            unitStatus.setFanValue(IOFanType.Med);
        }
        else if ((data[9] & 0x04) != 0) {
            unitStatus.setFanValue(IOFanType.High);
        }
        else {
            unitStatus.setFanValue(IOFanType.None);
        }

        // Bytes 10..22 are stored raw as signed decimals, so a byte of 0xC8 appears as "-56";
        // convertInt is not applied here.
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Outdoor T4", String.valueOf(data[10]), String.valueOf(data[10])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Outlet T3", String.valueOf(data[11]), String.valueOf(data[11])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Inlet T3", String.valueOf(data[12]), String.valueOf(data[12])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-D1", String.valueOf(data[13]), String.valueOf(data[13])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-D2", String.valueOf(data[14]), String.valueOf(data[14])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-D3", String.valueOf(data[15]), String.valueOf(data[15])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Unit Count", String.valueOf(data[16]), String.valueOf(data[16])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-T1", String.valueOf(data[17]), String.valueOf(data[17])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-T2", String.valueOf(data[18]), String.valueOf(data[18])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor-T3", String.valueOf(data[19]), String.valueOf(data[19])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor Rate", String.valueOf(data[20]), String.valueOf(data[20])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "EXV-1", String.valueOf(data[21]), String.valueOf(data[21])));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "EXV-2", String.valueOf(data[22]), String.valueOf(data[22])));

        // Only the lowest set bit of byte 23 is reported, so when several bits are set, only the
        // lowest is reported.
        if ((data[23] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "1", "ST1-4-way"));
        }
        else if ((data[23] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "2", "ST2-Assist_4-way"));
        }
        else if ((data[23] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "3","SV3-Cooling"));
        }
        else if ((data[23] & 0x08) != 0)  {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "4", "SV4"));
        }
        else  if ((data[23] & 0x010) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "5", "SV5"));
        }
        else  if ((data[23] & 0x20) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "6", "SV6"));
        }
        else if ((data[23] & 0x40) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "7", "SV7"));
        }
        else if ((data[23] & 0x80) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "8", "SV8"));
        }
        else {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Solenoid Valve", "0", "None"));
        }

        // Likewise, only the lowest of bits 0..2 in byte 24 is reported.
        if ((data[24] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor Assist", "1", "Compressor-1"));
        }
        else if ((data[24] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor Assist", "2", "Compressor-1"));
        }
        else if ((data[24] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor Assist", "3", "Compressor-2"));
        }
        else {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Compressor Assist", "0", "None"));
        }

        // Bytes 25 and 26 form 16 error flags, from bit 0 of byte 25 as E0 up to bit 7 of byte 26
        // as EF; the lowest set flag wins, and "00" means none is set.
        if ((data[25] & 0x01) != 0) {
            unitStatus.setErrorCode("E0");
        }
        else if ((data[25] & 0x02) != 0) {
            unitStatus.setErrorCode("E1");
        }
        else if ((data[25] & 0x04) != 0) {
            unitStatus.setErrorCode("E2");
        }
        else if ((data[25] & 0x08) != 0) {
            unitStatus.setErrorCode("E3");
        }
        else if ((data[25] & 0x10) != 0) {
            unitStatus.setErrorCode("E4");
        }
        else if ((data[25] & 0x20) != 0) {
            unitStatus.setErrorCode("E5");
        }
        else if ((data[25] & 0x40) != 0) {
            unitStatus.setErrorCode("E6");
        }
        else if ((data[25] & 0x80) != 0) {
            unitStatus.setErrorCode("E7");
        }
        else if ((data[26] & 0x01) != 0) {
            unitStatus.setErrorCode("E8");
        }
        else if ((data[26] & 0x02) != 0) {
            unitStatus.setErrorCode("E9");
        }
        else if ((data[26] & 0x04) != 0) {
            unitStatus.setErrorCode("EA");
        }
        else if ((data[26] & 0x08) != 0) {
            unitStatus.setErrorCode("EB");
        }
        else if ((data[26] & 0x10) != 0) {
            unitStatus.setErrorCode("EC");
        }
        else if ((data[26] & 0x20) != 0) {
            unitStatus.setErrorCode("ED");
        }
        else if ((data[26] & 0x40) != 0) {
            unitStatus.setErrorCode("EE");
        }
        else if ((data[26] & 0x80) != 0) {
            unitStatus.setErrorCode("EF");
        }
        else {
            unitStatus.setErrorCode("00");
        }

        // Protection flags in bytes 27 and 28 map the same way to P0..PF, with "00" when none is
        // set.
        if ((data[27] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "0", "P0"));
        }
        else if ((data[27] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "1", "P1"));
        }
        else if ((data[27] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "2", "P2"));
        }
        else if ((data[27] & 0x08) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "3", "P3"));
        }
        else if ((data[27] & 0x10) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "4", "P4"));
        }
        else if ((data[27] & 0x20) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "5","P5"));
        }
        else if ((data[27] & 0x40) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "6", "P6"));
        }
        else if ((data[27] & 0x80) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "7", "P7"));
        }
        else if ((data[28] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "8", "P8"));
        }
        else if ((data[28] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "9", "P9"));
        }
        else if ((data[28] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "10", "PA"));
        }
        else if ((data[28] & 0x08) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "11", "PB"));
        }
        else if ((data[28] & 0x10) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "12", "PC"));
        }
        else if ((data[28] & 0x20) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "13", "PD"));
        }
        else if ((data[28] & 0x40) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "14", "PE"));
        }
        else if ((data[28] & 0x80) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "15", "PF"));
        }
        else {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "00", "00"));
        }

        // Byte 29 is the last byte read.
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Unit Capacity", String.valueOf(data[29]), String.valueOf(data[29])));
        return unitStatus;
    }

    /**
     * Decodes an indoor reply into a read-write status and marks it connected; it reads up to byte
     * 25 and leaves length checks to its callers.
     */
    public static IOUnitStatus indoorResponseParse(byte[] data)
    {
        IOUnitStatus unitStatus = new IOUnitStatus(IOCommandType.READWRITE, IOUnitType.INDOOR);
        unitStatus.setUid(String.format("%03d", (data[5]<<8) | data[4]));
        unitStatus.setOnOff((data[8] & 0x80) != 0);

        // Mode bits 0..4 of byte 8 are Fan, Dry, Heat, Cool and Auto, the same bits write puts in
        // request byte 6; the lowest set bit wins.
        if (((data[8] & 0x01)<<0)!= 0) {
            unitStatus.setModValue(IOModType.Fan);
        }
        else if ((data[8] & 0x02) != 0) {
            unitStatus.setModValue(IOModType.Dry);
        }
        else if ((data[8] & 0x04) != 0) {
            unitStatus.setModValue(IOModType.Heat);
        }
        else if ((data[8] & 0x08) != 0) {
            unitStatus.setModValue(IOModType.Cool);
        }
        else if ((data[8] & 0x10) != 0) {
            unitStatus.setModValue(IOModType.Auto);
        }
        else {
            unitStatus.setModValue(IOModType.None);
        }

        // Fan bits of byte 9 are High, Med, Low and VLow from bit 0 upward, with Auto at bit 7,
        // matching write's byte 7.
        if ((data[9] & 0x01) != 0) {
            unitStatus.setFanValue(IOFanType.High);
        }
        else if ((data[9] & 0x02) != 0) {
            unitStatus.setFanValue(IOFanType.Med);
        }
        else if ((data[9] & 0x04) != 0) {
            unitStatus.setFanValue(IOFanType.Low);
        }
        else if ((data[9] & 0x08) != 0) {
            unitStatus.setFanValue(IOFanType.VLow);
        }
        else if ((data[9] & 0x80) != 0) {
            unitStatus.setFanValue(IOFanType.Auto);
        }
        else {
            unitStatus.setFanValue(IOFanType.None);
        }

        // The set point is the unsigned raw byte with no offset.
        unitStatus.setSetTemp((double) convertInt(data[10]));
        // Room temperature is the unsigned byte / 2 - 20 with integer division; e.g. 0x5A (90)
        // gives 25, and 91 gives 25 too.
        unitStatus.setRoomTemp((double) (convertInt(data[11])/2 - 20));
        unitStatus.setSwing((data[20] & 0x04)  > 0 ? 1 : 0);
        unitStatus.setConnected(true);

        // T2 and T2B use the same scaling as room temperature.
        int t2 = convertInt(data[12])/2 - 20;
        int t2b = convertInt(data[13])/2 - 20;


        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "T2", String.valueOf(t2), String.valueOf(t2)));
        unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "T2B", String.valueOf(t2b), String.valueOf(t2b)));

        // Errors come from bytes 22 and 23 as E0..EF, lowest set bit first, and "00" when no bit
        // is set.
        if ((data[22] & 0x01) != 0) {
            unitStatus.setErrorCode("E0");
        }
        else if ((data[22] & 0x02) != 0) {
            unitStatus.setErrorCode("E1");
        }
        else if ((data[22] & 0x04) != 0) {
            unitStatus.setErrorCode("E2");
        }
        else if ((data[22] & 0x08) != 0) {
            unitStatus.setErrorCode("E3");
        }
        else if ((data[22] & 0x10) != 0) {
            unitStatus.setErrorCode("E4");
        }
        else if ((data[22] & 0x20) != 0) {
            unitStatus.setErrorCode("E5");
        }
        else if ((data[22] & 0x40) != 0) {
            unitStatus.setErrorCode("E6");
        }
        else if ((data[22] & 0x80) != 0) {
            unitStatus.setErrorCode("E7");
        }
        else if ((data[23] & 0x01) != 0) {
            unitStatus.setErrorCode("E8");
        }
        else if ((data[23] & 0x02) != 0) {
            unitStatus.setErrorCode("E9");
        }
        else if ((data[23] & 0x04) != 0) {
            unitStatus.setErrorCode("EA");
        }
        else if ((data[23] & 0x08) != 0) {
            unitStatus.setErrorCode("EB");
        }
        else if ((data[23] & 0x10) != 0) {
            unitStatus.setErrorCode("EC");
        }
        else if ((data[23] & 0x20) != 0) {
            unitStatus.setErrorCode("ED");
        }
        else if ((data[23] & 0x40) != 0) {
            unitStatus.setErrorCode("EE");
        }
        else if ((data[23] & 0x80) != 0) {
            unitStatus.setErrorCode("EF");
        }
        else {
            unitStatus.setErrorCode("00");
        }

        // Protection flags in bytes 24 and 25 give P0..PF the same way.
        if ((data[24] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "0", "P0"));
        }
        else if ((data[24] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "1", "P1"));
        }
        else if ((data[24] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "2", "P2"));
        }
        else if ((data[24] & 0x08) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "3", "P3"));
        }
        else if ((data[24] & 0x10) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "4", "P4"));
        }
        else if ((data[24] & 0x20) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "5","P5"));
        }
        else if ((data[24] & 0x40) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "6", "P6"));
        }
        else if ((data[24] & 0x80) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "7", "P7"));
        }
        else if ((data[25] & 0x01) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "8", "P8"));
        }
        else if ((data[25] & 0x02) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "9", "P9"));
        }
        else if ((data[25] & 0x04) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "10", "PA"));
        }
        else if ((data[25] & 0x08) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "11", "PB"));
        }
        else if ((data[25] & 0x10) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "12", "PC"));
        }
        else if ((data[25] & 0x20) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "13", "PD"));
        }
        else if ((data[25] & 0x40) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "14", "PE"));
        }
        else if ((data[25] & 0x80) != 0) {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "15", "PF"));
        }
        else {
            unitStatus.getDetails().add(new IOAdvanced(unitStatus.getUid(), "Protection", "00", "00"));
        }

        return unitStatus;
    }

    /**
     * Bytes 0..0x7F pass through unchanged. Negative bytes are raised by 0x100 so they come out
     * as their unsigned value.
     */
    static int convertInt(byte value)
    {
        // For example, 0xC8 is -56 as a Java byte and returns 200, while 0x7F returns 127.
        if (value < 0)
        {
            return value + 0x100;
        }
        else {
            return value;
        }
    }
}
