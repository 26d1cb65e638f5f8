/*
 * Starts IOGatewayMain with a VRF line and a command port, puts an emulated VRF module on the
 * other end of a pseudo-terminal pair, and sends "stats" over the command socket. The main ends
 * when a newline is written to the piped stdin. The reply is then compared with the module's two
 * units.
 */
package com.valnenor.gateway;

import static org.junit.Assert.assertEquals;

import com.prirotix.io.PtyPair;
import com.valnenor.vrfmodule.IOVrfInterfaceModule;

import com.utils.AndroidMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class IOGatewayMainTest {

    /**
     * Keeps Robolectric's SystemClock moving with real time so the gateway's timed polling goes
     * on.
     */
    @Rule
    public AndroidMain.RunningClock clock = new AndroidMain.RunningClock();

    @Test
    public void cmProxyCommandReachesTheVrfModuleAndItsAnswerComesBack() throws Exception {
        InputStream stdin = System.in;
        PipedOutputStream enter = new PipedOutputStream();
        // stdin becomes a pipe so the test can end the gateway's main by writing a newline, and
        // finally restores the old stream.
        System.setIn(new PipedInputStream(enter));
        try (PtyPair line = new PtyPair()) {
            IOVrfInterfaceModule module = new IOVrfInterfaceModule(line.b, 2);
            module.getStream().open();
            module.start();
            Thread gateway = new Thread(() -> {
                try {
                    IOGatewayMain.main(new String[]{"vrf=Daikin:" + line.a, "cm=35024"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            gateway.start();

            // the module's line is open once its units are polled
            for (int i = 0; i < 300 && !polled(); i++) {
                Thread.sleep(100);
            }
            String answer;
            try (Socket cm = new Socket("127.0.0.1", 35024)) {
                cm.setSoTimeout(10000);
                cm.getOutputStream().write("stats\r\n".getBytes());
                byte[] buffer = new byte[2048];
                // A single read of up to 2048 bytes is taken as the whole reply, including the
                // echoed command and the closing > prompt.
                answer = new String(buffer, 0, cm.getInputStream().read(buffer));
            }
            enter.write('\n');
            gateway.join();
            module.getStream().close();
            assertEquals("stats\r\nUnit OnOff Set Room Fan Mode Error\r\n100 off 22.0C 24.0C auto cool OK\r\n"
                    + "101 off 22.0C 24.0C auto cool OK\r\nOK\r\n>", answer);
        } finally {
            System.setIn(stdin);
        }
    }

    static boolean polled() {
        IOGateway gateway = IOGateway.getInstance();
        return gateway != null && gateway.isOpened() && gateway.getUnits().get(IOProviderChannel.CHANNEL_1).values().stream().anyMatch(u -> u.getConnected().getValue());
    }
}
