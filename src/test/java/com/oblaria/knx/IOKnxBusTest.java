/*
 * Plays a TP-UART and the bus behind it over a PtyPair for the two KNX serial drivers. telegram
 * reads back what a driver sends, unwrapping each data byte from its control byte, and send puts a
 * bus telegram on the line. Values updated from the bus land in changed through the listener that
 * open adds before opening the driver.
 */
package com.oblaria.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.oblaria.device.IODevice;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.PtyPair;
import com.utils.AndroidMain;
import com.valnenor.gateway.IOByteValue;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IOValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the TP-UART and the bus behind it at the other end of a pseudo-terminal pair.
 */
@RunWith(RobolectricTestRunner.class)
public class IOKnxBusTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    final BlockingQueue<IOValue> changed = new ArrayBlockingQueue<>(10);

    @Test
    public void uartSendsALightsGroupValueAndTakesItsStatusFromTheBus() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOSerialStream bus = bus(line.b);
            // 1.1.1 is the driver's own source address.
            IOKnxUart driver = new IOKnxUart(new IOKnxGroupAddress(1, 1, 1), line.a);
            IOOnOffValue light = new IOOnOffValue(null, "1/2/3", false, IOCommandType.READWRITE);
            light.getAddressList().add(new IOAddress("0", "1/2/3", IOAddressType.KNX_ADDR));
            // Commands go to 1/2/3, and status comes back on the read-only feedback address 1/2/4.
            light.getAddressList().add(new IOAddress("0", "1/2/4", IOAddressType.KNX_FEEDBACK, IOCommandType.READONLY));
            open(driver);

            // The assertions below expect the first telegram to 1/2/3 to be the write of 1 that
            // follows setValue(true).
            driver.write(light);
            light.setValue(true);
            driver.write(light);
            IOKnxTelegram sent = telegram(bus, "1/2/3");
            assertEquals(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, sent.getCommand());
            assertEquals(1, sent.get());

            IOKnxTelegram status = new IOKnxTelegram();
            // A response from another device, 1.1.5, on the feedback address reports off and must
            // switch the light back.
            status.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_RESPONSE, new IOKnxGroupAddress(1, 1, 5), IOKnxGroupAddress.parse("1/2/4"), false);
            send(bus, status);
            assertEquals(light, changed.poll(3, TimeUnit.SECONDS));
            assertFalse(light.getValue());
            driver.close();
            bus.close();
        }
    }

    @Test
    public void uartGatewayPublishesAByteAndTakesOneWrittenOnTheBus() throws Exception {
        try (PtyPair line = new PtyPair()) {
            IOSerialStream bus = bus(line.b);
            IOKnxUartGateway driver = new IOKnxUartGateway(new IOKnxGroupAddress(1, 1, 1), line.a);
            IOByteValue level = new IOByteValue(null, "2/0/1", 7, IOCommandType.READWRITE);
            level.getAddressList().add(new IOAddress("0", "2/0/1", IOAddressType.KNX_ADDR));
            // Here the feedback address is read-write, and the gateway publishes the value on it.
            level.getAddressList().add(new IOAddress("0", "2/0/2", IOAddressType.KNX_FEEDBACK));
            open(driver);

            driver.write(level);
            // The byte 7 goes out on the feedback address 2/0/2, not on 2/0/1.
            assertEquals(7, telegram(bus, "2/0/2").get());

            IOKnxTelegram command = new IOKnxTelegram();
            // (byte) 200 is -56 as a Java byte, but the check below expects the value read back
            // unsigned, as 200.
            command.set(IOKnxTelegram.IOKnxCommand.KNX_COMMAND_VALUE_WRITE, new IOKnxGroupAddress(1, 1, 5), IOKnxGroupAddress.parse("2/0/1"), (byte) 200);
            send(bus, command);
            assertEquals(level, changed.poll(3, TimeUnit.SECONDS));
            assertEquals(200, (int) level.getValue());
            driver.close();
            bus.close();
        }
    }

    void open(IODevice driver) throws Exception {
        driver.addListener((value, module) -> changed.add(value));
        driver.open();
    }

    static IOSerialStream bus(String path) throws Exception {
        // 19200 baud, 8 data bits and even parity are the TP-UART's serial settings.
        IOSerialStream bus = new IOSerialStream(path, 19200, IOSerialStream.Parity.Even, 8, IOSerialStream.StopBits.One, true);
        bus.open();
        return bus;
    }

    /**
     * Takes the TP-UART frames the driver sends (a control byte before each telegram byte, 0x40
     * set on the last) until one telegram goes to the given group address.
     */
    static IOKnxTelegram telegram(IOSerialStream bus, String destination) {
        byte[] pair = new byte[2];
        for (int frames = 0; frames < 10; frames++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            do {
                int read = 0;
                // Up to 30 reads complete each two-byte pair; a negative read counts as nothing.
                for (int tries = 0; tries < 30 && read < 2; tries++) {
                    read += Math.max(0, bus.read(pair, read, 2 - read));
                }
                // pair[1] is the telegram byte, and pair[0] is its control byte, tested below for
                // the last-byte flag.
                data.write(pair[1]);
            } while ((pair[0] & 0x40) == 0);
            IOKnxTelegram telegram = new IOKnxTelegram();
            telegram.write(data.toByteArray(), 0, data.size());
            // Telegrams to other addresses are skipped, up to 10 in all, after which null is
            // returned.
            if (telegram.getDestinationAddressStr().equals(destination)) {
                return telegram;
            }
        }
        return null;
    }

    /**
     * A telegram from the bus, with the control field of a first (not repeated) transmission.
     */
    static void send(IOSerialStream bus, IOKnxTelegram telegram) {
        byte[] bytes = telegram.toByteArray();
        // toByteArray leaves bit 0x20 of the control field clear (0x9c in IOKnxTelegramTest), so
        // the OR sets it. Flipping the same bit in the last byte, the checksum, keeps the
        // checksum's XOR over the telegram consistent.
        bytes[0] |= 0x20;
        bytes[bytes.length - 1] ^= 0x20;
        bus.write(bytes, 0, bytes.length);
    }
}
