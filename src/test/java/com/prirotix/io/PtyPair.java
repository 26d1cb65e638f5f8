package com.prirotix.io;

import java.io.File;
import java.nio.file.Files;

/**
 * Two pseudo-terminals joined by socat, standing for the two ends of a serial line.
 */
public class PtyPair implements AutoCloseable {

    public final String a;
    public final String b;
    final Process socat;

    public PtyPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        a = dir + "/a";
        b = dir + "/b";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++) {
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
