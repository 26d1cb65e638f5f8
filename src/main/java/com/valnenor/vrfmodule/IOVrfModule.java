/*
 * Drives a VRF gateway module over a serial stream with a text command protocol: it sends lines
 * such as "stats", "istats", "ostats" and "query", reads one reply line, and passes the text to
 * IOVrfModuleParser to build unit status lists or to confirm writes. A GPIO output pulses a
 * hardware reset of the module, both at the start of an interactive search and when polling has
 * had no reply for a minute. Every command goes through streamWrite, which holds
 * directWriteAndReadLock so that writes, polls and directWriteAndRead do not interleave on the
 * shared stream. IOOpen must run first; it opens the stream and the reset pin and sends
 * brand-specific setup commands.
 */
package com.valnenor.vrfmodule;

import com.rentalio.utils.DateUtils;
import com.prirotix.gpio.IOGpioOutput;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOStream;
import com.utils.log.IOLog;
import com.valnenor.gateway.IOAdvanced;
import com.valnenor.gateway.IOConnectValue;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOSwingValue;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.gateway.IOVRFBrands;
import com.valnenor.gateway.IOValue;
import com.valnenor.provider.IOProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IOVrfModule extends IOProvider
{
    /**
     * 60000 ms; a poll with no reply after this long since the last good reply triggers a reset
     * and reopen.
     */
    static int RESET_TIME_OUT = 1000 * 60;
    /**
     * Read timeout in ms for stats, istats, ostats and the line read after a reset pulse.
     */
    static int RESPONSE_TIME_OUT = 500;
    /**
     * Tick count of the last non-null stats reply; also restarted in IOOpen and after each
     * recovery, so it is the base of the watchdog.
     */
    long lastResponseTime = 0;


    boolean isEmulator = false;
    /**
     * Reentrant so updateSwingStatus can hold it across two reads while its inner streamWrite
     * locks it again.
     */
    ReentrantLock directWriteAndReadLock = new ReentrantLock();

    IOGpioOutput vrfReset = null;

    /**
     * search_time_out is given in seconds and stored in ms. Midea and Chigo throw before any GPIO
     * setup; the cast below requires the stream to be an IOSerialStream.
     */
    public IOVrfModule(IOVRFBrands brand, IOProviderChannel channel, IOStream stream, int search_time_out, boolean emulator) throws Exception {
        super(brand, channel, stream);
        setSearchTimeOut(search_time_out * 1000);
        stream.setCleanBeforeWrite(true);
        this.isEmulator = emulator;

        switch (brand) {
            case LG:
            case LG_SLAVE:
            case Samsung:
            case Daikin:
            case Hitachi:
                break;
            case Midea:
            case Chigo:
                throw new Exception("Not supported" + brand.toString() + ". Use IOChigoProvider module");
        }

        // A port name containing "ttyS4" selects pin PH17; every other port uses PH18.
        if (((IOSerialStream) stream).getPort().contains("ttyS4"))
            vrfReset = new IOGpioOutput("PH17");
        else
            vrfReset = new IOGpioOutput("PH18");

        // Static, so this 120000 ms timeout applies to every IOConnectValue, not just this
        // instance.
        IOConnectValue.TIME_OUT = 1000 * 120;

        stream.setStopBits(new byte[][]{"OK\r\n>".getBytes(), "Bad parameters\r\n>".getBytes()});
    }

    /**
     * Command-line check: opens a Daikin module on the given port or /dev/ttyUSB0 at 115200 8N1,
     * runs search with a null listener, which takes the single-poll path of IOSearch, and prints
     * each status.
     */
    public static void main(String[] args) throws Exception {

        IOSerialStream stream = new IOSerialStream(args.length > 0 ? args[0] : "/dev/ttyUSB0", 115200, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
        stream.setStopBits(new byte[][]{"OK\r\n".getBytes(), "Bad parameters\r\n".getBytes(), "Unknown command\r\n".getBytes()});

        IOVrfModule vrf = new IOVrfModule(IOVRFBrands.Daikin, IOProviderChannel.CHANNEL_1, stream, 120, false);

        vrf.open();
        List<IOUnitStatus> result = vrf.search(null);

        for (IOUnitStatus r : result)
            System.out.println(r.toString());

        vrf.close();
    }

    @Override
    public int getSearchTimeOut() {
        return searchTimeOut;
    }

    @Override
    public void setSearchTimeOut(int searchTimeOut) {
        this.searchTimeOut = searchTimeOut;
    }

    /**
     * A null request from the parser means nothing is sent and null is returned, which the caller
     * treats as failure. The reply is awaited up to 5000 ms; swing writes for Hitachi and Daikin
     * count as success without parsing it.
     */
    private IOValue write(IOValue value) {
        String request = IOVrfModuleParser.toRaw(getBrand(), value);
        if (request != null) {
            String log_request = getBrand() + " Write:" + request.trim();


            String response = streamWrite(request, 5000);

            //No response for Hitachi and Daikin
            if (value instanceof IOSwingValue && (getBrand()== IOVRFBrands.Hitachi || getBrand()==IOVRFBrands.Daikin))
                return  value;


            // The parser decides success from the reply; a null result is logged as ERROR and
            // makes the caller roll the value back.
            IOValue result = IOVrfModuleParser.fromRaw(getBrand(), value, response);
            IOLog.logD(log_request + (result != null ? " OK" : " ERROR"));
            return result;
        }
        return null;
    }

    /**
     * Collects each value with an open transaction in a fixed order (on/off, mode, fan, set
     * temperature, swing) and adds room temperature only for Mitsubishi; for other brands a
     * pending room temperature is rolled back unsent. Values are sent one at a time, and the list
     * of all attempted values is returned whatever their outcome.
     */
    @Override
    public List<IOValue> write(IOUnit unit) {
        List<IOValue> result = new ArrayList<>();

        if (unit.getOnOff().isTransactionLocked())
            result.add(unit.getOnOff());

        if (unit.getModValue().isTransactionLocked())
            result.add(unit.getModValue());

        if (unit.getFanValue().isTransactionLocked())
            result.add(unit.getFanValue());

        if (unit.getSetTemp().isTransactionLocked())
            result.add(unit.getSetTemp());

        if (unit.getSwing().isTransactionLocked())
            result.add(unit.getSwing());

        if (getBrand() == IOVRFBrands.Mitsubishi) {

            if (unit.getRoomTemp().isTransactionLocked())
                result.add(unit.getRoomTemp());

        } else {
            if (unit.getRoomTemp().isTransactionLocked())
                unit.getRoomTemp().rollback();
        }

        // A failed write rolls that value back; a success marks the owning unit connected before
        // committing, which requires each value's module to be an IOUnit.
        for (IOValue u : result) {
            if (write(u) == null) {
                u.rollback();
            } else {
                ((IOUnit) (u.getModule())).getConnected().forceValue(true);
                u.commit();
            }
        }

        return result;
    }

    /**
     * A listener selects an interactive scan; null selects a periodic poll with a watchdog. LG
     * brands use stats only, while other brands may add istats and ostats. With a listener it is
     * called once per slot, 64 indoor then 16 outdoor, and a false answer aborts with null. The
     * returned list holds indoor statuses followed by outdoor ones.
     */
    @Override
    protected List<IOUnitStatus> IOSearch(IOStatusListener listener) {
        List<IOUnitStatus> all = new ArrayList<IOUnitStatus>();
        List<IOUnitStatus> result;

        if (listener != null ) {

            // Pulses the reset pin for 100 ms and reads the module's startup line; a missing "OK"
            // is only logged and the scan goes on.
            if (!isEmulator) {
                try {
                    vrfReset.put(true, vrfReset.getNonc());
                    Thread.sleep(100);
                    vrfReset.put(false, vrfReset.getNonc());
                } catch (Exception e) {
                }
                String response = stream.readLine(RESPONSE_TIME_OUT);
                if (response == null || !response.contains("OK")) {
                    IOLog.log(getBrand().toString() + " emulator disable");
                }


                // Re-polls stats once a second until searchTimeOut elapses or the stream closes,
                // keeping only the last parse; with the default 120 s and the 500 ms reply wait,
                // that is roughly 80 to 120 polls.
                long scanStartTime = DateUtils.getTickCount();
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    String response_stats = streamWrite("stats\r\n", RESPONSE_TIME_OUT);
                    result = IOVrfModuleParser.parseStats(getBrand(), response_stats, isEmulator, true);
                }
                while (isOpened() && scanStartTime + searchTimeOut > DateUtils.getTickCount());
            } else {
                // The emulator needs no reset or wait, so one poll suffices.
                String response_stats = streamWrite("stats\r\n", RESPONSE_TIME_OUT);
                result = IOVrfModuleParser.parseStats(getBrand(), response_stats, isEmulator, true);
            }
        } else {
            // Any non-null reply refreshes lastResponseTime, so the reset branch runs only after
            // 60 s of consecutive silence.
            String response_stats = streamWrite("stats\r\n", RESPONSE_TIME_OUT);
            if (response_stats != null) {
                lastResponseTime = DateUtils.getTickCount();
            } else if (lastResponseTime + RESET_TIME_OUT < DateUtils.getTickCount()) {
                // No response for too long: reopen the stream and reset the module
                try {
                    close();
                } catch (Exception e) {
                }

                // The pin is reopened here because close() went through IOClose and closed it;
                // every failure is swallowed so the poll still returns.
                try {
                    vrfReset.open();
                    vrfReset.put(true, vrfReset.getNonc());
                    Thread.sleep(100);
                    vrfReset.put(false, vrfReset.getNonc());
                } catch (Exception e) {
                }
                try {
                    vrfReset.close();
                } catch (Exception e) {
                }

                try {
                    Thread.sleep(1000);
                    open();
                } catch (Exception e) {
                }
                // Restarts the watchdog even if reopening failed, so the next reset comes at least
                // 60 s later rather than on every poll.
                lastResponseTime = DateUtils.getTickCount();
            }

            // Unlike both search paths, the final flag passed to the parser here is false.
            result = IOVrfModuleParser.parseStats(getBrand(), response_stats, isEmulator, false);
        }


        List<IOUnitStatus> result_ostats = null;
        // LG brands send no istats or ostats; a status without on/off is set to off.
        if (getBrand() == IOVRFBrands.LG || getBrand() == IOVRFBrands.LG_SLAVE) {
            for (int i = 0; i < 64; i++) {
                IOUnitStatus s = null;
                if (i < result.size()) {
                    s = result.get(i);
                    if (s.getOnOff() == null)
                        s.setOnOff(false);
                    s.setChannel(channel);
                }

                if (listener != null) {
                    try {
                        // The 50 ms pause per slot paces progress reports, about 3.2 s for 64
                        // indoor slots.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        IOLog.logE(e);
                    }

                    if (!listener.onSearch(64, i + 1, IOUnitType.INDOOR, s))
                        return null;
                }
            }
        } else {
            // The istats reply is merged into the existing result list in place rather than
            // producing a new list.
            if (isIndoorDetailQueryEnable()) {
                String response_istats = streamWrite("istats\r\n", RESPONSE_TIME_OUT);
                IOVrfModuleParser.parseIStats(getBrand(), result, response_istats);
            }

            for (int i = 0; i < 64; i++) {
                IOUnitStatus s = null;
                if (i < result.size()) {
                    s = result.get(i);
                    s.setChannel(channel);
                }

                if (listener != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        IOLog.logE(e);
                    }

                    if (!listener.onSearch(64, i + 1, IOUnitType.INDOOR, s)) return null;
                }
            }
            // Outdoor units use 16 slots with the same null-slot and on/off conventions as indoor
            // ones.
            if (isOutdoorQueryEnable()) {
                String response_ostats = streamWrite("ostats\r\n", RESPONSE_TIME_OUT);
                result_ostats = IOVrfModuleParser.parseOStats(getBrand(), response_ostats);
                for (int i = 0; i < 16; i++) {
                    IOUnitStatus s = null;
                    if (i < result_ostats.size()) {
                        s = result_ostats.get(i);


                        if (s.getOnOff() == null)
                            s.setOnOff(false);

                        s.setChannel(channel);
                    }
                    if (listener != null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            IOLog.logE(e);
                        }
                        if (!listener.onSearch(16, i + 1, IOUnitType.OUTDOOR, s)) return null;
                    }
                }
            }

        }
        // Either list may be null; only non-null ones are added.
        if (result != null)
            all.addAll(result);
        if (result_ostats != null)
            all.addAll(result_ostats);

        return all;
    }

    /**
     * A detail whose name already exists in the unit is updated through forceValue and its text; a
     * new name stores the status's own IOAdvanced object in the unit's map.
     */
    private void updateDetails(IOUnit u, IOUnitStatus s) {
        for (IOAdvanced a : s.getDetails()) {
            IOAdvanced detail = u.getDetailValues().get(a.getName());
            if (detail != null) {
                detail.forceValue(a.getValue());
                detail.setText(a.getText());
            } else {
                u.getDetailValues().put(a.getName(), a);
            }
        }
    }


    /**
     * Runs only for indoor units with swing query enabled. For LG the uid is read as decimal and
     * sent as three uppercase hex digits, e.g. "26" becomes "01A". streamWrite consumes one reply
     * line within 100 ms, so for other brands the swing state is read from the next line, and
     * holding the lock over both stops another command taking that line. Daikin and Hitachi read
     * nothing, keeping the swing copied from the unit.
     */
    private void updateSwingStatus(IOUnitStatus s) {
        if (!isSwingQueryEnable() || s.getUnitType() != IOUnitType.INDOOR)
            return;

        directWriteAndReadLock.lock();
        try {
            if (getBrand() == IOVRFBrands.LG || getBrand() == IOVRFBrands.LG_SLAVE) {
                streamWrite("query " + String.format("%03X", Integer.parseInt(s.getUid())) + " s\r\n", 100);
            } else {
                streamWrite("query " + s.getUid() + " s\r\n", 100);
            }
            if (getBrand() == IOVRFBrands.Daikin || getBrand() == IOVRFBrands.Hitachi)
                return;

            String response_query = stream.readLine(RESPONSE_TIME_OUT);
            s.setSwing(IOVrfModuleParser.parseSwing(getBrand(), response_query, isEmulator) ? 1 : 0);
        } finally {
            directWriteAndReadLock.unlock();
        }
    }

    /**
     * Searches only this provider's channel, matching both type and uid by linear scan; null if
     * the channel is absent or nothing matches.
     */
    private IOUnit getUnit(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units, String uid, IOUnitType type) {
        IOUnit result = null;
        HashMap<String, IOUnit> u = units.get(channel);
        if (u != null) {
            for (IOUnit unit : u.values()) {
                if (unit.getUnitType() == type && unit.getUid().equals(uid)) {
                    result = unit;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Any exception is swallowed, so a failed write, a failed read and a timeout all give null and
     * callers cannot tell them apart.
     */
    private String streamWrite(String data, int timeOut) {
        String result = null;

        try {
            directWriteAndReadLock.lock();


            stream.write(data);
            result = stream.readLine(timeOut);
        } catch (Exception e) {
        } finally {
            directWriteAndReadLock.unlock();
        }

        return result;
    }

    @Override
    protected List<IOUnitStatus> IOUpdateStatus(HashMap<IOProviderChannel, HashMap<String, IOUnit>> units) {
        if (units == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
            return null;
        }

        List<IOUnitStatus> result = IOSearch(null);

        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                IOUnitStatus s = result.get(i);
                IOUnit u = getUnit(units, s.getUid(), s.getUnitType());
                if (u != null) {
                    // Copying the unit's swing first leaves a value in place when
                    // updateSwingStatus returns early or does not parse a reply.
                    s.setSwing(u.getSwing().getValue());
                    s.setUniqueId(u.getUniqueId());
                    s.setConnected(true);
                    updateSwingStatus(s);

                    updateDetails(u, s);

                } else {
                    s.setConnected(false);
                }

            }
        }
        return result;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        boolean result = stream.open();
        vrfReset.open();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (getBrand() == IOVRFBrands.LG) {
            String resp = streamWrite("sxt master 1\r\n", 100);
            IOLog.log("Master Response:" + resp);
        } else if (getBrand() == IOVRFBrands.LG_SLAVE) {
            String resp = streamWrite("sxt master 0\r\n", 100);
            IOLog.log("Slave Response:" + resp);
        }
        else if (getBrand() == IOVRFBrands.Mitsubishi_Heavy) {
            String resp = streamWrite("sxt slink N\r\n", 100);
            IOLog.log("Link Response:" + resp);
        }
        else if (getBrand() == IOVRFBrands.Mitsubishi_Heavy_old) {
            String resp = streamWrite("sxt slink O\r\n", 100);
            IOLog.log("Link Response:" + resp);
        }

        if (result) {
            lastResponseTime = DateUtils.getTickCount();
            IOLog.log(getBrand().toString() + " Provider opened");
            if (isEmulator) {
                String response = streamWrite("simul 30\r\n", 100);
                if (response != null && response.contains("OK")) {
                    IOLog.log(getBrand().toString() + " emulator used");
                } else {
                    IOLog.log(getBrand().toString() + " emulator not used");
                }
            }
        } else {
            IOLog.log(getBrand().toString() + " Provider not opened");
        }
        return result;
    }

    @Override
    protected boolean IOClose() throws IOException {
        // The returned result reflects only the stream; the reset pin is closed either way.
        boolean result = stream.close();
        vrfReset.close();

        if (result) {
            IOLog.log(getBrand().toString() + " Provider closed");
        } else IOLog.log(getBrand().toString() + " Provider not closed");

        return result;
    }

    /**
     * Raw passthrough under the lock: writes the bytes, reads up to 2048, collapses doubled
     * prompts and returns only the text after the last prompt, with the prompt appended again.
     * E.g. "A\r\n>B\r\n>" splits into ["A","B"] because split drops the trailing empty part, and
     * returns "B\r\n>". A reply with no prompt is returned whole plus "\r\n>". Null when nothing
     * is written or read, or on any exception.
     */
    public byte[] directWriteAndRead(byte[] buffer, int offset, int size, int timeout) {
        byte[] result = new byte[2048];
        try {
            directWriteAndReadLock.lock();
            int read = -1;

            if (stream.write(buffer, offset, size) > 0) {

                read = stream.directRead(result, 0, result.length, timeout);


                if (read > 0) {
                    String tmp = new String(result, 0, read).replace("\r\n>\r\n>", "\r\n>");
                    String[] res = tmp.split("\r\n>");

                    result = (res[res.length - 1] + "\r\n>").getBytes();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
        } finally {
            directWriteAndReadLock.unlock();
        }
        return result;
    }
}
