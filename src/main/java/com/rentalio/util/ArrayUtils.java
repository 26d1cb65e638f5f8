/*
 * Static helpers for byte arrays and lists: building a typed array from a list, joining or slicing
 * byte ranges, replacing byte values in place, and comparing arrays byte by byte.
 */
package com.rentalio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;

public class ArrayUtils {


    /**
     * The array's element type is the runtime class of the first element, so the list must be
     * non-empty and every element must be an instance of that class.
     */
    public static <T> T[] toArray(List<T> lst){
        T[] arrays = (T[]) Array.newInstance(lst.get(0).getClass(), lst.size());
        for(int i  = 0 ; i<lst.size();i++){
            arrays[i] = lst.get(i);
        }
        return arrays;
    }

    /**
     * Both ranges go into one ByteArrayOutputStream in order; an offset or count outside an array
     * throws IndexOutOfBoundsException.
     */
    public static byte[] join(byte[] array0, int offset0, int count0, byte[] array1, int offset1, int count1) throws IOException {
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        try {
            ms.write(array0, offset0, count0);
            ms.write(array1, offset1, count1);
            return ms.toByteArray();
        } finally {
            ms.close();

        }

    }

    public static byte[] copy(byte[] buffer, int index, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = buffer[index + i];
        }
        return result;
    }

    /**
     * Changes the given array in place and returns that same array.
     */
    public static byte[] replaceAll(byte[] array, byte searchFor, byte replaceWith) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == searchFor) {
                array[i] = replaceWith;
            }
        }
        return array;
    }

    public static boolean equals(byte[] array0, byte[] array1) {
        // Arrays of different lengths count as different; otherwise every byte is compared.
        if (array0 != null && array1 != null && array0.length != array1.length) return false;
        return equals(array0, 0, array1, 0, array0.length);
    }

    /**
     * Two null arrays count as equal and a single null as different; otherwise count bytes are
     * compared starting at each offset.
     */
    public static boolean equals(byte[] array0, int offset0, byte[] array1, int offset1, int count) {

        if (array0 == null && array1 != null) return false;
        if (array0 != null && array1 == null) return false;
        if (array0 == null && array1 == null) return true;

        if (count != count) return false;
        for (int i = 0; i < count; i++) {
            if (array0[i + offset0] != array1[i + offset1]) return false;
        }
        return true;
    }

}
