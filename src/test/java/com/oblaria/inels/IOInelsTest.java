/*
 * Plays the iNELS gateway on a loopback server socket. The driver must connect, ask for its
 * value's state, send a SET line when the value changes, and apply an EVENT line the gateway sends
 * back.
 */
package com.oblaria.inels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oblaria.IOBusType;
import com.oblaria.device.IOAddress;
import com.oblaria.device.IOAddressType;
import com.oblaria.device.IOCommandType;
import com.utils.AndroidMain;
import com.valnenor.gateway.IOOnOffValue;
import com.valnenor.gateway.IOValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the iNELS gateway on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class IOInelsTest {

    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    @Test
    public void setGoesOutAndAnEventLineChangesTheValue() throws Exception {
        BlockingQueue<IOValue> changed = new ArrayBlockingQueue<>(10);
        try (ServerSocket server = new ServerSocket(35041)) {
            // accept fails after 5 s if the driver never connects.
            server.setSoTimeout(5000);
            IOInels driver = new IOInels("127.0.0.1", 35041);
            IOOnOffValue light = new IOOnOffValue(null, "DA1", false, IOCommandType.READWRITE);
            light.getAddressList().add(new IOAddress("0", "DA1", IOAddressType.INELS));
            // The value is registered before open, so the first line after connecting is its GET,
            // with the address in lower case.
            driver.initialize(light, IOBusType.Master);
            driver.addListener((value, module) -> changed.add(value));
            driver.open();

            try (Socket gateway = server.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
                assertEquals("GET da1", lines.readLine());
                light.setValue(true);
                driver.write(light);
                assertEquals("SET DA1 1", lines.readLine());

                // The event reports DA1 as 0, so the listener must get the light with its value
                // cleared; the line ends in CRLF.
                gateway.getOutputStream().write("EVENT 06 DA1 0\r\n".getBytes());
                assertEquals(light, changed.poll(3, TimeUnit.SECONDS));
                assertFalse(light.getValue());
                driver.close();
            }
        }
    }
}
