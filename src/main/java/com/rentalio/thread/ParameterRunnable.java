/*
 * Runnable that carries a parameter object for its run method; the no-argument constructor leaves
 * it null.
 */
package com.rentalio.thread;

public abstract class ParameterRunnable<T> implements Runnable
{

    T params;

    public T getParams() {
        return params;
    }

    public ParameterRunnable(T params) {
        this.params = params;
    }

    public ParameterRunnable() {
    }
}
