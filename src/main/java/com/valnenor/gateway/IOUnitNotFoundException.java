/*
 * A checked exception that declares nothing, so it has only the implicit no-argument constructor.
 */
package com.valnenor.gateway;

public class IOUnitNotFoundException extends Exception{
}
