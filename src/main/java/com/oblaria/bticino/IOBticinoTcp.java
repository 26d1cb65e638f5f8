package com.oblaria.bticino;

import com.prirotix.io.IOStream;

/**
 * Abstract TCP variant that only passes the stream on to IOBticino.
 */
public abstract class IOBticinoTcp extends IOBticino{
    public IOBticinoTcp(IOStream stream) {
        super(stream);
    }
}
