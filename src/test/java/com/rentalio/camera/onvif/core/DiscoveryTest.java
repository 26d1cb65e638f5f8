/*
 * Starts the IpCamera and Discovery.main as separate JVMs inside a fresh network namespace and
 * checks that discovery prints the camera's two RTSP URLs. The namespace is created before each
 * test. After the test, every process started through java() is killed and the namespace is
 * deleted. The camera is started first, and the test waits for its first output line before
 * starting discovery.
 */
package com.rentalio.camera.onvif.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The probe goes out by multicast, so the camera and Discovery.main run inside a network namespace
 * made for the test, with only its own loopback.
 */
public class DiscoveryTest {
    /**
     * A new value per test instance, so namespaces from different runs get different names.
     */
    final String ns = "camera-discovery-" + Long.toHexString(System.nanoTime());
    final List<Process> processes = new ArrayList<>();

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    /**
     * Builds ip netns exec NS java -cp CLASSPATH followed by args, merges stderr into stdout, and
     * records the process so dropNamespace can kill it.
     */
    Process java(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (String part : new String[] {"ip", "netns", "exec", ns, java, "-cp", System.getProperty("java.class.path")})
            command.add(part);
        for (String arg : args) command.add(arg);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(p);
        return p;
    }

    @Before
    public void makeNamespace() throws Exception {
        run("ip", "netns", "add", ns);
        run("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up");
        run("ip", "netns", "exec", ns, "ip", "route", "add", "224.0.0.0/4", "dev", "lo");
    }

    @After
    public void dropNamespace() throws Exception {
        // Each recorded process, finished or not, is killed and waited for before the namespace is
        // deleted.
        for (Process p : processes) p.destroyForcibly().waitFor();
        run("ip", "netns", "del", ns);
    }

    @Test(timeout = 30000)
    public void findsTheCameraAndListsItsStreams() throws Exception {
        // Arguments are port 18540, user admin, password admin and discovery. readLine blocks
        // until the camera prints its address line.
        BufferedReader camera = new BufferedReader(new InputStreamReader(
                java("standin.camera.IpCamera", "18540", "admin", "admin", "discovery").getInputStream()));
        assertEquals("camera on 127.0.0.1:18540 user admin", camera.readLine());

        BufferedReader discovery = new BufferedReader(new InputStreamReader(
                java("com.rentalio.camera.onvif.core.Discovery").getInputStream()));
        TreeSet<String> urls = new TreeSet<>();
        String line;
        // Reads until both URLs are seen or the output ends, skipping lines that are not rtsp. The
        // TreeSet drops repeats and sorts the URLs for the string comparison. The 30 s timeout
        // bounds a silent hang.
        while (urls.size() < 2 && (line = discovery.readLine()) != null) {
            if (line.startsWith("rtsp://")) urls.add(line);
        }
        assertEquals("[rtsp://127.0.0.1:18540/0, rtsp://127.0.0.1:18540/1]", urls.toString());
    }
}
