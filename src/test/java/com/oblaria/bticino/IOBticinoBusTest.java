/*
 * Drives the two Bticino serial drivers, IOBticinoUart and IONIO8Uart, from the far end of a
 * PtyPair. Frames the drivers send are read back as text and checked, and frames the test writes
 * stand for the bus and must update the values. light adds a listener that puts every changed
 * value in the shared changed queue and then opens the driver, so it must run before any write.
 * For IONIO8Uart each frame read is answered with an acknowledgement.
 */
package com.oblaria.bticino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.PtyPair;
import com.utils.AndroidMain;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IOValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The test plays the bus at the other end of a pseudo-terminal pair.
 */
@RunWith(RobolectricTestRunner.class)
public class IOBticinoBusTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    final BlockingQueue<IOValue> changed = new ArrayBlockingQueue<>(10);

    @Test
    public void bticinoLightGoesOutAsItsFrameAndTheBusSwitchesItBack() throws Exception {
        try (PtyPair line = new PtyPair()) {
            // The Bticino driver is tested at 115200 baud and the NIO8 driver at 57600.
            IOSerialStream bus = bus(line.b, 115200);
            IOBticinoUart driver = new IOBticinoUart(line.a);
            IOOnOffValue light = light(driver);

            // With the light still off, the driver sends a status request, "*#1*12##", rather than
            // an off command.
            driver.write(light);
            assertEquals("*#1*12##", frame(bus, false));
            light.setValue(true);
            driver.write(light);
            assertEquals("*1*1*12##", frame(bus, false));

            // A report from the bus that light 12 is off must reach the listener and clear the
            // value.
            bus.write("*1*0*12##");
            assertEquals(light, changed.poll(3, TimeUnit.SECONDS));
            assertFalse(light.getValue());
            driver.close();
            bus.close();
        }
    }

    @Test
    public void nio8AsksForTheLightsStateOnInitializeAndTheBusSwitchesIt() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOSerialStream bus = bus(line.b, 57600);
            IONIO8Uart driver = new IONIO8Uart(line.a);
            IOOnOffValue light = light(driver);

            // Initializing as master makes the driver ask for the light's state before any write.
            driver.initialize(light, IOBusType.Master);
            assertEquals("*#1*12##", frame(bus, true));
            light.setValue(true);
            driver.write(light);
            assertEquals("*1*1*12##", frame(bus, true));

            bus.write("*1*0*12##");
            assertEquals(light, changed.poll(3, TimeUnit.SECONDS));
            assertFalse(light.getValue());
            driver.close();
            bus.close();
        }
    }

    @Test
    public void nio8PollsTheThiefAgainAfterTwoMinutes() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOSerialStream bus = bus(line.b, 57600);
            IONIO8Uart driver = new IONIO8Uart(line.a);
            assertTrue(driver.open());
            // the light's poll key comes before the thief's in the driver's map
            driver.write(value("LIGHT_ONOFF", "10"));
            driver.write(value("THIEF_ONOFF", "13"));
            // frame returns null only after 3 s with no frame, which marks the end of the start-up
            // traffic.
            while (frame(bus, true) != null) {
                // the first polls and any retries, until the bus is quiet
            }

            // Three minutes of clock exceed the two-minute poll period, so the next frame must be
            // the thief's poll for address 13.
            ShadowSystemClock.advanceBy(3, TimeUnit.MINUTES);
            assertEquals("*#25*13##", frame(bus, true));
            driver.close();
            bus.close();
        }
    }

    @Test
    public void aThermostatReportSwitchesAZoneThatHasOnlyItsOnOffValue() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOSerialStream bus = bus(line.b, 57600);
            // Both drivers take turns on the same pty end: each is closed before the next opens
            // it, while the bus end stays open throughout.
            for (IODevice driver : new IODevice[] {new IOBticinoUart(line.a), new IONIO8Uart(line.a)}) {
                light(driver);
                IOOnOffValue zone = value("TEMPERATURE_ONOFF", "21");
                // Removing LIGHT_ONOFF ensures the zone carries no LIGHT_ONOFF property alongside
                // TEMPERATURE_ONOFF.
                zone.getProperties().remove("LIGHT_ONOFF");
                driver.write(zone);
                // heating, so the report carries a mode as well as on
                bus.write("*4*1*21##");
                // The zone, not the light at 12, must be reported and switched on.
                assertEquals(zone, changed.poll(3, TimeUnit.SECONDS));
                assertTrue(zone.getValue());
                driver.close();
            }
            bus.close();
        }
    }

    @Test
    public void aCloseThatTheStreamRefusesReturnsAndTheNextOneEndsTheDriver() throws Exception {
        try (PtyPair line = new PtyPair()) {
            // getAndSet(false) consumes the flag, so only the first IOClose after each set(true)
            // fails and the next one goes through to the real port.
            AtomicBoolean refuse = new AtomicBoolean();
            IOSerialStream port = new IOSerialStream(line.a, 57600, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true) {
                @Override
                protected boolean IOClose() {
                    return !refuse.getAndSet(false) && super.IOClose();
                }
            };
            for (IODevice driver : new IODevice[] {new IOBticinoUart(port), new IONIO8Uart(port)}) {
                assertTrue(driver.open());
                refuse.set(true);
                // a close that waited for loops that still run would never return
                FutureTask<Boolean> closing = new FutureTask<>(driver::close);
                Thread closer = new Thread(closing);
                closer.setDaemon(true);
                closer.start();
                // The refused close returns false and leaves the driver open; the second close
                // then succeeds.
                assertFalse(closing.get(10, TimeUnit.SECONDS));
                assertTrue(driver.isOpened());
                assertTrue(driver.close());
            }
        }
    }

    /**
     * Builds an off, read-write on/off value at one Bticino address, carrying only the given
     * property, for use with either driver.
     */
    static IOOnOffValue value(String property, String address) {
        IOOnOffValue value = new IOOnOffValue(null, address, false, IOCommandType.READWRITE);
        value.getProperties().add(property);
        value.getAddressList().add(new IOAddress("0", address, IOAddressType.BTICINO_ADDR));
        return value;
    }

    /**
     * Builds the light at Bticino address 12, adds the listener feeding changed, and opens the
     * driver, asserting that the open worked.
     */
    IOOnOffValue light(IODevice driver) throws Exception {
        IOOnOffValue light = new IOOnOffValue(null, "12", false, IOCommandType.READWRITE);
        light.getProperties().add("LIGHT_ONOFF");
        light.getAddressList().add(new IOAddress("0", "12", IOAddressType.BTICINO_ADDR));
        driver.addListener((value, module) -> changed.add(value));
        assertTrue(driver.open());
        return light;
    }

    static IOSerialStream bus(String path, int baudrate) throws Exception {
        IOSerialStream bus = new IOSerialStream(path, baudrate, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true);
        // "##" ends every Bticino frame, so it is set as the stream's stop sequence and each read
        // in frame returns one frame.
        bus.setStopBits(new byte[][]{"##".getBytes()});
        bus.open();
        return bus;
    }

    /**
     * The next frame the driver sends, acknowledged as the NIO8 interface does when ack is set.
     */
    static String frame(IOSerialStream bus, boolean ack) {
        byte[] buffer = new byte[100];
        // Waits up to 3000 ms for up to 100 bytes.
        int len = bus.read(buffer, 0, buffer.length, 3000);
        if (ack) {
            // The acknowledgement is sent even when nothing was read.
            bus.write("*#*1##");
        }
        return len > 0 ? new String(buffer, 0, len) : null;
    }
}
