/*
 * Splits an in-memory byte array into CRLF-terminated lines, turning each byte into one char.
 */
package com.rentalio.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ByteStream extends ByteArrayInputStream {
    public ByteStream(byte[] data) {
        super(data);
    }

    public String readLine() throws IOException {


        String result = "";
        byte[] buffer = new byte[1];
        while (this.available() > 0) {
            this.read(buffer);
            result += (char) (buffer[0] & 0xff);
            // A CR not followed by LF stays in the line and scanning goes on; bytes read before
            // the data runs out stay consumed.
            if (buffer[0] == 0x0d) {
                this.read(buffer);
                result += (char) (buffer[0] & 0xff);
                if (buffer[0] == 0x0a) {
                    return result.trim();
                }
            }

        }
        // no CRLF found before the end of the data
        return "";
    }
}
