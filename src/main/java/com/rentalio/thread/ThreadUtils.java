package com.rentalio.thread;

/**
 * Sleeps without a checked exception and starts runnables on threads of their own.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Thread asyncInvoke(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }
}
