/*
 * Looks up a public no-argument method by name and invokes it with a null receiver, so only static
 * methods work; lookup and invocation errors propagate to the caller.
 */
package com.rentalio.util;

import java.lang.reflect.Method;

/**
 * Calls members looked up by name.
 */
public final class Reflection {

    private Reflection() {
    }

    public static Object getStaticMethod(Class<?> cls, String name) throws Exception {
        Method method = cls.getMethod(name);
        return method.invoke(null);
    }
}
