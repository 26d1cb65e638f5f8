package com.utils;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs a named main class inside Robolectric's Android sandbox, with stdin and stdout passed
 * through, android.util.Log lines on stdout and the system clock running in real time:
 * {@code java -cp ... com.utils.AndroidMain MAIN_CLASS [ARGS...]}
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMain {

    public static void main(String[] args) {
        System.setProperty("android.main", String.join("\n", args));
        for (String[] property : new String[][]{{"robolectric.logging", "stdout"}, {"robolectric.usePreinstrumentedJars", "false"}}) {
            if (System.getProperty(property[0]) == null) {
                System.setProperty(property[0], property[1]);
            }
        }
        Result result = new JUnitCore().run(AndroidMain.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] args = System.getProperty("android.main").split("\n");
        runClock();
        try {
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Robolectric holds SystemClock still; this thread moves it on with real time, as a device's
     * clock runs. Interrupt the returned thread to stop it.
     */
    public static Thread runClock() {
        Thread clock = new Thread(() -> {
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                long ms = (System.nanoTime() - last) / 1000000;
                ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS);
                last += ms * 1000000;
            }
        });
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /**
     * Runs the clock for each test of a class, for code that times out by SystemClock.
     */
    public static class RunningClock extends ExternalResource {
        Thread clock;

        @Override
        protected void before() {
            clock = runClock();
        }

        @Override
        protected void after() {
            clock.interrupt();
            try {
                clock.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
