/*
 * Describes one addressable bus point: the address string, the bus id, the command direction, the
 * address kind and a custom value type. Their defaults are none, WRITEONLY and MODBUS_ADDR. Name,
 * tag and the property map are transient, so Java serialization drops them. getHashProperty and
 * getCustomType recreate their defaults when those fields come back null.
 */
package com.oblaria.device;

import com.rentalio.json.JsObject;

import java.io.Serializable;
import java.util.HashMap;

@JsObject
public class IOAddress implements Serializable {

    /// device busid
    private String address, busId;
    public enum CustomType {
        none,
        type_bit,
        type_byte,
        type_integer,
        request
    }

    private CustomType customType = CustomType.none;
    private IOCommandType type = IOCommandType.WRITEONLY;
    private IOAddressType addressType = IOAddressType.MODBUS_ADDR;

    private transient String name,tag;

    /**
     * Recreates the map lazily, since the transient field is null after Java deserialization.
     */
    public HashMap<String, Object> getHashProperty() {
        if(hashProperty == null) hashProperty = new HashMap<>();
        return hashProperty;
    }

    private transient HashMap<String, Object> hashProperty = new HashMap<>();

    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag() {
        return tag;
    }

    public CustomType getCustomType() {
        // Resets a null customType, for example one passed to the setter, to none so callers
        // always get a value.
        if(customType == null) customType = CustomType.none;
        return customType;
    }

    public void setCustomType(CustomType customType){
        this.customType = customType;
    }

    public IOAddress(){}

    /**
     * Defaults the direction to READWRITE, unlike the no-arg constructor, which keeps WRITEONLY.
     */
    public IOAddress(String busId,String address,IOAddressType addressType){
        this(busId,address,addressType, IOCommandType.READWRITE);
    }

    public IOAddress(String busId,String address,IOAddressType addressType, IOCommandType type){
        this.address = address;
        this.type = type;
        this.addressType = addressType;
        this.busId = busId;
    }

    public String getAddress(){
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public IOCommandType getType() {
        return type;
    }

    public void setType(IOCommandType type) {
        this.type = type;
    }

    public IOAddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(IOAddressType addressType) {
        this.addressType = addressType;
    }

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    /**
     * Concatenates the fields with no separator, and null fields appear as "null".
     * IOAddressList.toText joins these strings.
     */
    public  String toText(){
        return busId + address +
                customType + type + addressType + tag + name;
    }


}
