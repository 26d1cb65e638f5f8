/*
 * Connects climate units, reached through providers on two channels, to Modbus-style devices.
 * create builds the one shared gateway. IOOpen assigns register addresses to every unit, writes
 * their values to each device and starts one polling thread per provider that has units, plus a
 * schedule worker. Each polling thread sends queued unit writes through its provider, then queries
 * status and publishes changed values to the devices and the callback; device callbacks and
 * write() turn incoming changes back into queued provider writes. Search threads refill the
 * per-channel unit maps, and a static list keeps recent log lines.
 */
package com.valnenor.gateway;

import com.rentalio.utils.DateUtils;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.oblaria.modbus.slave.IOModbusSlave;
import com.prirotix.io.IOModule;
import com.prirotix.io.IONative;
import com.utils.log.IOLog;
import com.valnenor.provider.IOProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The isOpened() and close() calls used throughout are inherited rather than declared here; IOOpen
 * and IOClose override hooks of IONative.
 */
public final class IOGateway extends IONative {
    /**
     * The one gateway made by create; null before create and after destroy.
     */
    static IOGateway instance;

    /**
     * Serializes create and destroy, so the initialized check and the instance assignment happen
     * together.
     */
    static ReentrantLock instanceLock = new ReentrantLock();

    /**
     * Set by create and cleared by destroy; while it is true a second create throws.
     */
    static boolean isInitialized = false;
    /**
     * Newest-first list of recent log entries, shared by all gateways and filled by the static log
     * listener below.
     */
    static IOErrorList errors = new IOErrorList();

    /**
     * Static callback told about each unit matched by a status query; it is shared across
     * instances, and null means nobody is told.
     */
    static UnitHandler unitListener = null;

    static {
        // Registers one log listener when the class loads. Info, debug and event logs are ignored,
        // while plain, warning, error and system-error logs become IOError entries.
        IOLog.addLogListener(new IOLog.IOLogEventHandler() {
            @Override
            public void onLog(String log) {
                IOError error = new IOError(new GregorianCalendar().getTime(), log, log);
                // Trimming runs before the insert, so the list tops out at 101 entries: at 100
                // nothing is removed and the add makes 101; at 101 the oldest is dropped and the
                // add restores 101.
                if (errors.size() > 100) {
                    errors.remove(errors.size() - 1);
                }
                // Inserting at index 0 keeps the list newest first, which is why the trim above
                // drops from the end.
                errors.add(0, error);
            }

            @Override
            public void onLogI(String log) {

            }

            @Override
            public void onLogD(String log) {

            }

            @Override
            public void onLogW(String log) {
                IOError error = new IOError(new GregorianCalendar().getTime(), log, log);
                if (errors.size() > 100) {
                    errors.remove(errors.size() - 1);
                }
                errors.add(0, error);
            }

            @Override
            public void onLogE(String error1) {
                IOError error = new IOError(new GregorianCalendar().getTime(), error1, error1);
                if (errors.size() > 100) {
                    errors.remove(errors.size() - 1);
                }
                errors.add(0, error);

            }

            @Override
            public void onLogEvent(IOLog.LOG_TYPE logType, String tag, String log) {
            }

            @Override
            public void onLogSystemError(String error0, String error1) {
                // System errors keep both strings; the other handlers pass the same text twice.
                IOError error = new IOError(new GregorianCalendar().getTime(), error0, error1);
                if (errors.size() > 100) {
                    errors.remove(errors.size() - 1);
                }
                errors.add(0, error);
            }
        });
    }

    IOAdvanced ioDeviceCount;
    IOGatewayCallback listener;
    List<IOProvider> providers;
    List<IODevice> devices;
    /**
     * Both schedule loops read this on every pass; setting it to false makes them end.
     */
    boolean scheduleEnable = true;
    /**
     * Milliseconds each polling thread sleeps after a status query; the default of 10 gives a 10
     * ms gap between cycles.
     */
    int queryTimeOut = 10;

    /**
     * Held for the whole of reSearch and reSearchAsync, so two searches cannot start at once.
     */
    ReentrantLock searchLock = new ReentrantLock();
    /**
     * Held by IOOpen and IOClose, so opening and closing never overlap.
     */
    ReentrantLock stateLock = new ReentrantLock();

    /**
     * One polling thread per provider channel that had units at open time. It is filled in IOOpen
     * and joined and cleared in IOClose; a channel with no entry here gets no writes.
     */
    HashMap<IOProviderChannel, IOGatewayThread> ioGatewayThread = new HashMap<>();
    /**
     * Units per provider channel, keyed by unique id. The channel keys are fixed in the
     * constructor, reloadUnits and search fill the inner maps, and IOClose empties them.
     */
    HashMap<IOProviderChannel, HashMap<String, IOUnit>> unitList = new HashMap<>();
    /**
     * Devices opened in IOOpen. writeBus writes to this list, not to devices, so nothing reaches a
     * device until IOOpen has added it.
     */
    List<IODevice> deviceList = new ArrayList<>();

    /**
     * Replaced on every open; search threads bind to whichever instance is current when they are
     * created.
     */
    IOSearchResult searchResult = new IOSearchResult();
    IOGatewayScheduleWorker scheduleWorker = null;

    /**
     * Broadcast units built in IOOpen; a write to one is copied to every matching indoor unit on
     * its channel.
     */
    IOUnit broadCastChannel1Unit = null;
    IOUnit broadCastChannel2Unit = null;
    /**
     * Slave id for channel 1, taken from the first Modbus slave device; channel 2 uses this value
     * plus one. It stays 0 when no such device is given.
     */
    Integer modBusId = 0;
    List<IOSchedule> schedules = new ArrayList<>();
    /**
     * While true, each polling thread waits in one-second steps after its status query instead of
     * starting the next cycle.
     */
    boolean pause = false;
    /**
     * When false, setModBusAddress returns at once and units keep whatever addresses they already
     * had.
     */
    boolean createModBusAddressList = true;

    /**
     * Stores the inputs, picks the slave id and creates an empty unit map for each provider's
     * channel. Providers that share a channel end up sharing one empty map.
     */
    private IOGateway(List<IOProvider> listActions, List<IODevice> devices, IOGatewayCallback callbackListener) {
        this.providers = listActions;
        this.listener = callbackListener;
        this.devices = devices;

        // Only the first slave counts; the loop breaks on it.
        for (IODevice device : devices) {
            if (device instanceof IOModbusSlave) {
                modBusId = ((IOModbusSlave) device).getBusId();
                break;
            }
        }

        for (IOProvider actionItem : listActions) {
            unitList.put(actionItem.getChannel(), new HashMap<String, IOUnit>());
        }
    }

    public void setSearchTimeout(int timeout) {
        // Any exception is swallowed, so when one provider fails, the providers after it keep
        // their old timeout.
        try {

            for (IOProvider provider :
                    providers) {
                provider.setSearchTimeOut(timeout);
            }
        } catch (Exception es) {

        }
    }

