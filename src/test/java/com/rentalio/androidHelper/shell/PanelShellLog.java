package com.rentalio.androidHelper.shell;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The commands the su stand-in (stubs/panel, first on the tests' PATH) recorded; refuses to go on
 * when the first su on PATH is another one, so no test reaches a real root shell.
 */
public class PanelShellLog {
    private final File log = new File(System.getenv("PANEL_SHELL_LOG"));
    private final long start;

    public PanelShellLog() {
        File standIn = new File("stubs/panel/su").getAbsoluteFile();
        File first = null;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (first == null && su.canExecute())
                first = su.getAbsoluteFile();
        }
        assertEquals("su on PATH", standIn, first);
        start = log.length();
    }

    public List<String> lines() throws IOException {
        List<String> out = new ArrayList<>();
        byte[] all = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
        String text = new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
        for (String line : text.split("\n"))
            if (!line.isEmpty())
                out.add(line);
        return out;
    }
}
