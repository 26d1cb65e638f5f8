/*
 * Emulates a bus of climate units with power, mode, fan, set temperature and swing that answers
 * framed binary requests. Sixteen-byte request frames arrive either through a background IOReader
 * thread or, when the stream is an IOTCPServer, through the onAvailableReceive callback. Both
 * paths use read and parse to extract one frame, then dispatch on the command byte to a write or
 * query handler. The handler looks up the addressed unit in the units map, applies any requested
 * state and encodes a 32-byte reply. Replies are built in one shared array and partly filled with
 * random readings, and indoor writes also update the outdoor unit of their group.
 */
package com.valnenor.chigo;

import com.rentalio.utils.DateUtils;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.net.IOTCPServer;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOAdvanced;
import com.valnenor.gateway.IOFanType;
import com.valnenor.gateway.IOModType;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements the TCP client callback so a server stream can push received data to this object
 * instead of a reader thread.
 */
public class IOChigoEmulator implements IOTCPServer.IOClientCallback {

    /**
     * Channel that requests arrive on and replies go out on; when it is an IOTCPServer, replies
     * are written to the individual client instead.
     */
    IOStream stream;
    /**
     * Units keyed by their uid string; the handlers look them up with three-digit zero-padded keys
     * such as "005" or "065".
     */
    HashMap<String, IOUnit> units = new HashMap<>();
    /**
     * Reply frame reused by both query builders and returned as is, so each reply overwrites the
     * previous one, and bytes a builder does not set keep their last value.
     */
    byte[] data = new byte[32];
    /**
     * Receive accumulator shared by the reader thread and the TCP callback; read starts filling it
     * from index 0 on every call.
     */
    byte[] buffer = new byte[1024];
    IOReader reader = null;
    Random random = new Random();

