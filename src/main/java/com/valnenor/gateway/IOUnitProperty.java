/*
 * Nine fixed unit property values; IOUnit defaults to CASSETTE4.
 */
package com.valnenor.gateway;

public enum IOUnitProperty
{
    CEILING, WALL, DRAIN, FLOOR, CASSETTE2, CASSETTE4, DX, OUTDOOR, HIDDEN

}
