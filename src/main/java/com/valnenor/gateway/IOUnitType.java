/*
 * Tells indoor from outdoor units; IOUnitStatus defaults to INDOOR.
 */
package com.valnenor.gateway;

public enum IOUnitType {
    INDOOR,
    OUTDOOR
}
