/*
 * Keeps a growable byte buffer where pushes append at the end and pops remove bytes from the
 * front, so bytes come out in the order they went in. Every method that reads or changes buffer or
 * index holds the ReentrantLock for its whole body, except getBuffer. index counts the live bytes,
 * and the array can be longer than that after clear or reset.
 */
package com.rentalio.util;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class ArrayStack {
    byte[] buffer;
    int index = 0;
    ReentrantLock lock = new ReentrantLock();

    int minAllocateSize;

    public ArrayStack(int minAllocateSize) {
        this.minAllocateSize = minAllocateSize;
        buffer = new byte[minAllocateSize];
    }

    /**
     * Adopts the given array as is and counts all of it as content, so pop and find see every byte
     * at once.
     */
    public ArrayStack(byte[] buffer) {
        this.minAllocateSize = buffer.length;
        this.buffer = buffer;
        this.index = buffer.length;
    }
  


    /**
     * Returns the internal array without locking; its length can exceed count(), so only the first
     * count() bytes are live.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public void push(byte value) {

        try {
            lock.lock();
            // Grows to exactly the size needed, with no spare room, so every push past capacity
            // copies the whole array.
            if (index + 1 > buffer.length) {
                buffer = Arrays.copyOf(buffer, index + 1);
            }

            buffer[index++] = value;

        } finally {
            lock.unlock();
        }
    }

    public void push(byte... values) {

        try {
            lock.lock();
            if (index + values.length > buffer.length) {
                buffer = Arrays.copyOf(buffer, index + values.length);
            }

            for (byte b : values) {
                buffer[index++] = b;
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * The parameter index is the start position in values and shadows the field; this.index is the
     * write position. E.g. index 2 and length 3 append values[2], values[3] and values[4].
     */
    public void push(byte[] values, int index, int length) {

        try {
            lock.lock();
            if (this.index + length > buffer.length) {
                buffer = Arrays.copyOf(buffer, this.index + length);
            }

            for (int i = index; i < index + length; i++) {
                buffer[this.index++] = values[i];
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * On an empty stack pop(1) returns an empty array, so reading [0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte pop() {
        return pop(1)[0];
    }

    // Takes up to count bytes from the front of the buffer and keeps the rest.
    public byte[] pop(int count) {
        byte[] result;
        try {
            lock.lock();
            result = new byte[Math.min(index, count)];
            System.arraycopy(buffer, 0, result, 0, result.length);

            // E.g. with 10 bytes held, pop(4) returns bytes 0-3 and leaves a new 6-byte array;
            // when nothing remains, the old array is kept and only index drops to 0.
            if (index - result.length > 0) {
                byte[] buffer2 = new byte[index - result.length];

                System.arraycopy(buffer, result.length, buffer2, 0, buffer2.length);
                buffer = buffer2;
            }
            index = index - result.length;
        } finally {
            lock.unlock();
        }
        return result;
    }

    public byte[] copy(int count) {
        byte[] result;
        try {
            lock.lock();
            result = new byte[Math.min(index, count)];
            System.arraycopy(buffer, 0, result, 0, result.length);
        } finally {
            lock.unlock();
        }
        return result;

    }

    public int count() {
        try {
            lock.lock();
            return index;
        } finally {
            lock.unlock();
        }

    }

    public byte[] popAll() {

        return pop(Integer.MAX_VALUE);
    }

    /**
     * Only resets the count; the array and its old bytes stay allocated.
     */
    public void clear() {
        try {
            lock.lock();
            index = 0;
        } finally {
            lock.unlock();
        }
    }

    public void reset() {
        try {
            lock.lock();
            index = 0;
            System.gc();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the first position where the whole pattern matches inside the live bytes, or -1; a
     * match running past index fails. An empty pattern gives 0 when any byte is held, otherwise
     * -1.
     */
    public int find(byte[] buffer) {
        try {
            lock.lock();
            for (int i = 0; i < index; i++) {

                boolean hit = true;
                for (int j = 0; j < buffer.length; j++) {
                    if (!(index > i + j && this.buffer[i + j] == buffer[j])) {
                        hit = false;
                        break;
                    }
                }

                if (hit) {

                    return i;
                }
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }

    public static void main(String[] args) {
        ArrayStack arrayStack = new ArrayStack(0);
        byte[] b = new byte[10];
        arrayStack.push(b);
        final long time = System.currentTimeMillis();
        arrayStack.pop(5);
        b = new byte[50000];
        arrayStack.push(b);
        arrayStack.pop(55000);
        System.out.println(System.currentTimeMillis() - time);
    }
}
