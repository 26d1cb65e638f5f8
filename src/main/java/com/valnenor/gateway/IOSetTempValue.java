/*
 * A set-temperature value held as a Double, sent to ModBus as an Integer and to KNX unchanged as a
 * Double. The no-arg constructor and onSerializedObjectDefault both reset it to 0.0 with READWRITE
 * access.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

@JsObject
public class IOSetTempValue extends IOValue<Double, Integer, Double>{
    public IOSetTempValue() {
        forceValue(0.0);
        commandType = IOCommandType.READWRITE;

    }

    public IOSetTempValue(IOModule p, String address, Double value, IOCommandType ty) {
        super(p, address, value, ty);
    }

    @Override
    protected Integer getModBusToValue() {
        // intValue drops the fraction toward zero, so 23.7 becomes 23 and -0.5 becomes 0. The old
        // value is converted the same way below.
        return getValue().intValue();
    }

    @Override
    protected Integer getOldModBusToValue() {
        return oldValue.intValue();
    }

    @Override
    protected Double getValueToModBus(Integer value) {
        return value.doubleValue();
    }

    @Override
    protected void onSerializedObjectDefault() {
        commandType = IOCommandType.READWRITE;
        forceValue(0.0);
    }

    @Override
    protected Double getKnxToValue() {
        return getValue();
    }

    @Override
    protected Double getValueToKnx(Double value){
        return value;
    }
}
