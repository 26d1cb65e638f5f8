/*
 * Kinds of address an IOAddress can hold, grouped by bus family.
 */
package com.oblaria.device;

public enum IOAddressType {
    MODBUS_ADDR,
    MODBUS_FEEDBACK_ADDR,
    MODBUS_BOADCAST_ADDR,
    KNX_ADDR,
    KNX_READ_ADDR,
    KNX_WRITE_ADDR,
    KNX_FEEDBACK,
    KNX_BROADCAST_ADDR,
    BTICINO_ADDR,
    BTICINO_FEEDBACK,
    INELS
}
