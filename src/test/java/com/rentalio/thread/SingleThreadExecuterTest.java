/*
 * Checks that a SingleThreadExecuter registered without a name keeps calling its handler: execute
 * must run at least three times within five seconds of open.
 */
package com.rentalio.thread;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SingleThreadExecuterTest {

    @Test
    public void anExecuterWithoutANameRunsItsHandlerAgainAndAgain() throws Exception {
        final CountDownLatch runs = new CountDownLatch(3);
        SingleThreadExecuter executer = new SingleThreadExecuter(200).register(new SingleThreadExecuter.TaskHandler() {
            long last = 0;

            public long getTimeOut() {
                return 0;
            }

            public long getLastExecuteTime() {
                return last;
            }

            public void execute() {
                runs.countDown();
            }

            public void setLastExecuteTime(long lastExecute) {
                last = lastExecute;
            }
        });
        assertTrue(executer.open());
        try {
            assertTrue(runs.await(5, TimeUnit.SECONDS));
        } finally {
            // Closing in finally ends the executer even when the latch wait fails or is
            // interrupted.
            executer.close();
        }
    }
}
