/*
 * Runs the JUnit class RtpActivityInNamespace in a child JVM launched through ip netns exec, so
 * the host needs the ip tool and the right to add and delete namespaces. The test creates and
 * prepares the namespace, starts the child with this JVM's java binary, class path and three
 * system properties, copies the child's output to stdout, and asserts that it exited with 0. The
 * namespace is deleted in the finally block even when a step fails.
 */
package com.rentalio.activity;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs RtpActivityInNamespace in a JVM inside a network namespace made for it (lo up, a multicast
 * route on lo), where the contact discovery's multicast and the screen's fixed ports stay.
 */
public class RtpActivityTest {

    /**
     * Runs with this process's stdin, stdout and stderr, and fails the test with the whole command
     * as the message when the exit status is not 0.
     */
    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    @Test(timeout = 240000)
    public void screenAndContactDiscoveryInTheirOwnNetworkNamespace() throws Exception {
        // The hex nanoTime suffix gives each run its own namespace name, so a namespace left
        // behind by an earlier run is unlikely to clash with this one.
        String ns = "rtp-activity-" + Long.toHexString(System.nanoTime());
        run("ip", "netns", "add", ns);
        try {
            run("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up");
            run("ip", "netns", "exec", ns, "ip", "route", "add", "224.0.0.0/4", "dev", "lo");
            List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns,
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
            // An unset property comes back as null and is passed on as the literal text null.
            for (String property : new String[] {"java.library.path", "jdk.net.hosts.file", "robolectric.usePreinstrumentedJars"})
                command.add("-D" + property + "=" + System.getProperty(property));
            command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
                    RtpActivityInNamespace.class.getName()));
            // Merging stderr into stdout leaves one stream to drain, and reading it to the end
            // before waitFor keeps the child from blocking on a full pipe.
            Process tests = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = tests.getInputStream();
            for (int n; (n = in.read()) >= 0; )
                output.write(n);
            // Nothing is printed until the child closes its output.
            System.out.print(output);
            assertEquals("RtpActivityInNamespace failed, see its output above", 0, tests.waitFor());
        } finally {
            run("ip", "netns", "del", ns);
        }
    }
}
