/*
 * Holds one parsed ping reply: the reply size in bytes, the sequence number, the TTL and the
 * round-trip time in milliseconds, taken from the time= field.
 */
package com.rentalio.androidHelper.network;

import com.rentalio.json.JsObject;

@JsObject
public class PingSequence {
    public int byteSize;
    public int sequence;
    public int ttl;
    public double time;

    @Override
    public String toString() {
        return "Package Size:" + byteSize + " Sequence:" + sequence + " ttl:" + ttl + " Time:" + time + " ms\n";
    }
}
