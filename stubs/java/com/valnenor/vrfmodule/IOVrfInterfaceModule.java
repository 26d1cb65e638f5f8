/*
 * Keeps every unit in memory only, so a unit's room temperature stays at the 24 °C it starts with
 * whatever mode, fan or set point it is given, and every unit reports OK in the Error column.
 * "sxt" settings and the swing mode "3" are taken without changing anything but the reply.
 */
package com.valnenor.vrfmodule;

import com.prirotix.io.IOSerialStream;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the VRF interface module, the device at the other end of IOVrfModule's serial line.
 * It answers the module's text commands on a serial device path (one end of a pseudo-terminal
 * pair) in the Daikin form, from the units it keeps: each command is echoed, followed by its
 * output and "OK\r\n>", or "Bad parameters\r\n>" for a unit it does not have.
 * Usage: IOVrfInterfaceModule DEVICE [UNIT_COUNT]
 */
public class IOVrfInterfaceModule extends Thread {

    static final List<String> FAN_LETTERS = Arrays.asList("a", "v", "l", "m", "h", "t");
    static final String[] FAN_NAMES = {"auto", "vlow", "low", "med", "high", "top"};

    final IOSerialStream stream;
    final Map<String, Unit> units = new TreeMap<>();

    static class Unit {
        boolean on;
        boolean swing;
        double setTemp = 22;
        double roomTemp = 24;
        String fan = "auto";
        String mode = "cool";
    }

    public static void main(String[] args) throws Exception {
        IOVrfInterfaceModule module = new IOVrfInterfaceModule(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 4);
        module.stream.open();
        module.run();
    }

    public IOVrfInterfaceModule(String port, int unitCount) {
        stream = new IOSerialStream(port, 115200, IOSerialStream.Parity.None, 8, IOSerialStream.StopBits.One, true);
        simulate(unitCount);
    }

    /**
     * Daikin addresses: sixteen units a line, line 1 from 100, line 2 from 200.
     */
    void simulate(int count) {
        units.clear();
        for (int i = 0; i < count; i++) {
            units.put(String.valueOf((i / 16 + 1) * 100 + i % 16), new Unit());
        }
    }

    public IOSerialStream getStream() {
        return stream;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        StringBuilder line = new StringBuilder();
        while (stream.isOpened()) {
            int len = stream.read(buffer, 0, buffer.length);
            for (int i = 0; i < len; i++) {
                char c = (char) buffer[i];
                if (c != '\r' && c != '\n') {
                    line.append(c);
                } else if (line.length() > 0) {
                    stream.write(line + "\r\n" + answer(line.toString().trim().split("\\s+")));
                    line.setLength(0);
                }
            }
        }
    }

    String answer(String[] words) {
        String command = words[0].toLowerCase(Locale.ENGLISH);
        StringBuilder out = new StringBuilder();
        if (command.equals("stats")) {
            out.append("Unit OnOff Set Room Fan Mode Error\r\n");
            for (Map.Entry<String, Unit> e : units.entrySet()) {
                Unit u = e.getValue();
                out.append(String.format(Locale.ENGLISH, "%s %s %.1fC %.1fC %s %s OK\r\n", e.getKey(), u.on ? "on" : "off", u.setTemp, u.roomTemp, u.fan, u.mode));
            }
        } else if (command.equals("istats")) {
            for (Map.Entry<String, Unit> e : units.entrySet()) {
                int uid = Integer.parseInt(e.getKey());
                out.append(String.format(Locale.ENGLISH, "%d Room:%.1f Swing:%d\r\n", (uid / 100 - 1) * 16 + uid % 100, e.getValue().roomTemp, e.getValue().swing ? 1 : 0));
            }
        } else if (command.equals("ostats")) {
            int on = 0;
            for (Unit u : units.values()) {
                on += u.on ? 1 : 0;
            }
            out.append(String.format("SYS1 VRV Units:%d On:%d\r\n", units.size(), on));
        } else if (command.equals("simul") && words.length > 1) {
            simulate(Integer.parseInt(words[1]));
        } else if (command.equals("sxt")) {
            // role and link settings need no state here
        } else {
            Unit u = words.length > 1 ? units.get(words[1]) : null;
            if (u == null) {
                return command.matches("on|off|fspeed|auto|cool|dry|fan|heat|temp|swing|query") ? "Bad parameters\r\n>" : "Unknown command\r\n>";
            }
            String arg = words.length > 2 ? words[2] : "";
            if (command.equals("on") || command.equals("off")) {
                u.on = command.equals("on");
            } else if (command.matches("auto|cool|dry|fan|heat")) {
                u.mode = command;
            } else if (command.equals("fspeed") && FAN_LETTERS.contains(arg)) {
                u.fan = FAN_NAMES[FAN_LETTERS.indexOf(arg)];
            } else if (command.equals("temp") && arg.matches("\\d+([,.]\\d+)?")) {
                u.setTemp = Double.parseDouble(arg.replace(',', '.'));
            } else if (command.equals("swing") && arg.matches("a|v|3")) {
                u.swing = arg.equals("a");
                out.append("swing ").append(u.swing ? "auto" : "off").append("\r\n");
            } else if (command.equals("query")) {
                // the unit's answer follows the acknowledgement as a second reply
                return "OK\r\n>\r\n" + (u.swing ? 1 : 0) + "\r\nOK\r\n>";
            } else {
                return "Bad parameters\r\n>";
            }
        }
        return out + "OK\r\n>";
    }
}
