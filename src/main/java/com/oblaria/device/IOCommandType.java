/*
 * Access direction of an IOAddress; its constructors default to WRITEONLY or READWRITE.
 */
package com.oblaria.device;

public enum IOCommandType {
    NONE,
    WRITEONLY,
    READONLY,
    READWRITE,
    QUERY
}
