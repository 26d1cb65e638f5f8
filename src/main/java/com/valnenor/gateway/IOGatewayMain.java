/*
 * Splits each argument into a key and a value and builds providers or devices from them, then
 * links CM proxy devices to the VRF module. It then hands a console-printing callback to
 * IOGateway.create before fetching the instance, runs reSearch and open, and blocks until standard
 * input delivers a byte, after which destroy shuts the gateway down. Unknown keys are ignored.
 */
package com.valnenor.gateway;

import com.net.IOTCPServer;
import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.oblaria.modbus.slave.IOModbusTcp;
import com.oblaria.modbus.slave.IOModbusUart;
import com.oblaria.simulator.IOSimulator;
import com.prirotix.io.IOSerialStream;
import com.prirotix.io.IOModule;
import com.valnenor.CMProvider.IOCMDevice;
import com.valnenor.CMProvider.IOCMNetDevice;
import com.valnenor.CMProvider.IOCMProxy;
import com.valnenor.chigo.IOChigoProvider;
import com.valnenor.midea.IOMideaControlPanelProvider;
import com.valnenor.midea.IOMideaProvider;
import com.valnenor.provider.IOProvider;
import com.valnenor.vrfmodule.IOVrfModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the gateway with the providers and devices named by the arguments, prints its callbacks
 * and stops it when Enter is pressed. Providers take channel 1 and 2 in the order given.
 * <pre>
 * midea|panel|chigo=emu|DEVICE   provider with its emulator on TCP 35005+channel, or on a serial line
 * vrf=BRAND:DEVICE               VRF interface module on a serial line
 * modbus=PORT  rtu=DEVICE  cm=PORT|DEVICE  sim
 * </pre>
 */
public class IOGatewayMain {

    public static void main(String[] args) throws Exception {
        List<IOProvider> providers = new ArrayList<>();
        List<IODevice> devices = new ArrayList<>();
        IOVrfModule vrfModule = null;

        for (String arg : args) {
            // For "vrf=BRAND:/dev/ttyS1", key is "vrf" and value is "BRAND:/dev/ttyS1"; for "sim",
            // with no '=', the value is empty.
            String key = arg.split("=", 2)[0];
            String value = arg.substring(key.length() + (arg.contains("=") ? 1 : 0));
            // The device is the text after the first colon, or the whole value when there is none:
            // "BRAND:/dev/ttyS1" gives "/dev/ttyS1".
            String device = value.substring(value.indexOf(':') + 1);
            // Channels alternate by how many providers came before, so a third provider reuses the
            // first channel.
            IOProviderChannel channel = IOProviderChannel.values()[providers.size() % 2];
            // Only the exact value "emu" selects emulator mode; any other value is used as the
            // serial device path.
            boolean emulator = value.equals("emu");

            if (key.equals("midea")) {
                providers.add(new IOMideaProvider(channel, serial(device, 4800), emulator));
            } else if (key.equals("panel")) {
                providers.add(new IOMideaControlPanelProvider(channel, serial(device, 4800), emulator));
            } else if (key.equals("chigo")) {
                providers.add(new IOChigoProvider(channel, serial(device, 4800), emulator));
            } else if (key.equals("vrf")) {
                // The brand before the colon must match an IOVRFBrands constant exactly, or
                // valueOf throws; when several vrf arguments appear, the last one is kept for the
                // CM proxies.
                providers.add(vrfModule = new IOVrfModule(IOVRFBrands.valueOf(value.split(":")[0]), channel, serial(device, 115200), 10, false));
            } else if (key.equals("modbus")) {
                // modbus takes a TCP port number; a value that is not numeric throws
                // NumberFormatException and stops startup.
                devices.add(new IOModbusTcp(1, Integer.parseInt(value)));
            } else if (key.equals("rtu")) {
                devices.add(new IOModbusUart(1, value, 9600));
            } else if (key.equals("cm")) {
                // An all-digit value means a TCP server port for a networked CM device; anything
                // else is a serial path opened at 115200 baud.
                devices.add(value.matches("\\d+") ? new IOCMNetDevice(new IOTCPServer(Integer.parseInt(value))) : new IOCMDevice(serial(value, 115200)));
            } else if (key.equals("sim")) {
                devices.add(new IOSimulator(IODeviceType.MODBUS_SLAVE));
            }
        }

        // CM proxy commands go straight to the VRF interface module.
        for (IODevice device : devices) {
            // Without a vrf argument, vrfModule is still null and is passed on as null.
            if (device instanceof IOCMProxy) {
                ((IOCMProxy) device).setDirectProvider(vrfModule);
            }
        }

        IOGateway.create(providers, devices, new IOGatewayCallback() {
            public void onUnitChanged(IOModule module, IOValue value) {
                // Prints each changed value's id, its class name and its new value.
                System.out.println("changed " + value.getUid() + " " + value.getClass().getSimpleName() + " = " + value.getValue());
            }

            public void onValueChanged(IOValue value) {
            }

            public void onSearchStarted(IOGateway gateway) {
                System.out.println("search started");
            }

            public void onSearchStoped(IOGateway gateway) {
                System.out.println("search stopped");
            }

            public void onProviderSearchingProgress(IOGateway gateway, int max, int total, IOUnitType type, IOProvider provider, IOUnitStatus unitStatus) {
            }

            public void onProviderSearching(IOGateway gateway, IOProvider provider, IOUnitStatus unitStatus) {
                // Calls without a unit status are not printed.
                if (unitStatus != null) {
                    System.out.println("found " + provider.getBrand() + " " + unitStatus);
                }
            }

            public void onProviderSearchStarted(IOGateway gateway, IOProvider provider) {
                System.out.println("searching " + provider.getBrand() + " on " + provider.getChannel());
            }

            public void onProviderSearchStoped(IOGateway gateway, IOProvider provider) {
                System.out.println("searched " + provider.getBrand() + " on " + provider.getChannel());
            }

            public void onOpening(IOGateway gateway) {
                System.out.println("opening");
            }

            public void onOpened(IOGateway gateway) {
                System.out.println("opened");
            }

            public void onClosing(IOGateway gateway) {
                System.out.println("closing");
            }

            public void onClosed(IOGateway gateway) {
                System.out.println("closed");
            }
        });

        IOGateway gateway = IOGateway.getInstance();
        gateway.reSearch();
        gateway.open();

        // Returns as soon as one byte arrives, such as the Enter key, or when the stream ends.
        System.in.read();
        IOGateway.destroy();
    }

    static IOSerialStream serial(String path, int baudrate) {
        // Every serial line uses 8 data bits, no parity and one stop bit; only the path and the
        // baud rate vary.
        return new IOSerialStream(path, baudrate, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One);
    }
}
