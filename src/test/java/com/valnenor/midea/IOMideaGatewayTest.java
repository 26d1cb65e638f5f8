/*
 * Runs Midea providers behind an IOGateway whose only device is a Modbus TCP slave on local port
 * 35021, and checks effects through the providers' emulators. Tests cover unit search, coil and
 * register access, broadcast coils on two channels, an exception reply, on/off schedules including
 * one over midnight, and a search across a pseudo-terminal pair. Each gateway test builds a fresh
 * gateway, and @After destroys it.
 */
package com.valnenor.midea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblaria.device.IODevice;
import com.oblaria.modbus.slave.IOModbusTcp;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.PtyPair;
import com.utils.AndroidMain;
import com.valnenor.gateway.IOGateway;
import com.valnenor.gateway.IOProviderChannel;
import com.valnenor.gateway.IOSchedule;
import com.valnenor.gateway.IOUnit;
import com.valnenor.gateway.IOUnitStatus;
import com.valnenor.gateway.IOUnitType;
import com.valnenor.provider.IOProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IOMideaGatewayTest {

    static final int MODBUS_PORT = 35021;
    /**
     * The rule advances Robolectric's SystemClock in real time, so code timed by SystemClock makes
     * progress.
     */
    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    @After
    public void stop() throws Exception {
        // The gateway is a singleton, so it is destroyed after each test, before the next create.
        IOGateway.destroy();
    }

    @Test
    public void findsEmulatorUnitsPublishesThemOverModbusTcpAndACoilSwitchesAUnitOn() throws Exception {
        IOMideaProvider provider = new IOMideaProvider(IOProviderChannel.CHANNEL_1, null, true);
        provider.setOutdoorQueryEnable(false);
        IOGateway gateway = start(Collections.<IOProvider>singletonList(provider));
        gateway.reSearch();
        // The search over the emulator yields 20 units on channel 1.
        assertEquals(20, gateway.getUnits().get(IOProviderChannel.CHANNEL_1).size());
        gateway.open();
        IOUnit unit = gateway.getUnits().get(IOProviderChannel.CHANNEL_1).values().stream().filter(u -> u.getUid().equals("005")).findFirst().get();
        waitFor(() -> unit.getConnected().getValue());

        // unit 5 owns registers 160..165: set temperature in holding register 163, on/off in coil 160
        assertArrayEquals(new byte[]{3, 2, 0, 16}, modbus(3, 163, 1));
        // A single-coil write reply echoes function 5, then address 160 as bytes 0 and 160, then
        // 0xFF00 as bytes 0xFF and 0.
        assertArrayEquals(new byte[]{5, 0, (byte) 160, (byte) 0xFF, 0}, modbus(5, 160, 0xFF00));
        waitFor(() -> provider.emulator.units.get("005").getOnOff().getValue());
    }

    @Test
    public void broadcastCoilReachesTheUnitsOfEachChannel() throws Exception {
        IOMideaProvider first = new IOMideaProvider(IOProviderChannel.CHANNEL_1, null, true);
        IOMideaProvider second = new IOMideaProvider(IOProviderChannel.CHANNEL_2, null, true);
        IOGateway gateway = start(Arrays.<IOProvider>asList(first, second));
        gateway.reloadUnits(Arrays.asList(new IOUnit("1", IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR),
                new IOUnit("1", IOProviderChannel.CHANNEL_2, IOUnitType.INDOOR)));
        gateway.open();

        // broadcast units sit at register 32000 of slave 1 (channel 1) and slave 2 (channel 2)
        modbus(5, 32000, 0xFF00);
        // The optional last argument sets the Modbus unit id, here 2 instead of 1.
        modbus(5, 32000, 0xFF00, 2);
        waitFor(() -> first.emulator.units.get("001").getOnOff().getValue());
        waitFor(() -> second.emulator.units.get("001").getOnOff().getValue());
    }

    @Test
    public void unservedFunctionGetsTheIllegalFunctionException() throws Exception {
        // An exception reply sets the top bit of the function, 0x2B | 0x80 = 0xAB, followed by
        // code 1.
        start(Collections.<IOProvider>singletonList(new IOMideaProvider(IOProviderChannel.CHANNEL_1, null, true))).open();

        // device identification (0x2B) is not served: illegal function (01)
        assertArrayEquals(new byte[]{(byte) 0xAB, 1}, modbus(0x2B, 0x0E01, 0));
    }

    @Test
    public void scheduleSwitchesItsUnitOnWithinItsWindow() throws Exception {
        // The window opens a minute ago and closes a minute from now.
        scheduleSwitchesUnit2On(-60000, 60000);
    }

    /**
     * With now at 10:00, the window opens at 10:02 and runs over midnight to 10:01, so 10:00 lies
     * inside it.
     */
    @Test
    public void scheduleAcrossMidnightSwitchesItsUnitOn() throws Exception {
        // the start lies after the finish, so the window runs over midnight and holds now
        scheduleSwitchesUnit2On(120000, 60000);
    }

    /** An on/off schedule for every day, from now + start to now + finish, turns unit 2 on. */
    void scheduleSwitchesUnit2On(long start, long finish) throws Exception {
        IOMideaProvider provider = new IOMideaProvider(IOProviderChannel.CHANNEL_1, null, true);
        IOGateway gateway = start(Collections.<IOProvider>singletonList(provider));
        IOUnit unit = new IOUnit("2", IOProviderChannel.CHANNEL_1, IOUnitType.INDOOR);
        gateway.reloadUnits(Collections.singletonList(unit));
        gateway.open();
        waitFor(() -> unit.getConnected().getValue());

        IOSchedule schedule = new IOSchedule();
        schedule.getDays().addAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        schedule.setTimeType(2);
        schedule.setTime(new Date(System.currentTimeMillis() + start));
        schedule.setFinishTime(new Date(System.currentTimeMillis() + finish));
        schedule.setScheduleFields(IOSchedule.FIELD_ONOFF);
        schedule.setOnOff(true);
        // The schedule is added after open, so the test relies on the gateway reading the unit's
        // schedule list while it runs.
        unit.getSchedules().add(schedule);
        waitFor(() -> provider.emulator.units.get("002").getOnOff().getValue());
    }

    @Test
    public void findsTheUnitsOfAnEmulatorAtTheOtherEndOfASerialLine() throws Exception {
        try (PtyPair line = new PtyPair()) {
            // Both ends use 4800 baud, no parity, 8 data bits and one stop bit. The emulator
            // serves end b and the provider end a.
            IOMideaEmulator emulator = new IOMideaEmulator(new IOSerialStream(line.b, 4800, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One), 6, 1);
            emulator.open();
            IOMideaProvider provider = new IOMideaProvider(IOProviderChannel.CHANNEL_1, new IOSerialStream(line.a, 4800, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One), false);
            provider.setOutdoorQueryEnable(false);
            provider.open();
            List<IOUnitStatus> found = provider.search(null);
            provider.close();
            emulator.close();
            assertEquals(6, found.size());
            assertEquals("005", found.get(5).getUid());
        }
    }

    static IOGateway start(List<IOProvider> providers) throws Exception {
        IOGateway.create(providers, Collections.<IODevice>singletonList(new IOModbusTcp(1, MODBUS_PORT)), null);
        // create sets the singleton up with the given providers and one Modbus TCP device, and
        // getInstance returns it.
        return IOGateway.getInstance();
    }

    /**
     * Sends one Modbus TCP request (function, address, word) and returns the reply's PDU.
     */
    static byte[] modbus(int function, int address, int word, int... slave) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", MODBUS_PORT)) {
            // The 12-byte frame starts with the Modbus TCP header: transaction 1, protocol 0, and
            // length 6 for the unit id plus five PDU bytes. Then come the unit id (1 unless
            // given), function, address and data word.
            new DataOutputStream(socket.getOutputStream()).write(ByteBuffer.allocate(12).putShort((short) 1).putShort((short) 0)
                    .putShort((short) 6).put((byte) (slave.length > 0 ? slave[0] : 1)).put((byte) function)
                    .putShort((short) address).putShort((short) word).array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[7];
            in.readFully(header);
            // The header's length field at offset 4 counts the unit id plus the PDU, so the PDU is
            // one byte shorter. A coil-write reply of length 6 gives the five bytes checked above.
            byte[] pdu = new byte[ByteBuffer.wrap(header).getShort(4) - 1];
            in.readFully(pdu);
            return pdu;
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts the condition once more
        // so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
