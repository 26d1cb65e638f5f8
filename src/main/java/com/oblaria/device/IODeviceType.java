/*
 * Device kinds; IOBticino passes BTICINO to the IODevice constructor.
 */
package com.oblaria.device;

public enum IODeviceType {
    MODBUS_MASTER,
    MODBUS_SLAVE,
    KNX,
    BTICINO,
    CM,
    INELS
}
