/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.prirotix.io;

public abstract class IOModule {

}
