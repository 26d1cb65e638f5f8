/*
 * Runnable base that stores one argument at construction for a subclass's run to read through
 * getArg; run here does nothing.
 */
package com.rentalio.proxyRouter.Utils;

abstract public class ParameterRunnable<T> implements Runnable {
	T arg;
	public ParameterRunnable(T arg) {
		this.arg=arg;
	}
	@Override
	public void run() {

	}

	public T getArg() {
		return arg;
	}

}
