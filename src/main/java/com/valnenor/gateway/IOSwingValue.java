/*
 * A swing setting kept as an Integer and passed unchanged to and from ModBus and KNX. The no-arg
 * constructor and onSerializedObjectDefault both reset it to 0 with READWRITE access, while the
 * four-argument constructor leaves the command type to the superclass.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOSwingValue extends IOValue<Integer, Integer, Integer>{
    public IOSwingValue() {
        forceValue(0);
        commandType = IOCommandType.READWRITE;

    }

    public IOSwingValue(IOModule p, String address, Integer value, IOCommandType ty) {
        super(p, address, value, ty);
    }
    @Override
    protected Integer getModBusToValue() {
        return getValue();
    }

    @Override
    protected Integer getOldModBusToValue() {
        return oldValue;
    }
    @Override
    protected Integer getKnxToValue() {
        return getValue();
    }

    @Override
    protected Integer getValueToKnx (Integer value){
        return value;
    }

    @Override
    protected Integer getValueToModBus (Integer value) {
        return value;
    }


    @Override
    protected void onSerializedObjectDefault() {
        commandType = IOCommandType.READWRITE;
        forceValue(0);
    }
}