    /**
     * Static, so it replaces the handler for every gateway instance.
     */
    public static void setUnitListener(UnitHandler unitListener) {
        IOGateway.unitListener = unitListener;
    }

    public boolean isPaused() {
        return pause;
    }

    public void pause() {
        this.pause = true;
    }

    public void resume() {
        this.pause = false;
    }

    public IOUnit getBroadCastChannel1Unit() {
        return broadCastChannel1Unit;
    }

    public IOUnit getBroadCastChannel2Unit() {
        return broadCastChannel2Unit;
    }

    public boolean isScheduleEnable() {
        return scheduleEnable;
    }

    public boolean isCreateModBusAddressList() {
        return createModBusAddressList;
    }

    public void setCreateModBusAddressList(boolean createModBusAddressList) {
        this.createModBusAddressList = createModBusAddressList;
    }

    public void setScheduleEnable(boolean scheduleEnable) {
        this.scheduleEnable = scheduleEnable;
    }

    public int getQueryTimeOut() {
        return queryTimeOut;
    }

    public void setQueryTimeOut(int queryTimeOut) {
        this.queryTimeOut = queryTimeOut;
    }

    /**
     * Returns the shared static list itself, so callers see new entries as they are logged.
     */
    public static IOErrorList getErrors() {
        return errors;
    }

