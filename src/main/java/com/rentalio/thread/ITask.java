/*
 * Base task for TaskPool, carrying one argument object read through getArgs.
 */
package com.rentalio.thread;

public abstract class ITask<T> implements IExecutable {
    T args;

    public ITask(T args) {
        this.args = args;
    }

    public T getArgs() {
        return args;
    }

}
