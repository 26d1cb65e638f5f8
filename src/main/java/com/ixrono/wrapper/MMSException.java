package com.ixrono.wrapper;

/**
 * Custom Exception of the IxroNo wrapper.
 */
@SuppressWarnings("serial")
public class MMSException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a detail message. MMSDeviceIsBusyException uses the no-argument form.
	 */
	public MMSException(String message) {
		super(message);
	}

	public MMSException() {
		super();
	}


}
