/*
 * A list of IOAddress entries that put keeps unique by address and address type; toText
 * concatenates the non-Modbus entries.
 */
package com.oblaria.device;

import com.rentalio.json.JsObject;

import java.util.ArrayList;

@JsObject
public class IOAddressList extends ArrayList<IOAddress> {

    public IOAddressList(){
        super();
    }

    /**
     * On a duplicate, only busId is copied into the stored entry, and the other fields of the
     * incoming address are dropped. A stored entry with a null address would throw
     * NullPointerException here.
     */
    public void put(IOAddress address){
        for(int i=0;i<size();i++){
            if(get(i).getAddress().equals(address.getAddress()) &&
                    get(i).getAddressType()==address.getAddressType()){
                get(i).setBusId(address.getBusId()); /// update busid
                return;
            }
        }
        add(address);
    }

    public  String toText(){
        String r = "";
        for(IOAddress t : this){
            // Skips every kind whose enum name starts with MODBUS.
            if(!t.getAddressType().toString().startsWith("MODBUS")) {
                r = r + t.toText();
            }
        }
        return  r;
    }
}