    public static void main(String[] args) throws IOException {
        // Defaults to a pseudo-terminal device at 9600 baud, 8 data bits, no parity and one stop
        // bit when no port argument is given.
        IOStream serial = new IOSerialStream(args.length > 0 ? args[0] : "/dev/pts/5", 9600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
        new IOTCPServer(35000);
        // Creates 20 indoor units (addresses 0..19) and 4 outdoor units (64..67) on the serial
        // stream.
        IOChigoEmulator chigo = new IOChigoEmulator(serial, 20, 4);

        // Prints each outdoor unit's query reply as space-separated hex, one 32-byte frame per
        // line, then blocks until a byte arrives on standard input.
        for (IOUnit unit : chigo.units.values()) {
            if (unit.getUnitType() == IOUnitType.OUTDOOR) {
                byte[] data = chigo.outdoorQueryRequest(unit);
                String value = "";
                for (byte b : data) {
                    value += String.format("%02X ", b);
                }
                System.out.println(value);
            }
        }
        System.in.read();
    }

    /**
     * Counts are capped at 64 indoor and 16 outdoor, so indoor addresses stay within 0..63 and
     * never collide with the outdoor range 64..79.
     */
    public IOChigoEmulator(IOStream stream, int inCount, int outCount) throws IOException {
        this.stream = stream;

        for (Integer i = 0; i < Math.min(inCount, 64); i++) {
            IOUnit unit = new IOUnit(i.toString(), IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
            unit.getOnOff().forceValue(false);
            unit.getSetTemp().setValue(16.0);
            unit.getSwing().setValue(0);
            unit.getErrorCode().forceValue("0");
            Random rand = new Random();
            // Protection, T2 and T2B start at random values from 16 to 31.
            unit.getDetailValues().put("Protection", new IOAdvanced(i.toString(), "Protection", String.valueOf(rand.nextInt(16) + 16)));
            unit.getDetailValues().put("T2", new IOAdvanced(i.toString(), "T2", String.valueOf(rand.nextInt(16) + 16)));
            unit.getDetailValues().put("T2B", new IOAdvanced(i.toString(), "T2B", String.valueOf(rand.nextInt(16) + 16)));
            units.put(unit.getUid(), unit);
        }

        // outdoor units are addressed from 64 upwards
        for (Integer i = 0; i < Math.min(outCount, 16); i++) {
            IOUnit unit = new IOUnit(String.valueOf(i + 64), IOProviderChannel.CHANNEL_1, IOUnitType.OUTDOOR);
            unit.getOnOff().forceValue(false);
            // Each outdoor unit gets detail entries named "0" to "17", all starting at "0".
            for(int idx = 0; idx < 18; ++idx) {
                unit.getDetailValues().put(String.valueOf(idx), new IOAdvanced(i.toString(), String.valueOf(idx), "0"));
            }
            units.put(unit.getUid(), unit);
        }

        // A TCP server delivers data through onAvailableReceive, so open starts no reader thread
        // for it.
        if (stream instanceof IOTCPServer) {
            IOTCPServer server = (IOTCPServer) stream;
            server.addCallbackHandler(this);
            server.setBufferedReceive(false);
        }
    }

    /**
     * Starts the reader thread only for non-TCP streams and only if the stream opened, then sleeps
     * one second before returning; an interruption is logged and not rethrown.
     */
    public void open() throws IOException {
        if (stream.open()) {
            if (!(stream instanceof IOTCPServer)) {
                reader = new IOReader();
                reader.start();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                IOLog.logE(ex);
            }
        }
    }

    /**
     * Does nothing if the stream is already closed; otherwise it closes the stream and waits for
     * the reader thread, whose loop ends once it sees the stream closed.
     */
    public void close() throws IOException, InterruptedException {
        if (stream.isOpened()) {
            stream.close();
            if (reader != null){
                reader.join();
            }
        }
    }
    @Override
    public void onAvailableReceive(IOTCPServer.IOClient ioClient) {
        // Only frames of exactly 16 bytes are handled; byte 1 selects a write (D3) or a query
        // (D0), and any other command or an unknown unit yields no reply.
        byte[] data = read(ioClient, buffer, 100);
        byte[] rt = null;
        if ((data != null) && (data.length == 16)) {
            if (data[1] == (byte) IOChigoProvider.ChigoCommand.D3.getValue()) {
                rt = writeRequest(data);
            } else if (data[1] == (byte) IOChigoProvider.ChigoCommand.D0.getValue()) {
                rt = queryRequest(data);
            }
            if (rt != null) {
                ioClient.write(rt, 0, rt.length);
            }
        }
    }


    @Override
    public void onReceive(IOTCPServer.IOClient ioClient, byte[] bytes) {
    }
    /**
     * Polls stream for up to readTimeout milliseconds, appending to buf and trying parse after
     * every chunk, and returns the first complete frame or null on timeout. With no data available
     * it sleeps 20 ms between polls, and a full buffer holding no frame is discarded by restarting
     * at index 0.
     */
    private byte[] read(IOStream stream, byte[] buf, int readTimeout) {
        long time = DateUtils.getTickCount();
        int size_buffer = 0;

        while (true) {
            if (DateUtils.getTickCount() - time < readTimeout) {
                if (stream.available() > 0) {
                    int size_read = stream.read(buf, size_buffer, buf.length - size_buffer);
                    if (size_read > 0) {
                        size_buffer += size_read;
                        byte[] msg = parse(buf, 0, size_buffer);
                        if (msg != null) {
                            return msg;
                        } else if (size_buffer >= buf.length) {
                            size_buffer = 0;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                return null;
            }
        }
    }


    /**
     * Returns the index of the first occurrence of value in buf[offset..offset+count), or -1 when
     * it is absent or the range runs past the end of the array.
     */
    private int indexOf(byte[] buf, int offset, int count, byte value) {
        if (buf.length < offset + count) {
            return -1;
        }
        for (int i = offset; i < offset + count; i++) {
            if (buf[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // a frame starts with 0xAA and ends with 0x55 fifteen bytes later
    private byte[] parse(byte[] buf, int offset, int count) {
        // Finds the first 0xAA, then checks only the single byte 15 positions later for 0x55, so
        // every returned frame is exactly 16 bytes. Example: with junk at index 0, 0xAA at 1 and
        // 0x55 at 16, a count of 17 gives bytes 1..16. With a count of 16 that end byte is not yet
        // received, so the search resumes after the 0xAA and null results unless a later 0xAA
        // forms a frame.
        int offsetStart = indexOf(buf, offset, count, (byte) 0xAA);
        if ((offsetStart >= 0) && (offsetStart < offset + count)) {
            int offsetEnd = indexOf(buf, offsetStart + 15, 1, (byte) 0x55);

            if ((offsetEnd > offsetStart) && (offsetEnd < offset + count)) {
                byte[] msg = new byte[offsetEnd - offsetStart + 1];
                System.arraycopy(buf, offsetStart, msg, 0, msg.length);
                return msg;
            } else {
                // The count shrinks by the bytes skipped, so the searched window still ends at
                // offset+count.
                return parse(buf, offsetStart + 1, count - (offsetStart + 1 - offset));
            }
        } else {
            return null;
        }
    }

    private byte[] writeRequest(byte[] data) {
        // The address is little-endian in bytes 2 (low) and 3 (high); for example 0x05, 0x00 gives
        // key "005", an indoor unit, and 0x41, 0x00 gives "065", an outdoor unit.
        int uid = data[3] << 8 | data[2];
        IOUnit unit = units.get(String.format("%03d", uid).replace(' ','0'));

        if (unit != null) {
            if (unit.getUnitType() == IOUnitType.INDOOR) {
                return indoorWriteRequest(unit, data);
            } else if (unit.getUnitType() == IOUnitType.OUTDOOR) {
                return outdoorWriteRequest(unit, data);
            }
        }
        return null;
    }
    /**
     * Decodes the address the same way as writeRequest, but the reply only reports the unit's
     * current state.
     */
    private byte[] queryRequest(byte[] data) {
        int uid = data[3] << 8 | data[2];
        IOUnit unit = units.get(String.format("%03d", uid).replace(' ','0'));

        if (unit != null) {
            if (unit.getUnitType() == IOUnitType.INDOOR) {
                return indoorQueryRequest(unit);
            } else if (unit.getUnitType() == IOUnitType.OUTDOOR) {
                return outdoorQueryRequest(unit);
            }
        }
        return null;
    }
    private byte[] indoorWriteRequest(IOUnit unit, byte[] data) {
        data[0] = (byte)0xAA;

        // Byte 6 holds power in bit 7 and the mode in its low five bits; the lowest set mode bit
        // wins, so 0x88 means on and Cool while 0x89 means on and Fan.
        unit.getOnOff().forceValue((data[6] & 0x80) != 0);

        if (((data[6] & 0x01) << 0) != 0) {
            unit.getModValue().forceValue(IOModType.Fan);
        } else if ((data[6] & 0x02) != 0) {
            unit.getModValue().forceValue(IOModType.Dry);
        } else if ((data[6] & 0x04) != 0) {
            unit.getModValue().forceValue(IOModType.Heat);
        } else if ((data[6] & 0x08) != 0) {
            unit.getModValue().forceValue(IOModType.Cool);
        } else if ((data[6] & 0x10) != 0) {
            unit.getModValue().forceValue(IOModType.Auto);
        } else {
            unit.getModValue().forceValue(IOModType.None);
        }

        // Fan speed is read from byte 7, again lowest set bit first, so 0x80 means automatic only
        // when bits 0..3 are clear.
        if ((data[7] & 0x01) != 0) {
            unit.getFanValue().forceValue(IOFanType.High);
        } else if ((data[7] & 0x02) != 0) {
            unit.getFanValue().forceValue(IOFanType.Med);
        } else if ((data[7] & 0x04) != 0) {
            unit.getFanValue().forceValue(IOFanType.Low);
        } else if ((data[7] & 0x08) != 0) {
            unit.getFanValue().forceValue(IOFanType.VLow);
        } else if ((data[7] & 0x80) != 0) {
            unit.getFanValue().forceValue(IOFanType.Auto);
        } else {
            unit.getFanValue().forceValue(IOFanType.None);
        }

        // Set temperature is byte 8 taken as a signed byte, so values above 127 become negative.
        unit.getSetTemp().forceValue((double) data[8]);

        // Swing is on when bit 2 of byte 11 is set.
        unit.getSwing().forceValue(((data[11] & 0x04) != 0) ? 1 : 0);

        // The reply is the unit's query frame in the shared array, so it reflects the values just
        // applied.
        byte[] rt = indoorQueryRequest(unit);
        // The command byte is set only after indoorQueryRequest has computed the checksum over the
        // D0 value, so the checksum is adjusted by the difference.
        rt[1] = (byte) IOChigoProvider.ChigoCommand.D3.getValue();
        // Raising byte 1 by k lowers the negated sum by k, so bytes 1..30 still sum to zero modulo
        // 256.
        rt[30] = (byte) (rt[30] - (IOChigoProvider.ChigoCommand.D3.getValue() - IOChigoProvider.ChigoCommand.D0.getValue()));

        // every four indoor units share one outdoor unit, which is on when any of them is
        int uidParent = 64 + (Integer.parseInt(unit.getUid()) / 4);
        // Example: unit 6 belongs to group 4..7 with parent 65; the parent is on if any of units 4
        // to 7 is on, and it takes unit 6's mode regardless of the others.
        IOModType modValueMode = unit.getModValue().getValue();
        int startIdx = (Integer.parseInt(unit.getUid()) / 4) * 4;
        boolean value = false;
        for (int idx = startIdx; idx < (Integer.parseInt(unit.getUid()) / 4) * 4 + 4; ++idx) {
            IOUnit childUnit = units.get(String.format("%03d", idx));
            if (childUnit != null) {
                value |= (childUnit.getOnOff().getValue());
            }
        }
        // A parent outside the configured counts is skipped; with 20 indoor and 4 outdoor units,
        // unit 19 maps to parent 68, which does not exist.
        IOUnit parentUnit = units.get(String.format("%03d", uidParent));
        if (parentUnit != null) {
            parentUnit.getOnOff().forceValue(value);
            parentUnit.getModValue().forceValue(modValueMode);
        }
        return rt;
    }

    private byte[] indoorQueryRequest(IOUnit unit) {
        int addr = Integer.parseInt(unit.getUid());
        // Addresses divisible by four get a new random error code from 0 to 15 once the unit's
        // last update is more than 10 seconds old.
        if (((addr % 4) == 0)) {
            if (unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount()) {
                unit.getErrorCode().forceValue(String.valueOf(random.nextInt(0x10)));
            }
        }
        // Reply header: start byte, query command, fixed 0x80 and 0x00, then the low and high
        // bytes of the unit address.
        data[0] = (byte)0xAA;
        data[1] = (byte) IOChigoProvider.ChigoCommand.D0.getValue();
        data[2] = (byte)0x80;
        data[3] = (byte)0x00;
        data[4] = (byte)(0xFFFF & addr);
        data[5] = (byte)(addr >> 8);

        // Byte 8 carries power in bit 7 plus one mode bit and byte 9 one fan bit, using the layout
        // indoorWriteRequest decodes; a mode or speed with no case leaves only the power bit or
        // zero.
        data[8] = (byte)((unit.getOnOff().getValue()) ? 0x80 : 0x00);
        data[9] = (byte)0x00;

        switch (unit.getModValue().getValue()) {
            case Fan:
                data[8] |= 0x01;
                break;
            case Dry:
                data[8] |= 0x02;
                break;
            case Heat:
                data[8] |= 0x04;
                break;
            case Cool:
                data[8] |= 0x08;
                break;
            case Auto:
                data[8] |= 0x10;
                break;
        }

        switch (unit.getFanValue().getValue()) {
            case Auto:
                data[9] |= 0x80;
                break;
            case VLow:
                data[9] |= 0x08;
                break;
            case Low:
                data[9] |= 0x04;
                break;
            case Med:
                data[9] |= 0x02;
                break;
            case High:
                data[9] |= 0x01;
                break;
        }



        data[10] = unit.getSetTemp().getValue().byteValue();
        // Three readings, each from 80 to 84; for example a random 1 gives (21 + 20) * 2 = 82.
        data[11] = (byte) (((byte)(20+random.nextInt(3)) + 20) * 2);
        data[12] = (byte) (((byte)(20+random.nextInt(3)) + 20) * 2);
        data[13] = (byte) (((byte)(20+random.nextInt(3)) + 20) * 2);

        data[17] = (byte) 0x00;
        data[18] = (byte) 0x00;
        // Swing goes back out as bit 2 of byte 20.
        data[20] = (byte) (unit.getSwing().getValue() << 2);
        // The error code is split into its high byte and only its low nibble, so "5" gives 0x00,
        // 0x05; generated codes 0..15 fit in the nibble.
        data[22] = (byte) (Integer.parseInt(unit.getErrorCode().getValue()) >> 8);
        data[23] = (byte) (Integer.parseInt(unit.getErrorCode().getValue()) & 0x0F);

        // Protection is encoded the same way, so its initial range 16..31 leaves byte 24 at 0 and
        // byte 25 at the value minus 16, for example 20 gives 4.
        data[24] = (byte) (Integer.parseInt(unit.getDetailValues().get("Protection").getValue()) >> 8);
        data[25] = (byte) (Integer.parseInt(unit.getDetailValues().get("Protection").getValue()) & 0x0F);

        // two's complement checksum over bytes 1..29
        int ret = 0;
        // Bytes are summed as signed values and only the low 8 bits of the negation are kept; for
        // example a sum of 0x1234 gives the checksum 0xCC.
        for (int i = 1; i < data.length-2; i++) {
            ret += data[i];
        }
        data[30] = (byte) ((~ret) + 1);
        data[31] = (byte) 0x55;
        // The timestamp is refreshed only once the 10-second window has elapsed, in the same call
        // that may have drawn a new random value above.
        if(unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount()) {
            unit.setLastUpdateTime(DateUtils.getTickCount());
        }
        return data;
    }
    /**
     * Public so main can dump frames; the power state is randomized once the unit's last update is
     * more than 10 seconds old.
     */
    public byte[] outdoorQueryRequest(IOUnit unit) {
        int addr = Integer.parseInt(unit.getUid());
        if(unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount()) {
            unit.getOnOff().forceValue(random.nextBoolean());
        }

        data[0] = (byte)0xAA;
        data[1] = (byte) IOChigoProvider.ChigoCommand.D0.getValue();
        data[2] = (byte)0x80;
        data[3] = (byte)0x00;
        data[4] = (byte)(0xFFFF & addr);
        data[5] = (byte)(addr >> 8);
        data[8] = (byte)(unit.getOnOff().getValue() ? 0x80 : 0x00);
        data[9] = (byte)0x00;



        // Mode bits differ from indoor: None, Bps, HExc and Lock_Sign set 0x40, Forcing_Sign sets
        // bit 7 like power, Heat sets 0x01 and Cool 0x02; Fan, Dry or Auto copied from an indoor
        // write set no mode bit.
        switch (unit.getModValue().getValue()) {
            case None:
            case Bps:
            case HExc:
            case Lock_Sign:
                data[8] |= 0x40;
                break;
            case Forcing_Sign:
                data[8] |= 0x80;
                break;
            case Heat:
                data[8] |= 0x01;
                break;
            case Cool:
                data[8] |= 0x02;
                break;
        }

        // Only Low, Med and High fan speeds are encoded, as bits 0, 1 and 2.
        switch (unit.getFanValue().getValue()) {
            case Low:
                data[9] |= 0x01;
                break;
            case Med:
                data[9] |= 0x02;
                break;
            case High:
                data[9] |= 0x04;
                break;
        }

        // Bytes 10..15, 17..24, 27 and 28 are random 0..39 and bytes 25 and 26 random 0 or 1, with
        // fixed 4 in byte 16 and 0x10 in byte 29; bytes 6 and 7 are never written by either
        // builder and so stay zero.
        data[10] = (byte) random.nextInt(40);
        data[11] = (byte) random.nextInt(40);
        data[12] = (byte) random.nextInt(40);
        data[13] = (byte) random.nextInt(40);
        data[14] = (byte) random.nextInt(40);
        data[15] = (byte) random.nextInt(40);

        data[16] = 4;
        data[17] = (byte) random.nextInt(40);
        data[18] = (byte) random.nextInt(40);
        data[19] = (byte) random.nextInt(40);
        data[20] = (byte) random.nextInt(40);
        data[21] = (byte) random.nextInt(40);
        data[22] = (byte) random.nextInt(40);
        data[23] = (byte) random.nextInt(40);
        data[24] = (byte) random.nextInt(40);
        data[25] = (byte) random.nextInt(2);
        data[26] = (byte) random.nextInt(2);
        data[27] = (byte) random.nextInt(40);
        data[28] = (byte) random.nextInt(40);
        data[29] = 0x10;

        // Same checksum as the indoor frame.
        int ret = 0;
        for (int i = 1; i < data.length - 2; i++) {
            ret += data[i];
        }
        data[30] = (byte) ((~ret) + 1);
        data[31] = (byte) 0x55;
        if(unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount()) {
            unit.setLastUpdateTime(DateUtils.getTickCount());
        }
        return data;
    }
    /**
     * Returns null, so outdoor write frames get no reply.
     */
    private byte[] outdoorWriteRequest(IOUnit unit, byte[] data) {
        return null;
    }

    /**
     * Reader thread for non-TCP streams, using the same 16-byte dispatch as onAvailableReceive and
     * replying on the shared stream.
     */
    class IOReader extends Thread {
        @Override
        public void run() {
            // The loop re-checks isOpened each time read returns, which is how close ends the
            // thread.
            while (stream.isOpened()) {
                byte[] data = read(stream, buffer, 100);
                byte[] rt = null;
                if ((data != null) && (data.length == 16)) {
                    if (data[1] == (byte) IOChigoProvider.ChigoCommand.D3.getValue()) {
                        rt = writeRequest(data);
                    } else if (data[1] == (byte) IOChigoProvider.ChigoCommand.D0.getValue()) {
                        rt = queryRequest(data);
                    }
                    if (rt != null) {
                        stream.write(rt, 0, rt.length);
                    }
                }
            }
        }
    }
}
