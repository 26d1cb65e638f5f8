/*
 * Lists the two bus roles, Master and Slave, that IODevice.initialize receives.
 */
package com.oblaria;

public enum IOBusType {
    Master,
    Slave
}
