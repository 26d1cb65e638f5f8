/*
 * Per-type hook that can veto serializing an object by returning false.
 */
package com.rentalio.mobile.tools.serialize;

public interface JsSerialize<T> {
    boolean onSerialize(Class t, T obj);
}
