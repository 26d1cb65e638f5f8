/*
 * A concrete Modbus master whose hooks do no I/O: open and close return false, read and write
 * return zero, and initialize has an empty body.
 */
package com.oblaria.modbus.master;

import com.oblaria.IOBusType;
import com.valnenor.gateway.IOValue;

public class IOModbusTcp extends IOModbusMaster {
    @Override
    protected boolean IOOpen() {
        return false;
    }

    @Override
    protected boolean IOClose() {
        return false;
    }

    @Override
    protected int IORead(IOValue value) {
        return 0;
    }

    @Override
    protected int IOWrite(IOValue value) {
        return 0;
    }

    @Override
    public void initialize(IOValue io, IOBusType type) {

    }
}
