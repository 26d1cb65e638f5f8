package com.ixrono.wrapper;

/**
 * Thrown when the device is busy
 */
@SuppressWarnings("serial")
public class MMSDeviceIsBusyException extends MMSException {

}