    /**
     * Builds the single instance under instanceLock. The flag is set before the constructor runs,
     * so if the constructor throws, the flag stays set and later calls are refused as already
     * started.
     */
    public static void create(List<IOProvider> listActions, List<IODevice> devices, IOGatewayCallback callbackListener) throws ExceptionInInitializerError, IOException {
        try {
            instanceLock.lock();
            if (isInitialized) {
                // A second create while the gateway exists is refused with this error rather than
                // replacing the instance.
                throw new ExceptionInInitializerError("Gateway already started!!!");
            }

            isInitialized = true;
            instance = new IOGateway(listActions, devices, callbackListener);
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Read without instanceLock; it returns null before create and after destroy.
     */
    public static IOGateway getInstance() {
        return instance;
    }

    /**
     * Closes and drops the instance under instanceLock, and does nothing when no gateway exists.
     * If close throws, the flag and the instance stay as they were.
     */
    public static void destroy() throws IOException {
        try {
            instanceLock.lock();
            if (isInitialized) {
                instance.close();
                isInitialized = false;
                instance = null;
            }
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Replaces the unit set. The gateway is closed first, every channel map is emptied, and then
     * only units that are available and enabled, and whose channel has a provider map, are added.
     * A null list leaves all maps empty, and a unit with a repeated unique id overwrites the
     * earlier one.
     */
    public void reloadUnits(List<IOUnit> unitList) throws IOException {
        close();

        for (HashMap<String, IOUnit> val :
                this.unitList.values()) {
            val.clear();
        }

        if (unitList != null) {
            for (IOUnit unit :
                    unitList) {
                if (unit.isAvailable()
                        && unit.isEnable()
                ) {
                    HashMap<String, IOUnit> listUnit = this.unitList.get(unit.getChannel());
                    if (listUnit != null) {
                        listUnit.put(unit.getUniqueId(), unit);
                    }
                }
            }
        }
    }

    public IOSearchResult getSearchResult() {
        return searchResult;
    }

    /**
     * Returns the live maps, not a copy, so callers see changes made by the polling and search
     * threads, and any changes they make affect the gateway.
     */
    public final HashMap<IOProviderChannel, HashMap<String, IOUnit>> getUnits() {
        return unitList;
    }

    public IOGatewayCallback getListener() {
        return listener;
    }

    public void setListener(IOGatewayCallback listener) {
        this.listener = listener;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        try {
            stateLock.lock();
            try {
                if (listener != null) {
                    listener.onOpening(this);
                }

                // A new result object on each open; search threads made earlier keep the old one.
                searchResult = new IOSearchResult();

                IOLog.log("VFace starting...");


                for (HashMap<String, IOUnit> listUnit : unitList.values()) {
                    for (IOUnit unit :
                            listUnit.values()) {
                        // Old detail values and connected state are dropped so that fresh queries
                        // rebuild them.
                        unit.getDetailValues().clear();
                        unit.getConnected().reset();
                    }
                }

                // Uid 1000 puts the broadcast unit's base register at 1000 * 32 = 32000 in
                // setModBusAddress, the same register given to its DEVICE_COUNT value.
                broadCastChannel1Unit = new IOUnit("1000", IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
                broadCastChannel1Unit.setBroadCast(true);
                IOAdvanced deviceCount = new IOAdvanced("1000", "DEVICE_COUNT", "0", "0");
                // The unit count is read-only at register 32000 under the channel 1 slave id.
                deviceCount.getAddressList().add(new IOAddress(String.valueOf(modBusId), "32000", IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
                broadCastChannel1Unit.getDetailValues().put("DEVICE_COUNT", deviceCount);

                setModBusAddress(broadCastChannel1Unit);

                broadCastChannel2Unit = new IOUnit("1000", IOProviderChannel.CHANNEL_2, IOUnitType.INDOOR);

                deviceCount = new IOAdvanced("1000", "DEVICE_COUNT", "0", "0");
                // Channel 2 uses slave id modBusId + 1, for example 6 when modBusId is 5.
                deviceCount.getAddressList().add(new IOAddress(String.valueOf(modBusId + 1), "32000", IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
                broadCastChannel2Unit.getDetailValues().put("DEVICE_COUNT", deviceCount);
                broadCastChannel2Unit.setBroadCast(true);
                setModBusAddress(broadCastChannel2Unit);

                for (IOProvider action :
                        this.providers) {

                    // Only channels that have units get a polling thread, and write() and
                    // writeVrfToBus find threads by this channel key.
                    if (unitList.get(action.getChannel()).size() > 0) {
                        for (IOUnit unit :
                                unitList.get(action.getChannel()).values()) {
                            // Each unit is tagged with its provider's brand before the thread
                            // starts.
                            unit.setBrands(action.getBrand());
                        }

                        IOGatewayThread thread = new IOGatewayThread(action);
                        thread.start();

                        ioGatewayThread.put(action.getChannel(), thread);
                    } else {
                        // a provider without units is only opened and closed again
                        try {
                            action.open();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                action.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                if (listener != null) {
                    listener.onOpened(IOGateway.this);
                }

                // The English locale gives a dot as the decimal separator, whatever the system
                // locale is.
                NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);

                // Counts the available, enabled indoor units on each channel for the broadcast
                // DEVICE_COUNT values.
                int channel1Count = 0;
                int channel2Count = 0;

                for (HashMap<String, IOUnit> listUnit : unitList.values()) {
                    for (IOUnit unit :
                            listUnit.values()) {
                        if (unit.isAvailable()
                                && unit.isEnable()) {
                            if (unit.getChannel() == IOProviderChannel.CHANNEL_1
                                    && unit.getUnitType() == IOUnitType.INDOOR) {
                                channel1Count++;
                            } else if (unit.getChannel() == IOProviderChannel.CHANNEL_2
                                    && unit.getUnitType() == IOUnitType.INDOOR) {
                                channel2Count++;
                            }
                        }
                    }
                }


                if (devices != null) {
                    for (IODevice device :
                            devices) {
                        // Each device is opened before any value is written to it.
                        device.open();

                        for (HashMap<String, IOUnit> listUnit : unitList.values()) {
                            for (IOUnit unit :
                                    listUnit.values()) {
                                if (unit.isAvailable()
                                        && unit.isEnable()) {
                                    // Addresses are assigned again for every device; with
                                    // createModBusAddressList false, the units keep their existing
                                    // addresses.
                                    setModBusAddress(unit);
                                    // Each value is bound to its owning unit before the device
                                    // sees it.
                                    unit.getConnected().setUnit(unit);
                                    device.write(unit.getConnected());

                                    unit.getOnOff().setUnit(unit);
                                    device.write(unit.getOnOff());

                                    unit.getModValue().setUnit(unit);
                                    device.write(unit.getModValue());

                                    unit.getFanValue().setUnit(unit);
                                    device.write(unit.getFanValue());

                                    unit.getRoomTemp().setUnit(unit);
                                    device.write(unit.getRoomTemp());

                                    unit.getSetTemp().setUnit(unit);
                                    device.write(unit.getSetTemp());

                                    unit.getSwing().setUnit(unit);
                                    device.write(unit.getSwing());

                                    unit.getErrorCode().setUnit(unit);
                                    device.write(unit.getErrorCode());


                                }
                            }
                        }

                        if (broadCastChannel1Unit != null) {
                            device.write(broadCastChannel1Unit.getConnected());
                            device.write(broadCastChannel1Unit.getOnOff());
                            device.write(broadCastChannel1Unit.getModValue());
                            device.write(broadCastChannel1Unit.getFanValue());
                            device.write(broadCastChannel1Unit.getRoomTemp());
                            device.write(broadCastChannel1Unit.getSetTemp());
                            device.write(broadCastChannel1Unit.getSwing());
                            device.write(broadCastChannel1Unit.getErrorCode());
                            (broadCastChannel1Unit.getDetailValues().get("DEVICE_COUNT"))
                                    .forceValue(format.format(channel1Count / 10.0))
                                    .commit();
                            // The count written here was forced and committed just above, divided
                            // by ten, so 12 indoor units on channel 1 are stored as "1.2".
                            device.write((IOValue) broadCastChannel1Unit.getDetailValues().get("DEVICE_COUNT"));
                        }

                        if (broadCastChannel2Unit != null) {
                            device.write(broadCastChannel2Unit.getConnected());
                            device.write(broadCastChannel2Unit.getOnOff());
                            device.write(broadCastChannel2Unit.getModValue());
                            device.write(broadCastChannel2Unit.getFanValue());
                            device.write(broadCastChannel2Unit.getRoomTemp());
                            device.write(broadCastChannel2Unit.getSetTemp());
                            device.write(broadCastChannel2Unit.getSwing());
                            device.write(broadCastChannel2Unit.getErrorCode());
                            (broadCastChannel2Unit.getDetailValues().get("DEVICE_COUNT"))
                                    .forceValue(format.format(channel2Count / 10.0))
                                    .commit();
                            device.write((IOValue) broadCastChannel2Unit.getDetailValues().get("DEVICE_COUNT"));
                        }

                        // Only devices that reach this point are in deviceList and receive later
                        // writeBus calls.
                        deviceList.add(device);
                        // Device changes flow back through this callback. Writes to broadcast
                        // units are fanned out, writes to enabled, available and connected units
                        // are queued for the provider, and writes to any other unit are rolled
                        // back. Values not owned by a unit are simply committed.
                        device.addListener(new IODevice.OnCallbackListener() {
                            @Override
                            public void onCallback(IOValue value, IOModule module) {
                                if (module != null && module instanceof IOUnit) {
                                    IOUnit unit = (IOUnit) module;

                                    if (unit.isBroadCast()) {
                                        writeVrfToBus(unit);
                                    } else if (unit.isEnable()
                                            && unit.isAvailable()
                                            && unit.getConnected().getValue()

                                    ) {
                                        writeVrfToBus(unit);
                                    } else {
                                        value.rollback();
                                    }
                                } else {
                                    value.commit();
                                }
                            }
                        });
                    }
                }

                // The schedule worker starts last, once units and devices are in place, and loops
                // only while the gateway is open and scheduling is enabled.
                scheduleWorker = new IOGatewayScheduleWorker();
                scheduleWorker.start();

                IOLog.log("VFace started");

                return true;
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string

                // The trace goes to standard error before the exception is rethrown to the caller;
                // the outer finally still releases stateLock.
                System.err.println(sStackTrace);

                throw ex;
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    protected boolean IOClose() throws IOException {
        IOLog.log("VFace stoping...");

        try {
            stateLock.lock();
            if (scheduleWorker != null) {
                try {
                    scheduleWorker.join();
                } catch (Exception es) {
                    IOLog.logE(es);
                }
            }

            if (devices != null) {
                for (IODevice device :
                        devices) {
                    device.close();
                }
            }

            if (listener != null) {
                listener.onClosing(this);
            }
            for (IOGatewayThread thread : ioGatewayThread.values()) {
                try {
                    // Each polling thread closes its own provider on the way out, so no provider
                    // is closed here.
                    thread.join();
                } catch (InterruptedException e) {
                    IOLog.logE(e);
                }
            }

            ioGatewayThread.clear();

            if (listener != null) {
                listener.onClosed(this);
            }

            // Units are dropped on close, so reopening needs reloadUnits or a search to fill the
            // maps again.
            for (HashMap<String, IOUnit> list : unitList.values()) {
                list.clear();
            }

            schedules.clear();

            // With deviceList empty, later writeBus calls reach no device.
            deviceList.clear();

            IOLog.log("VFace stoped");
        } finally {
            stateLock.unlock();
        }

        return true;
    }

    /**
     * Closes the gateway and starts a search on a new thread, returning without waiting. The close
     * happens before the already-searching check, so a call made during a running search still
     * closes the gateway but starts no second search.
     */
    public void reSearchAsync() throws IOException {
        try {
            searchLock.lock();

            close();

            if (searchResult.isSearching()) {
                return;
            }


            // The search is marked as running here, under searchLock, so a second caller sees it
            // as running before the thread starts.
            searchResult.setSearching(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    searchTask();
                }
            }).start();
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * Searches all providers in parallel, one thread each, and waits for all of them before
     * marking the search finished. The result is reset right after searching ends, before
     * onSearchStoped is called.
     */
    private void searchTask() {
        IOLog.log("Search Start");

        searchResult.setSearching(true);

        List<IOGatewayReSearchThread> reSearchThreads = new ArrayList<>();
        if (listener != null) {
            listener.onSearchStarted(IOGateway.this);
        }

        for (IOProvider action :
                this.providers) {
            IOGatewayReSearchThread reSearchThread = new IOGatewayReSearchThread(action);
            reSearchThreads.add(reSearchThread);
            reSearchThread.start();
        }

        // Joins every search thread; an interrupt is logged and the loop moves on to the next
        // thread.
        for (IOGatewayReSearchThread thread : reSearchThreads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }
        }


        searchResult.setSearching(false);
        searchResult.reset();

        if (listener != null) {
            listener.onSearchStoped(IOGateway.this);
        }

        IOLog.log("Search End");

    }

    /**
     * Blocking search: it runs searchTask on its own thread but joins it while holding searchLock
     * the whole time, so reSearchAsync callers wait until it ends. It returns at once, without
     * closing, if a search is already running.
     */
    public void reSearch() throws IOException {

        try {
            searchLock.lock();
            if (searchResult.isSearching()) {
                return;
            }

            IOLog.log("Search Start");

            close();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    searchTask();
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                IOLog.logE(e);
            }

            IOLog.log("Search End");
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * Applies a requested status to a known unit and queues the unit for its provider. The unit
     * must exist on the status channel and be connected, available and enabled, or
     * IOUnitNotFoundException is thrown. The result says whether on/off, mode, fan or set
     * temperature changed.
     */
    public boolean write(IOUnitStatus status) throws IOUnitNotFoundException {
        boolean find = false;

        IOUnit orUnit = unitList.get(status.getChannel()).get(status.getUniqueId());

        if (orUnit != null && orUnit.getConnected().getValue() && orUnit.isAvailable() && orUnit.isEnable()) {
            find = true;
        }

        if (!find) {
            throw new IOUnitNotFoundException();
        }

        boolean changed = false;

        // Each field is skipped while a schedule holds its lock. Otherwise a differing value
        // commits any pending change, sets the new value and opens a transaction, and counts as
        // changed when beginTransaction returns non-null. Example: requesting on/off true for an
        // unlocked unit that is off gives true; requesting its current value gives false.
        changed |= orUnit.getOnOff().isLocked() ? false : (!orUnit.getOnOff().getValue().equals(status.getOnOff())
                && orUnit.getOnOff()
                .commit()
                .setValue(status.getOnOff())
                .beginTransaction() != null);

        changed |= orUnit.getModValue().isLocked() ? false : (!orUnit.getModValue().getValue().equals(status.getModValue())
                && orUnit.getModValue()
                .commit()
                .setValue(status.getModValue())
                .beginTransaction() != null);

        changed |= orUnit.getFanValue().isLocked() ? false : (!orUnit.getFanValue().getValue().equals(status.getFanValue())
                && orUnit.getFanValue()
                .commit()
                .setValue(status.getFanValue())
                .beginTransaction() != null);

        changed |= orUnit.getSetTemp().isLocked() ? false : (!orUnit.getSetTemp().getValue().equals(status.getSetTemp())
                && orUnit.getSetTemp()
                .commit()
                .setValue(status.getSetTemp())
                .beginTransaction() != null);

        IOGatewayThread thread = ioGatewayThread.get(orUnit.getChannel());

        // Decided by the brand of the provider serving this unit's channel; false when the channel
        // has no polling thread.
        boolean isSendWindVaneBroadCast = thread != null && (thread.provider.getBrand() == IOVRFBrands.Daikin || thread.provider.getBrand() == IOVRFBrands.Hitachi);

        // these brands always get the swing value sent; the swing change is not part of the result
        boolean swingChanged = (isSendWindVaneBroadCast
                || !orUnit.getSwing().isLocked() && !orUnit.getSwing().getValue().equals(status.getSwing()))
                && (orUnit.getSwing()
                .commit()
                .setValue(status.getSwing())
                .beginTransaction() != null | isSendWindVaneBroadCast);


        // Either kind of change queues the unit on its channel's polling thread through
        // writeVrfToBus.
        if (changed || swingChanged) {
            writeVrfToBus(orUnit);
        }

        return changed;
    }


    /**
     * Routes a changed unit to the providers. A broadcast unit's values are copied into each
     * matching indoor unit, which is queued when anything was set, and the broadcast values are
     * committed afterwards. Any other unit is queued on its own channel's thread, or not sent when
     * that channel has no thread.
     */
    public void writeVrfToBus(IOUnit orUnit) {
        if (orUnit.isBroadCast()) {
            boolean changed;
            // The unit loop runs once per gateway thread, and each unit is changed and queued only
            // on the thread of its own channel.
            for (IOGatewayThread listenerThread : ioGatewayThread.values()) {
                for (HashMap<String, IOUnit> unitList :
                        this.unitList.values()) {
                    for (IOUnit unit :
                            unitList.values()) {
                        changed = false;
                        // Targets only available, enabled indoor units on the broadcast unit's
                        // channel that are served by this thread; fields that are locked keep
                        // their schedule values.
                        if (unit.isAvailable()
                                && unit.isEnable()
                                && unit.getUnitType() == IOUnitType.INDOOR
                                && unit.getChannel() == orUnit.getChannel()
                                && listenerThread != null
                                && listenerThread.provider.getChannel() == unit.getChannel()
                        ) {
                            if (!unit.getOnOff().isLocked() && !unit.getOnOff().getValue().equals(orUnit.getOnOff().getValue())) {
                                unit.getOnOff()
                                        .setModBusValue(orUnit.getOnOff().getValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            if (!unit.getModValue().isLocked() && !unit.getModValue().getValue().equals(orUnit.getModValue().getValue())) {
                                unit.getModValue()
                                        .setModBusValue(orUnit.getModValue().getValue().intValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            if (!unit.getFanValue().isLocked() && !unit.getFanValue().getValue().equals(orUnit.getFanValue().getValue())) {
                                unit.getFanValue()
                                        .setModBusValue(orUnit.getFanValue().getValue().intValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            // Numeric fields are passed on as int, so a set temperature of 23.5 on
                            // the broadcast unit arrives at each target as 23.
                            if (!unit.getSetTemp().isLocked() && !unit.getSetTemp().getValue().equals(orUnit.getSetTemp().getValue())) {
                                unit.getSetTemp()
                                        .setModBusValue(orUnit.getSetTemp().getValue().intValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            // Room temperature is copied only for the brand checked here.
                            if (listenerThread.provider.getBrand() == IOVRFBrands.Mitsubishi
                                    && !unit.getRoomTemp().isLocked()
                                    && !unit.getRoomTemp().getValue().equals(orUnit.getRoomTemp().getValue())) {
                                unit.getRoomTemp()
                                        .setModBusValue(orUnit.getRoomTemp().getValue().intValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            boolean isSendWindVaneBroadCast = listenerThread.provider.getBrand() == IOVRFBrands.Daikin
                                    || listenerThread.provider.getBrand() == IOVRFBrands.Hitachi;

                            // For the brands checked here, swing is set on every matching unit
                            // whether it differs or is locked, so each such unit is queued on
                            // every broadcast.
                            if (isSendWindVaneBroadCast
                                    || !unit.getSwing().isLocked() && !unit.getSwing().getValue().equals(orUnit.getSwing().getValue())) {
                                unit.getSwing()
                                        .setValue(orUnit.getSwing().getValue().intValue())
                                        .beginTransaction();
                                changed = true;
                            }

                            // The unit is queued only if at least one field was set, and the
                            // thread sends its pending values later.
                            if (changed) {
                                listenerThread.write(unit);
                            }
                        }
                    }
                }
            }

            // Committing the broadcast unit's own values ends its transactions once they have been
            // copied out.
            orUnit.getOnOff().commit();
            orUnit.getModValue().commit();
            orUnit.getFanValue().commit();
            orUnit.getSetTemp().commit();
            orUnit.getSwing().commit();
        } else {
            // A non-broadcast unit goes straight to its channel's queue; with no thread for that
            // channel, the write is not sent.
            IOGatewayThread thread = ioGatewayThread.get(orUnit.getChannel());

            if (thread != null) {
                thread.write(orUnit);
            }
        }
    }


    /**
     * Publishes each value of a provider write result in list order.
     */
    private void writeBus(List<IOValue> data) {
        for (IOValue ioValue : data) {
            writeBus(ioValue);
        }
    }

    /**
     * Tells the listener once per value, then, for each opened device, tells the listener again
     * and writes the value. onValueChanged therefore fires once per device, and not at all when no
     * device is open. Listener exceptions are logged and do not stop the device write.
     */
    private void writeBus(IOValue value) {
        if (listener != null) {
            try {
                listener.onUnitChanged(value.getModule(), value);
            } catch (Exception es) {
                IOLog.logE(es);
            }
        }

        for (IODevice device :
                deviceList) {

            if (listener != null) {
                try {
                    listener.onValueChanged(value);
                } catch (Exception es) {
                    IOLog.logE(es);
                }
            }

            device.write(value);
        }
    }

    /**
     * Applies one status query. Each unit in every channel is matched to the first status with the
     * same unique id, whatever its channel, then updated and reported to the static unit listener.
     * Every unit, matched or not, then has its connection timeout checked, even when data is null
     * or empty.
     */
    private void writeBusToVrf(List<IOUnitStatus> data) {
        for (HashMap<String, IOUnit> map : unitList.values()) {
            for (IOUnit unit : map.values()) {
                if (data != null && data.size() > 0) {
                    for (IOUnitStatus status :
                            data) {
                        if (unit.getUniqueId().equals(status.getUniqueId())) {
                            writeBusToVrf(status);

                            if (unitListener != null) {
                                unitListener.onUnit(unit);
                            }

                            break;
                        }
                    }
                }
                // A unit that timed out while marked connected is forced to disconnected and
                // published once; later passes see false and publish nothing.
                if (unit.getConnected().isTimeOut()) {
                    if (unit.getConnected().getValue()) {
                        unit.getConnected().forceValue(false);
                        writeBus(unit.getConnected());
                    }
                }
            }
        }
    }

    /**
     * Copies one status into its unit and publishes only the values that changed, and a status
     * with an unknown unique id is ignored. Values with an open transaction are skipped, so a poll
     * does not overwrite a write that is still on its way to the provider.
     */
    private void writeBusToVrf(IOUnitStatus data) {
        HashMap<String, IOUnit> list = unitList.get(data.getChannel());
        if (list.containsKey(data.getUniqueId())) {
            IOUnit orUnit = list.get(data.getUniqueId());
            orUnit.setModel(data.getModel());
            // A null on/off in the status leaves the stored value alone.
            if (data.getOnOff() != null) {
                if (!orUnit.getOnOff().isTransactionLocked()) {
                    if (orUnit.getOnOff().getValue() == null || !orUnit.getOnOff().getValue().equals(data.getOnOff())) {
                        orUnit.getOnOff().forceValue(data.getOnOff());
                        writeBus(orUnit.getOnOff());
                    }
                }
            }
            if (!orUnit.getModValue().isTransactionLocked()) {
                if (orUnit.getModValue().getValue() == null || !orUnit.getModValue().getValue().equals(data.getModValue())) {
                    orUnit.getModValue().forceValue(data.getModValue());
                    writeBus(orUnit.getModValue());
                }
            }
            if (!orUnit.getFanValue().isTransactionLocked()) {
                // Fan also waits while an on/off write is pending.
                if (!orUnit.getOnOff().isTransactionLocked()) {
                    if (orUnit.getFanValue().getValue() == null || !orUnit.getFanValue().getValue().equals(data.getFanValue())) {
                        orUnit.getFanValue().forceValue(data.getFanValue());
                        writeBus(orUnit.getFanValue());
                    }
                }
            }
            if (!orUnit.getSetTemp().isTransactionLocked()) {
                if (orUnit.getSetTemp().getValue() == null || !orUnit.getSetTemp().getValue().equals(data.getSetTemp())) {
                    orUnit.getSetTemp().forceValue(data.getSetTemp());
                    writeBus(orUnit.getSetTemp());
                }
            }
            if (!orUnit.getRoomTemp().isTransactionLocked()) {
                if (orUnit.getRoomTemp().getValue() == null || !orUnit.getRoomTemp().getValue().equals(data.getRoomTemp())) {
                    orUnit.getRoomTemp().forceValue(data.getRoomTemp());
                    writeBus(orUnit.getRoomTemp());
                }
            }
            if (!orUnit.getSwing().isTransactionLocked()) {
                if (orUnit.getSwing().getValue() == null || !orUnit.getSwing().getValue().equals(data.getSwing())) {
                    orUnit.getSwing().forceValue(data.getSwing());
                    writeBus(orUnit.getSwing());
                }
            }
            if (!orUnit.getErrorCode().isTransactionLocked()) {
                if (orUnit.getErrorCode().getValue() == null || !orUnit.getErrorCode().getValue().equals(data.getErrorCode())) {
                    orUnit.getErrorCode().forceValue(data.getErrorCode());
                    writeBus(orUnit.getErrorCode());
                }
            }
            // A connected state that is unchanged, or held by a transaction, is not published, but
            // a connected status still forces the value to true.
            if (!orUnit.getConnected().isTransactionLocked()
                    && (orUnit.getConnected().getValue() == null || !orUnit.getConnected().getValue().equals(data.isConnected()))) {
                orUnit.getConnected().forceValue(data.isConnected());
                writeBus(orUnit.getConnected());
            } else {
                if (data.isConnected()) {
                    orUnit.getConnected().forceValue(data.isConnected());
                }
            }

            // Detail values get consecutive read-only registers after the unit's six main ones, in
            // the detail map's iteration order. For indoor uid 3 they start at 6 + 3 * 32 = 102,
            // then 103 and so on; for outdoor uid 3 they start at 32032 + 2 + 96 = 32130. A
            // non-numeric uid makes parseInt throw out of this method.
            if (data.getDetails() != null && data.getDetails().size() > 0) {
                int modBusAddress;
                if (orUnit.getUnitType() == IOUnitType.OUTDOOR) {
                    modBusAddress = 32032 + 2 + Integer.parseInt(orUnit.getUid()) * 32;
                } else {
                    modBusAddress = 6 + Integer.parseInt(orUnit.getUid()) * 32;
                }

                for (String key : orUnit.getDetailValues().keySet()) {
                    IOAdvanced advanced = orUnit.getDetailValues().get(key);
                    // The slave id is modBusId on channel 1 and modBusId + 1 on channel 2.
                    advanced.getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress), IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
                    modBusAddress++;

                    // Every detail value is republished whenever a status carries details, whether
                    // it changed or not.
                    writeBus(advanced);
                }
            }
        }
    }


    /**
     * Gives each of a unit's values its register addresses. The base is uid * 32, plus 32032 for
     * outdoor units. Indoor uid 3 gives base 96: on/off and fan are read-write at 96, mode at 97,
     * swing at 98 and set temperature at 99, while connected and room temperature are read-only at
     * 96 and the error code at 97. Outdoor uid 2 gives 64 + 32032 = 32096.
     */
    private void setModBusAddress(IOUnit orUnit) {
        if (!createModBusAddressList) {
            return;
        }

        try {
            Integer modBusAddress = Integer.parseInt(orUnit.getUid()) * 32;
            if (orUnit.getUnitType() == IOUnitType.OUTDOOR) {
                // Outdoor units are also marked with the outdoor property here.
                orUnit.setProperty(IOUnitProperty.OUTDOOR);
                modBusAddress += 32032;
            }

            // Broadcast units get no connected, room temperature or error code address, and their
            // read-write addresses use the broadcast address type.
            if (!orUnit.isBroadCast()) {
                orUnit.getConnected().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), modBusAddress.toString(), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));

            }

            orUnit.getOnOff().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), modBusAddress.toString(), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READWRITE));
            orUnit.getFanValue().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), modBusAddress.toString(), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READWRITE));
            orUnit.getModValue().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 1), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READWRITE));
            orUnit.getSwing().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 2), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READWRITE));
            orUnit.getSetTemp().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 3), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READWRITE));


            if (orUnit.getUnitType() != IOUnitType.OUTDOOR) {
                if (!orUnit.isBroadCast()) {
                    orUnit.getRoomTemp().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
                }
            }

            if (!orUnit.isBroadCast()) {
                orUnit.getErrorCode().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 1), orUnit.isBroadCast() ? IOAddressType.MODBUS_BOADCAST_ADDR : IOAddressType.MODBUS_ADDR, IOCommandType.READONLY));
            }

            // Indoor units also get read-only feedback addresses shifted up by one: on/off at base
            // + 1, fan at + 2, mode at + 3, swing at + 4 and set temperature at + 5, which for uid
            // 3 is 97 to 101.
            if (!orUnit.isBroadCast() && orUnit.getUnitType() == IOUnitType.INDOOR) {
                orUnit.getOnOff().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 1), IOAddressType.MODBUS_FEEDBACK_ADDR, IOCommandType.READONLY));
                orUnit.getFanValue().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 2), IOAddressType.MODBUS_FEEDBACK_ADDR, IOCommandType.READONLY));
                orUnit.getModValue().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 3), IOAddressType.MODBUS_FEEDBACK_ADDR, IOCommandType.READONLY));
                orUnit.getSwing().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 4), IOAddressType.MODBUS_FEEDBACK_ADDR, IOCommandType.READONLY));
                orUnit.getSetTemp().getAddressList().put(new IOAddress(String.valueOf(modBusId + (orUnit.getChannel() == IOProviderChannel.CHANNEL_2 ? 1 : 0)), String.valueOf(modBusAddress + 5), IOAddressType.MODBUS_FEEDBACK_ADDR, IOCommandType.READONLY));
            }
        } catch (Exception es) {
            IOLog.logE(es);
        }
    }

    /**
     * Builds a unit from a search status with every value set and committed, so it starts with no
     * pending transaction. If any step throws, it logs the error and returns null, and the search
     * loop then skips that status.
     */
    private IOUnit createUnit(IOUnitStatus status) {
        IOUnit unit = null;
        try {
            unit = new IOUnit(status.getUid(), status.getName(), status.getChannel(), status.getUnitType());
            unit.getConnected().setValue(status.isConnected()).beginTransaction().commit();
            unit.getOnOff().setValue(status.getOnOff()).beginTransaction().commit();
            unit.getFanValue().setValue(status.getFanValue()).beginTransaction().commit();
            unit.getModValue().setValue(status.getModValue()).beginTransaction().commit();
            unit.getSwing().setValue(status.getSwing()).beginTransaction().commit();
            unit.getSetTemp().setValue(status.getSetTemp()).beginTransaction().commit();
            unit.getRoomTemp().setValue(status.getRoomTemp()).beginTransaction().commit();
            unit.getErrorCode().setValue(status.getErrorCode()).beginTransaction().commit();
            return unit;
        } catch (Exception es) {
            IOLog.logE(es);
        }
        return null;
    }

    /**
     * Callback type for unitListener.
     */
    public interface UnitHandler {
        void onUnit(IOUnit unit);
    }

    /**
     * Applies unit schedules with two loops. An inner worker scans all units every 100 ms and
     * queues the units whose schedule is due, and this thread takes queued units every 200 ms and
     * applies them. Both loops stop when the gateway closes or scheduling is disabled, and run
     * joins the worker before ending.
     */
    class IOGatewayScheduleWorker extends Thread {
        /**
         * Guards scheduleHashMap and scheduleDeviceList, which the scan thread fills and run
         * drains.
         */
        ReentrantLock lock = new ReentrantLock();
        /**
         * Holds at most one pending schedule per unit, while scheduleDeviceList keeps the units in
         * arrival order.
         */
        HashMap<IOUnit, IOSchedule> scheduleHashMap = new HashMap<>();
        List<IOUnit> scheduleDeviceList = new ArrayList<>();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOpened() && scheduleEnable) {
                    try {
                        for (HashMap<String, IOUnit> unitList :
                                unitList.values()) {
                            for (IOUnit unit :
                                    unitList.values()) {
                                // A due schedule is queued by checkScheduleAndApply; a unit
                                // without schedules has its four values unlocked so that user
                                // writes reach them again.
                                if (unit.getSchedules().size() > 0) {
                                    for (IOSchedule schedule :
                                            unit.getSchedules()) {
                                        checkScheduleAndApply(unit, schedule);
                                    }
                                } else {
                                    unit.getOnOff().unlock();
                                    unit.getSetTemp().unlock();
                                    unit.getModValue().unlock();
                                    unit.getFanValue().unlock();
                                }
                            }
                        }

                        // If a pass throws, the exception is logged and the next pass starts at
                        // once, skipping this sleep.
                        Thread.sleep(100);
                    } catch (Exception es) {
                        IOLog.logE(es);
                    }
                }
            }
        });

        @Override
        public void run() {
            worker.start();

            while (isOpened() && scheduleEnable) {
                try {
                    // Drains the whole queue, one unit per step, before sleeping.
                    while (scheduleDeviceList.size() > 0 && isOpened()) {
                        lock.lock();

                        IOUnit unit = null;
                        IOSchedule schedule = null;

                        try {
                            // The unit and its schedule are removed under the lock, but apply runs
                            // outside it, so the scan thread is not held up while values are
                            // written.
                            unit = scheduleDeviceList.get(0);
                            schedule = scheduleHashMap.get(unit);

                            scheduleHashMap.remove(unit);
                            scheduleDeviceList.remove(unit);
                        } catch (Exception es) {

                        } finally {
                            lock.unlock();
                        }

                        apply(unit, schedule);
                    }

                    // The drain loop waits 200 ms between rounds; an exception skips this wait and
                    // is logged.
                    Thread.sleep(200);
                } catch (Exception es) {
                    IOLog.logE(es);
                }
            }

            try {
                worker.join();
            } catch (Exception es) {

            }
        }

        /**
         * Writes the schedule's chosen fields to an indoor unit and returns whether anything
         * changed; disconnected and non-indoor units are left alone. Each changed field is
         * unlocked, forced, locked again and given a transaction. The lock keeps write() and
         * broadcasts from overriding the field until the schedule stops matching.
         */
        private boolean apply(IOUnit unit, IOSchedule schedule) throws InterruptedException {
            boolean applay = false;

            if (unit.getUnitType() == IOUnitType.INDOOR) {
                if (!unit.getConnected().getValue()) {
                    return false;
                }

                // schedule field flags: 2 on/off, 4 mode, 16 set temperature, 8 fan
                if ((schedule.getScheduleFields() & 2) == 2) {
                    if (unit.getOnOff().getValue() == null
                            || !unit.getOnOff().getValue().equals(schedule.getOnOff())) {
                        // A change to on/off, mode or set temperature also forces the fan to Med,
                        // locked the same way.
                        unit.getOnOff()
                                .unlock()
                                .forceValue(schedule.getOnOff())
                                .lock()
                                .beginTransaction();

                        unit.getFanValue()
                                .unlock()
                                .forceValue(IOFanType.Med)
                                .lock()
                                .beginTransaction();

                        applay = true;
                    }
                }

                if ((schedule.getScheduleFields() & 4) == 4) {
                    if (unit.getModValue().getValue() == null
                            || !unit.getModValue().getValue().equals(schedule.getModType())) {
                        unit.getModValue()
                                .unlock()
                                .forceValue(schedule.getModType())
                                .lock()
                                .beginTransaction();

                        unit.getFanValue()
                                .unlock()
                                .forceValue(IOFanType.Med)
                                .lock()
                                .beginTransaction();
                        applay = true;
                    }
                }

                if ((schedule.getScheduleFields() & 16) == 16) {
                    if (unit.getSetTemp().getValue() == null
                            || !unit.getSetTemp().getValue().equals(schedule.getSetTemp().doubleValue())) {
                        unit.getSetTemp()
                                .unlock()
                                .forceValue(schedule.getSetTemp().doubleValue())
                                .lock()
                                .beginTransaction();

                        unit.getFanValue()
                                .unlock()
                                .forceValue(IOFanType.Med)
                                .lock()
                                .beginTransaction();
                        applay = true;
                    }
                }


                // Fan is checked last, so its own flag decides the final fan value after the Med
                // forced above. Example: with fields 2 | 8 = 10 turning the unit on, the fan is
                // first set to Med; if the schedule's fan type is also Med nothing more happens,
                // otherwise it is replaced and locked.
                if ((schedule.getScheduleFields() & 8) == 8) {
                    if (unit.getFanValue().getValue() == null
                            || !unit.getFanValue().getValue().equals(schedule.getFanType())) {
                        unit.getFanValue()
                                .unlock()
                                .forceValue(schedule.getFanType())
                                .lock()
                                .beginTransaction();
                        applay = true;
                    }
                }

                // Only a change queues the unit and records the schedule update time, so queueing
                // an already applied schedule again writes nothing.
                if (applay) {
                    writeVrfToBus(unit);
                    unit.setScheduleUpdateTime(DateUtils.getTickCount());
                }
            }
            return applay;
        }

        /**
         * Queues a unit once, and further schedules for it are dropped while it is pending. The
         * scan repeats every 100 ms, so a due schedule is offered again on later passes.
         */
        public void add(IOUnit unit, IOSchedule schedule) {
            try {
                lock.lock();

                if (scheduleHashMap.containsKey(unit)) {
                    return;
                }

                scheduleHashMap.put(unit, schedule);
                scheduleDeviceList.add(unit);
            } catch (Exception es) {

            } finally {
                lock.unlock();
            }
        }

        /**
         * Keeps only the hour, minute and second of the date on a fixed calendar day, the same one
         * used for the current time in checkScheduleAndApply, so the values compare by time of
         * day.
         */
        private Timestamp getTime(Date date) {
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(date);

            return new Timestamp(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0);
        }

        /**
         * Queues the unit when an active schedule covers both today and the current time, and
         * unlocks the unit's four values otherwise.
         */
        private boolean checkScheduleAndApply(IOUnit unit, IOSchedule schedule) {
            if (!schedule.isActive()) {
                return false;
            }

            GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
            // Calendar numbers Sunday as 1 and Saturday as 7. After subtracting one and mapping 0
            // to 7, Monday is 1 and Sunday is 7, the scale that schedule days are matched against.
            Integer day = now.get(Calendar.DAY_OF_WEEK) - 1;

            if (day == 0) {
                day = 7;
            }

            if (schedule.getDays().contains(day)) {
                Timestamp nowTime = new Timestamp(0, 0, 0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0);

                Date date = schedule.getTime();

                Date date2 = schedule.getFinishTime();

                Timestamp from = getTime(date);
                Timestamp to = getTime(date2);


                // Time type 1 uses only the start time, so from equals to and the window becomes
                // ten seconds below.
                if (schedule.getTimeType() == 1) {
                    to = getTime(schedule.getTime());
                }

                // A window that passes midnight gets a day added to its end, and also to the
                // current time when that is before the start. Example: 22:00 to 06:00 checked at
                // 02:00 becomes 22:00 to 30:00 with now at 26:00, which matches; checked at 12:00,
                // now becomes 36:00, past the end.
                if (to.getTime() < from.getTime()) {
                    to.setTime(to.getTime() + 24 * 60 * 60 * 1000);
                    if (nowTime.getTime() < from.getTime()) {
                        nowTime.setTime(nowTime.getTime() + 24 * 60 * 60 * 1000);
                    }
                } else if (from.getTime() == to.getTime()) {
                    // Equal start and finish times give a ten-second window from the start time.
                    to.setTime(to.getTime() + 10 * 1000);
                }

                // Time type 0 matches all day on the listed days.
                if ((from.getTime() <= nowTime.getTime()
                        && nowTime.getTime() <= to.getTime())

                        || schedule.getTimeType() == 0

                ) {
                    add(unit, schedule);

                    return true;
                }
            }

            // A schedule that is inactive, set for another day or outside its window releases the
            // four locks, so user writes apply again.
            unit.getOnOff().unlock();
            unit.getSetTemp().unlock();
            unit.getModValue().unlock();
            unit.getFanValue().unlock();

            return false;
        }
    }

    /**
     * Polling thread for one provider: while the gateway is open, it sends queued unit writes and
     * then queries status, in a loop.
     */
    class IOGatewayThread extends Thread {
        ReentrantLock waitingLock = new ReentrantLock();

        IOProvider provider;
        /**
         * Pending writes keyed by unique id and guarded by waitingLock; a unit waits here at most
         * once.
         */
        HashMap<String, IOUnit> waitingValues = new HashMap<>();

        public IOGatewayThread(IOProvider action) {
            this.provider = action;
        }

        /**
         * Queues a unit for sending when the gateway is open and the unit belongs to this channel,
         * is available and enabled, and is not already queued. The unit object itself is queued,
         * so changes made to it before the send go out with that single send.
         */
        public void write(IOUnit orUnit) {
            try {
                waitingLock.lock();

                if (isOpened() &&
                        unitList.get(provider.getChannel()).containsKey(orUnit.getUniqueId()) &&
                        !waitingValues.containsKey(orUnit.getUniqueId()) &&
                        orUnit.isAvailable() &&
                        orUnit.isEnable()
                ) {
                    waitingValues.put(orUnit.getUniqueId(), orUnit);
                }
            } finally {
                waitingLock.unlock();
            }

        }

        @Override
        public void run() {
            try {

                setName("RUN-" + provider.getChannel().toString());

                // Short start delay before the provider is opened; if open returns false, the
                // thread ends without polling.
                Thread.sleep(100);
                if (provider.open()) {
                    try {
                    while (isOpened()) {
                        IOUnit orUnit = null;
                        // Sends queued units one at a time, releasing the lock during each
                        // provider write so callers can keep queueing, and stops when the queue is
                        // empty or the gateway closes.
                        do {
                            try {
                                waitingLock.lock();

                                if (waitingValues.size() > 0) {
                                    String key = waitingValues.keySet().iterator().next();
                                    orUnit = waitingValues.get(key);

                                    waitingValues.remove(key);
                                } else {
                                    orUnit = null;
                                }
                            } finally {
                                waitingLock.unlock();
                            }

                            if (orUnit != null) {
                                List<IOValue> result = provider.write(orUnit);
                                if (result != null) {
                                    // Values returned by the provider are published to the
                                    // listener and the devices.
                                    writeBus(result);
                                }
                            }


                        } while (orUnit != null && isOpened());

                        try {
                            // Queries status over every channel's unit map and applies the reply;
                            // a failure is logged and the loop goes on.
                            List<IOUnitStatus> data = provider.statusQuery(unitList);
                            writeBusToVrf(data);

                            if (data != null) {
                                data.clear();
                            }

                        } catch (Exception es) {
                            IOLog.logE(es);
                        }

                        // Pausing holds the loop here, so queued writes wait until resume.
                        while (isPaused() && isOpened()) {
                            Thread.sleep(1000);
                        }

                        // The gap between cycles is queryTimeOut milliseconds, read afresh each
                        // cycle, so setQueryTimeOut takes effect on the next pass.
                        Thread.sleep(queryTimeOut);
                    }
                    } finally {
                        // The provider is closed both when the loop ends and when it throws.
                        provider.close();
                    }
                }


                // On a normal exit, writes still queued are discarded.
                waitingValues.clear();

            } catch (Exception es) {
                IOLog.logE(es);
            }
        }
    }

    /**
     * Searches one provider and rebuilds that channel's units from what it finds, reporting
     * progress into the channel's part of the search result.
     */
    class IOGatewayReSearchThread extends Thread {
        IOProvider provider;
        IOSearchResult.IOSearchChannel searchChannel;

        public IOGatewayReSearchThread(IOProvider action) {
            this.provider = action;
            // The result object is bound here, from the searchResult current at construction.
            if (provider.getChannel() == IOProviderChannel.CHANNEL_1) {
                searchChannel = searchResult.getChannel1Result();
            } else if (provider.getChannel() == IOProviderChannel.CHANNEL_2) {
                searchChannel = searchResult.getChannel2Result();
            }
        }

        @Override
        public void run() {
            try {
                sleep(10);
                setName("SEARCH-" + provider.getChannel().toString());
                // The channel's units are dropped before searching, so a failed search leaves the
                // channel empty.
                unitList.get(provider.getChannel()).clear();

                if (listener != null) {
                    listener.onProviderSearchStarted(IOGateway.this, provider);
                }

                if (provider.open()) {
                    try {
                    searchChannel.setEnabled(true);
                    // Initial progress is 64 steps at index 0 for indoor units, until the provider
                    // reports its own numbers.
                    searchChannel.setTotalSearchIndex(64);
                    searchChannel.setResult("0");
                    searchChannel.setSearchIndex(0);
                    searchChannel.setUnitType(IOUnitType.INDOOR);

                    for (IOUnitStatus status : provider.search(
                            new IOProvider.IOStatusListener() {
                                @Override
                                public boolean onSearch(int totalSearchIndex, int searchIndex, IOUnitType unitType, IOUnitStatus status) {
                                    searchChannel.setTotalSearchIndex(totalSearchIndex);
                                    searchChannel.setSearchIndex(searchIndex);
                                    // When the provider moves to another unit type, the found
                                    // count starts again from zero, so result and count are kept
                                    // per type.
                                    if (searchChannel.getUnitType() != unitType) {
                                        searchChannel.setResult("0");
                                        searchChannel.setCount(0);
                                    }

                                    searchChannel.setUnitType(unitType);
                                    if (listener != null) {
                                        listener.onProviderSearching(IOGateway.this, provider, status);
                                    }

                                    if (listener != null) {
                                        listener.onProviderSearchingProgress(IOGateway.this, totalSearchIndex, searchIndex, unitType, provider, status);
                                    }

                                    if (status != null) {
                                        IOLog.logI(status.toString());
                                        // Result holds the found count as a string; each non-null
                                        // status adds one to it and to count.
                                        searchChannel.setResult(String.valueOf(Integer.parseInt(searchChannel.getResult()) + 1));
                                        searchChannel.setCount(searchChannel.getCount() + 1);
                                    }
                                    return true;
                                }
                            }
                    )) {
                        IOUnit createdUnit = createUnit(status);
                        if (createdUnit != null) {
                            // Each unit goes into the map for its own channel, taken from the
                            // status it was built from.
                            unitList.get(createdUnit.getChannel()).put(createdUnit.getUniqueId(), createdUnit);

                        }
                    }
                    Thread.sleep(20);
                    } finally {
                        provider.close();
                    }
                }

                if (listener != null) {
                    listener.onProviderSearchStoped(IOGateway.this, provider);
                }
            } catch (Exception es) {
                IOLog.logE(es);
            }
        }
    }
}
