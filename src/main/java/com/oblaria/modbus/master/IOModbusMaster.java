/*
 * Abstract base that registers every Modbus master with the IODevice parent as device type
 * MODBUS_MASTER.
 */
package com.oblaria.modbus.master;

import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;

public abstract class IOModbusMaster extends IODevice{


    public IOModbusMaster() {
        super(IODeviceType.MODBUS_MASTER);
    }
}
