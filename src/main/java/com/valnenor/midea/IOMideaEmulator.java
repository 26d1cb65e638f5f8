/*
 * Emulates a bus of air-conditioner units: 16-byte request frames arriving on a serial stream or a
 * TCP server are answered with 32-byte reply frames built from in-memory unit state. Incoming
 * bytes go through read and parse, which cut out one frame starting with 0xAA. The frame's byte 1
 * then routes it to writeRequest or queryRequest, and the unit id in bytes 2–3 selects the unit.
 * Indoor writes update the addressed unit and its outdoor unit, then return a status reply. Every
 * reply is built in the single shared data array, so each reply overwrites the previous one.
 */
package com.valnenor.midea;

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

public class IOMideaEmulator implements IOTCPServer.IOClientCallback
{
    /**
     * Keyed by unit uid: indoor units use "0".."63" and outdoor units use "64".."79".
     */
    HashMap<String, IOUnit> units = new HashMap<>();
    IOStream stream;
    IOReader reader = null;
    /**
     * Shared 32-byte reply buffer; the query builders fill it and return it as is, not a copy.
     */
    byte[] data;
    /**
     * Receive accumulator used by read for both the TCP path and the serial reader thread.
     */
    byte[] buffer = new byte[1024];
    Random random = new Random();

    /**
     * Opens a serial stream at 9600 baud, 8 data bits, no parity and one stop bit, on argv[0] or a
     * default device path. It builds 20 indoor and 4 outdoor units, prints one hex-dumped outdoor
     * reply per outdoor unit, and blocks until a byte arrives on stdin.
     */
    public static void main(String[] argv) throws IOException
    {
        IOStream test;
        test = new IOSerialStream(argv.length > 0 ? argv[0] : "/dev/pts/5", 9600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
        new IOTCPServer(35000);

        IOMideaEmulator proc = new IOMideaEmulator(test, 20, 4);
        for (IOUnit unit : proc.units.values())
        {
            if (unit.getUnitType() == IOUnitType.OUTDOOR)
            {
                byte[] data = proc.outdoorQueryRequest(unit);
                String str = "";
                for (byte b : data)
                {
                    str += String.format("%02X ", b);
                }
                System.out.println(str);
            }
        }

        System.in.read();
    }

    /**
     * Indoor units are capped at 64 and take uids 0..63. Outdoor units are capped at 16 and take
     * uids starting at 64, so asking for 4 gives 64..67.
     */
    public IOMideaEmulator(IOStream stream, int indoor, int outdoor) throws IOException
    {
        this.stream = stream;
        this.data = new byte[32];

        //init units
        for (Integer i = 0; i < Math.min(indoor, 64); i++)
        {
            IOUnit unit = new IOUnit(i.toString(), IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
            unit.getOnOff().forceValue(false);
            unit.getSetTemp().setValue(16.0);
            unit.getSwing().setValue(0);

            unit.getErrorCode().forceValue("0");
            Random rnd = new Random();
            // Protection, T2 and T2B start as random values from 16 to 31.
            unit.getDetailValues().put("Protection", new IOAdvanced(i.toString(), "Protection", String.valueOf(rnd.nextInt(16) + 16)));
            unit.getDetailValues().put("T2", new IOAdvanced(i.toString(), "T2", String.valueOf(rnd.nextInt(16) + 16)));
            unit.getDetailValues().put("T2B", new IOAdvanced(i.toString(), "T2B", String.valueOf(rnd.nextInt(16) + 16)));

            units.put(unit.getUid(), unit);
        }

        for (Integer i = 0; i < Math.min(outdoor, 16); i++)
        {
            IOUnit unit = new IOUnit(String.valueOf(i + 64), IOProviderChannel.CHANNEL_1, IOUnitType.OUTDOOR);
            unit.getOnOff().forceValue(false);
            for (int j = 0; j < 18; j++)
            {
                // Outdoor units carry 18 detail entries named "0".."17", all starting at "0".
                unit.getDetailValues().put(String.valueOf(j), new IOAdvanced(i.toString(), String.valueOf(j), "0"));
            }

            units.put(unit.getUid(), unit);
        }

        // With a TCP server as the stream, frames arrive through the onAvailableReceive callback
        // instead of the IOReader thread that open starts for other streams.
        if (stream instanceof IOTCPServer)
        {
            ((IOTCPServer)stream).addCallbackHandler(this);
            ((IOTCPServer)stream).setBufferedReceive(false);
        }
    }

    /**
     * The reader thread starts only after the stream opens successfully, and the one-second pause
     * runs only in that case.
     */
    public void open() throws IOException
    {
        if (this.stream.open())
        {
            if (!(this.stream instanceof IOTCPServer))
            {
                this.reader = new IOReader();
                this.reader.start();
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                IOLog.logE(e);
            }
        }
    }

    /**
     * Closing the stream makes IOReader's isOpened loop end, so join waits for that thread's last
     * read, which takes at most about 100 ticks.
     */
    public void close() throws IOException, InterruptedException
    {
        if (this.stream.isOpened())
        {
            this.stream.close();
            if (this.reader != null)
            {
                this.reader.join();
            }
        }
    }

    @Override
    public void onReceive(IOTCPServer.IOClient client, byte[] data)
    {

    }

    /**
     * Only a frame of exactly 16 bytes gets a reply. If byte 1 matches C3's value the frame goes
     * to writeRequest, if it matches C0's value it goes to queryRequest, and the reply goes back
     * to the same client. Unknown units or commands produce null, and then nothing is written.
     */
    @Override
    public void onAvailableReceive(IOTCPServer.IOClient client)
    {
        byte[] buffer = this.read(client, this.buffer, 100);
        if (buffer != null && buffer.length == 16)
        {
            byte[] bytesToSend = null;
            if (buffer[1] == (byte)IOMideaProvider.MideaCommand.C3.getValue())
            {
                bytesToSend = writeRequest(buffer);
            }
            else if (buffer[1] == (byte)IOMideaProvider.MideaCommand.C0.getValue())
            {
                bytesToSend = queryRequest(buffer);
            }
            if (bytesToSend != null)
                client.write(bytesToSend, 0, bytesToSend.length);
        }
    }

    /**
     * Serial-side counterpart of onAvailableReceive: it repeats the same read, dispatch and reply
     * cycle until the stream closes.
     */
    class IOReader extends Thread
    {
        @Override
        public void run()
        {
            while (IOMideaEmulator.this.stream.isOpened())
            {
                byte[] buffer = IOMideaEmulator.this.read(IOMideaEmulator.this.stream, IOMideaEmulator.this.buffer, 100);
                if (buffer != null && buffer.length == 16)
                {
                    byte[] bytesToSend = null;
                    if (buffer[1] == (byte)IOMideaProvider.MideaCommand.C3.getValue())
                    {
                        bytesToSend = writeRequest(buffer);
                    }
                    else if (buffer[1] == (byte)IOMideaProvider.MideaCommand.C0.getValue())
                    {
                        bytesToSend = queryRequest(buffer);
                    }
                    if (bytesToSend != null)
                        IOMideaEmulator.this.stream.write(bytesToSend, 0, bytesToSend.length);
                }
            }
        }
    }

    /**
     * Polls the stream until a complete frame is parsed or timeout ticks pass, and returns null on
     * timeout. Each chunk is appended after realBytes, and the whole filled prefix is parsed again
     * from index 0. If the buffer fills with no frame found, realBytes resets to 0 and later bytes
     * overwrite the old ones. When nothing is available, the loop sleeps 20 ms before polling
     * again.
     */
    private byte[] read(IOStream stream, byte[] buffer, int timeout)
    {
        byte[] result = null;
        long startTime = DateUtils.getTickCount();
        int realBytes = 0;
        while (DateUtils.getTickCount() - startTime < timeout)
        {
            if (stream.available() > 0)
            {
                int bytes = stream.read(buffer, realBytes, buffer.length - realBytes);
                if (bytes > 0)
                {
                    realBytes += bytes;
                    result = parse(buffer, 0, realBytes);
                    if (result != null)
                    {
                        break;
                    }
                    if (realBytes >= buffer.length)
                    {
                        result = null;
                        realBytes = 0;
                    }
                }
            }
            else
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the first index of data within buffer[startIndex..startIndex+count], both ends
     * included. It returns -1 if the byte is absent or if startIndex+count exceeds the buffer
     * length.
     */
    private int indexOf(byte[] buffer, int startIndex, int count, byte data)
    {
        int result = -1;
        if (buffer.length < startIndex + count)
        {
            return result;
        }
        for (int i = startIndex; i <= startIndex + count && i < buffer.length; i++)
        {
            if (buffer[i] == data)
            {
                result = i;
                break;
            }
        }
        return result;
    }

    // a frame starts with 0xAA and ends with 0x55 15 or 16 bytes later
    private byte[] parse(byte[] buffer, int startIndex, int count)
    {
        byte[] result = null;
        int index = indexOf(buffer, startIndex, count, (byte)0xAA);
        if (index >= 0 && index < startIndex + count)
        {
            int i = indexOf(buffer, index + 15, 1, (byte)0x55);
            if (i > index && i < startIndex + count)
            {
                result = new byte[i - index + 1];
                System.arraycopy(buffer, index, result, 0, result.length);
            }
            else
            {
                result = parse(buffer, index + 1, count - (index + 1 - startIndex));
            }
        }
        return result;
    }

    private byte[] writeRequest(byte[] buffer)
    {
        // Unit id is bytes 3 (high) and 2 (low); for example, bytes 2=0x05 and 3=0x00 give 5,
        // which is formatted as "005" for the lookup.
        int uid = buffer[3] << 8 | buffer[2];
        IOUnit unit = units.get(String.format("%03d", uid).replace(' ', '0'));
        if (unit != null)
        {
            if (unit.getUnitType() == IOUnitType.INDOOR)
            {
                return indoorWriteRequest(unit, buffer);
            }
            else if (unit.getUnitType() == IOUnitType.OUTDOOR)
            {
                return outdoorWriteRequest(unit, buffer);
            }
        }

        return null;
    }

    /**
     * Same id decoding as writeRequest, but it answers with the addressed unit's current state
     * without changing it.
     */
    private byte[] queryRequest(byte[] buffer)
    {
        int uid = buffer[3] << 8 | buffer[2];
        IOUnit unit = units.get(String.format("%03d", uid).replace(' ', '0'));
        if (unit != null)
        {
            if (unit.getUnitType() == IOUnitType.INDOOR)
            {
                return indoorQueryRequest(unit);
            }
            else if (unit.getUnitType() == IOUnitType.OUTDOOR)
            {
                return outdoorQueryRequest(unit);
            }
        }

        return null;
    }

    private byte[] indoorWriteRequest(IOUnit unit, byte[] buffer)
    {
        buffer[0] = (byte)0xAA;

        // Byte 6 packs power in bit 0x80 and the mode in its low bits. The mode checks run from
        // bit 0x01 upward, so for 0x8A (on, with both 0x02 and 0x08 set) the unit is on and in Dry
        // mode.
        unit.getOnOff().forceValue((buffer[6] & 0x80) != 0);

        if (((buffer[6] & 0x01) << 0) != 0)
        {
            unit.getModValue().forceValue(IOModType.Fan);
        }
        else if (((buffer[6] & 0x02)) != 0)
        {
            unit.getModValue().forceValue(IOModType.Dry);
        }
        else if (((buffer[6] & 0x04)) != 0)
        {
            unit.getModValue().forceValue(IOModType.Heat);
        }
        else if (((buffer[6] & 0x08)) != 0)
        {
            unit.getModValue().forceValue(IOModType.Cool);
        }
        else if (((buffer[6] & 0x10)) != 0)
        {
            unit.getModValue().forceValue(IOModType.Auto);
        }
        else
        {
            unit.getModValue().forceValue(IOModType.None);
        }

        // Byte 7 holds the fan speed. High in bit 0x01 takes priority over every other bit, and
        // with none of the tested bits set the speed is None.
        if (((buffer[7] & 0x01)) != 0)
        {
            unit.getFanValue().forceValue(IOFanType.High);
        }
        else if (((buffer[7] & 0x02)) != 0)
        {
            unit.getFanValue().forceValue(IOFanType.Med);
        }
        else if (((buffer[7] & 0x04)) != 0)
        {
            unit.getFanValue().forceValue(IOFanType.Low);
        }
        else if (((buffer[7] & 0x08)) != 0)
        {
            unit.getFanValue().forceValue(IOFanType.VLow);
        }
        else if (((buffer[7] & 0x80)) != 0)
        {
            unit.getFanValue().forceValue(IOFanType.Auto);
        }
        else
        {
            unit.getFanValue().forceValue(IOFanType.None);
        }

        // Byte 8 is taken as the set temperature in whole degrees, as a signed byte.
        unit.getSetTemp().forceValue((double)buffer[8]);
        // Swing is bit 0x04 of byte 11, stored as 1 or 0; the query reply moves it back into bit
        // 0x04 of byte 20.
        unit.getSwing().forceValue(((buffer[11] & 0x04) != 0) ? 1 : 0);

        byte[] result = indoorQueryRequest(unit);
        // The reply reuses the query frame with byte 1 changed from C0's value to C3's. Adding C0
        // minus C3 to byte 30 cancels that change, so the bytes from 1 to 30 still sum to zero
        // modulo 256.
        result[1] = (byte)IOMideaProvider.MideaCommand.C3.getValue();
        result[30] = (byte)(result[30] + (byte)IOMideaProvider.MideaCommand.C0.getValue() - (byte)IOMideaProvider.MideaCommand.C3.getValue());
        {
            // the outdoor unit follows its group of four indoor units
            int uid = Integer.parseInt(unit.getUid()) / 4 + 64;
            // For example, a write to uid 9 scans uids 8..11 and updates outdoor uid 66. That
            // outdoor unit is on if any of those indoor units is on, and it takes the written
            // unit's mode.
            IOModType inModType = unit.getModValue().getValue();
            boolean inOnOff = false;
            for (int i = Integer.parseInt(unit.getUid()) / 4 * 4; i < Integer.parseInt(unit.getUid()) / 4 * 4 + 4; i++)
            {
                IOUnit tmp = units.get(String.format("%03d", i));
                if (tmp != null)
                {
                    inOnOff |= tmp.getOnOff().getValue();
                }
            }
            IOUnit out = units.get(String.format("%03d", uid));
            if (out != null)
            {
                out.getOnOff().forceValue(inOnOff);
                out.getModValue().forceValue(inModType);
            }
        }

        return result;
    }

    /**
     * Fills and returns the shared data array. Bytes 8 and 9 use the same power, mode and fan bits
     * as bytes 6 and 7 of a write frame, so a written state reads back in the same form.
     */
    private byte[] indoorQueryRequest(IOUnit unit)
    {
        int uid = Integer.parseInt(unit.getUid());

        // Only uids divisible by 4 get a new random error code from 0 to 63. They get it only when
        // the last update is more than 10000 ticks old, and the timestamp refresh at the end of
        // this method restarts that wait.
        if (uid % 4 == 0)
        {
            if (unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount())
            {
                unit.getErrorCode().forceValue(String.valueOf(this.random.nextInt(64)));
            }
        }

        this.data[0] = (byte)0xAA;
        this.data[1] = (byte)IOMideaProvider.MideaCommand.C0.getValue();
        this.data[2] = (byte)0x80;
        this.data[3] = (byte)0x80;
        // Bytes 4 and 5 hold the uid's low and high bytes; for example, uid 70 gives 0x46 and
        // 0x00.
        this.data[4] = (byte)(uid & 0xFFFF);
        this.data[5] = (byte)(uid >> 8);
        this.data[8] = unit.getOnOff().getValue() ? (byte)0x80 : (byte)0x00;
        this.data[9] = (byte)0x00;

        switch (unit.getModValue().getValue())
        {
            case None:
                break;
            case Auto:
                this.data[8] |= 0x10;
                break;
            case Fan:
                this.data[8] |= 0x01;
                break;
            case Bps:
                break;
            case Dry:
                this.data[8] |= 0x02;
                break;
            case Heat:
                this.data[8] |= 0x04;
                break;
            case Cool:
                this.data[8] |= 0x08;
                break;
            case Forcing_Sign:
                break;
            case HExc:
                break;
            case Lock_Sign:
                break;
        }

        switch (unit.getFanValue().getValue())
        {
            case None:
                break;
            case Med:
                this.data[9] |= 0x02;
                break;
            case Low:
                this.data[9] |= 0x04;
                break;
            case VLow:
                this.data[9] |= 0x08;
                break;
            case High:
                this.data[9] |= 0x01;
                break;
            case Auto:
                this.data[9] |= 0x80;
                break;
        }

        this.data[10] = unit.getSetTemp().getValue().byteValue();

        // Each of these three bytes is a random value from 40 to 42, doubled; for example, 41
        // gives 82.
        this.data[11] = (byte)((byte)(this.random.nextInt(3) + 20 + 20) * 2);
        this.data[12] = (byte)((byte)(this.random.nextInt(3) + 20 + 20) * 2);
        this.data[13] = (byte)((byte)(this.random.nextInt(3) + 20 + 20) * 2);
        this.data[17] = (byte)0x00;
        this.data[18] = (byte)0x00;
        this.data[20] = (byte)(unit.getSwing().getValue() << 2);
        // The error code is split into its value shifted right by 8 and its low four bits; for
        // example, code 37 gives 0x00 and 0x05.
        this.data[22] = (byte)(Integer.parseInt(unit.getErrorCode().getValue()) >> 8);
        this.data[23] = (byte)(Integer.parseInt(unit.getErrorCode().getValue()) & 0x0F);

        this.data[24] = (byte)(Integer.parseInt(unit.getDetailValues().get("Protection").getValue()) >> 8);
        this.data[25] = (byte)(Integer.parseInt(unit.getDetailValues().get("Protection").getValue()) & 0x0F);

        // Sums bytes 1 through 29 as signed values. Byte 30 becomes the two's-complement negation
        // of the sum's low byte; for example, a low byte of 0x34 gives 0xCC. A receiver adding
        // bytes 1..30 then gets 0 modulo 256.
        int csum = 0x00;
        for (int i = 1; i < this.data.length - 2; i++)
        {
            csum += this.data[i];
        }
        this.data[30] = (byte)((((csum ^ 0xFF) & 0xFF) + 1) & 0xFF);
        this.data[31] = (byte)0x55;

        // Refreshing only after a 10000-tick gap keeps the random changes above, and the outdoor
        // on/off flip, to at most one per gap per unit.
        if (unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount())
        {
            unit.setLastUpdateTime(DateUtils.getTickCount());
        }
        return this.data;
    }

    /**
     * Public so main can print a sample outdoor reply. Power may flip at random once the unit has
     * gone more than 10000 ticks without an update, and most readings are fresh random values on
     * every call.
     */
    public byte[] outdoorQueryRequest(IOUnit unit)
    {
        int uid = Integer.parseInt(unit.getUid());

        if (unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount())
        {
            unit.getOnOff().forceValue(this.random.nextBoolean());
        }

        this.data[0] = (byte)0xAA;
        this.data[1] = (byte)IOMideaProvider.MideaCommand.C0.getValue();
        this.data[2] = (byte)0x80;
        this.data[3] = (byte)0x80;
        this.data[4] = (byte)(uid & 0xFFFF);
        this.data[5] = (byte)(uid >> 8);
        this.data[8] = unit.getOnOff().getValue() ? (byte)0x80 : (byte)0x00;
        this.data[9] = (byte)0x00;

        // The outdoor mode bits differ from the indoor ones: Heat sets 0x01 and Cool sets 0x02.
        // None, HExc, Bps and Lock_Sign set 0x40, and Forcing_Sign sets 0x80, the same bit used
        // for power.
        switch (unit.getModValue().getValue())
        {
            case None:
            case HExc:
            case Bps:
            case Lock_Sign:
                this.data[8] |= 0x40;
                break;
            case Auto:
                break;
            case Fan:
                break;
            case Dry:
                break;
            case Heat:
                this.data[8] |= 0x01;
                break;
            case Cool:
                this.data[8] |= 0x02;
                break;
            case Forcing_Sign:
                this.data[8] |= 0x80;
                break;
        }

        // The outdoor fan bits are also remapped: Low sets 0x01, Med 0x02 and High 0x04, while
        // None, Auto and VLow leave byte 9 at zero.
        switch (unit.getFanValue().getValue())
        {
            case None:
            case Auto:
            case VLow:
                break;
            case Med:
                this.data[9] |= 0x02;
                break;
            case High:
                this.data[9] |= 0x04;
                break;
            case Low:
                this.data[9] |= 0x01;
                break;
        }

        // Bytes 10 to 28 are random values from 0 to 39, except byte 16, which is fixed at 0x04,
        // and bytes 25 and 26, which are 0 or 1.
        this.data[10] = (byte)this.random.nextInt(40);
        this.data[11] = (byte)this.random.nextInt(40);
        this.data[12] = (byte)this.random.nextInt(40);
        this.data[13] = (byte)this.random.nextInt(40);
        this.data[14] = (byte)this.random.nextInt(40);
        this.data[15] = (byte)this.random.nextInt(40);
        this.data[16] = (byte)0x04;
        this.data[17] = (byte)this.random.nextInt(40);
        this.data[18] = (byte)this.random.nextInt(40);
        this.data[19] = (byte)this.random.nextInt(40);
        this.data[20] = (byte)this.random.nextInt(40);
        this.data[21] = (byte)this.random.nextInt(40);
        this.data[22] = (byte)this.random.nextInt(40);
        this.data[23] = (byte)this.random.nextInt(40);
        this.data[24] = (byte)this.random.nextInt(40);
        this.data[25] = (byte)this.random.nextInt(2);
        this.data[26] = (byte)this.random.nextInt(2);
        this.data[27] = (byte)this.random.nextInt(40);
        this.data[28] = (byte)this.random.nextInt(40);
        this.data[29] = (byte)0x10;

        // Same checksum as the indoor reply, taken over bytes 1 to 29 after all random fields are
        // written.
        int csum = 0x00;
        for (int i = 1; i < this.data.length - 2; i++)
        {
            csum += this.data[i];
        }
        this.data[30] = (byte)((((csum ^ 0xFF) & 0xFF) + 1) & 0xFF);
        this.data[31] = (byte)0x55;

        if (unit.getLastUpdateTime() + 10000 < DateUtils.getTickCount())
        {
            unit.setLastUpdateTime(DateUtils.getTickCount());
        }
        return this.data;
    }

    /**
     * A null result makes both receive paths skip the reply, so writes addressed to outdoor units
     * get no answer.
     */
    private byte[] outdoorWriteRequest(IOUnit unit, byte[] buffer)
    {
        return null;
    }
}
