package com.rentalio.thread;

/**
 * A unit of work; returning false makes TaskPool queue it again.
 */
public interface IExecutable {

    /**
     * @return MUST RETURN FALSE - TO RETURN TASK OT QUEUE
     */
    boolean onExecute();

}
