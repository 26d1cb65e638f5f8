/*
 * Prints info and debug messages to standard output, ignoring the tag.
 */
package com.rentalio.camera.onvif.core;

public class Log {
    public static void i(String tag, String msg){
        System.out.println(msg);
    }

    public static void d(String tag, String msg){
        System.out.println(msg);
    }
}
