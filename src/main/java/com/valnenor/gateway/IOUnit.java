/*
 * Represents one unit on a provider channel as an IOModule. It groups typed value objects for
 * on/off, mode, fan, swing, set and room temperature, error code and connection; the full
 * constructor creates these with the unit as their module and the raw id as their address.
 * Identity lives in uid, a zero-padded form of the id, and in a random uniqueId. toStatus copies
 * the current values, settings, details, schedule flag and lock flag into one reused IOUnitStatus,
 * and toText joins much of the same data into a plain string. Transient fields are recreated when
 * first used, because Java deserialization leaves them null.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;
import com.prirotix.io.IOModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@JsObject
public class IOUnit extends IOModule implements Serializable {

    //region Constructor
    public IOUnit() {
        super();
        // status is built before the unit type gets its default
        status = new IOUnitStatus (IOCommandType.NONE, unitType);
        unitLock = new ReentrantLock();
        unitType = IOUnitType.INDOOR;
    }
    public IOUnit( String id, String name, IOProviderChannel channel, IOUnitType type) {
        super();
        status = new IOUnitStatus (IOCommandType.NONE, unitType);
        unitLock = new ReentrantLock();
        // Left-pads the id with spaces to three characters and then turns every space into '0':
        // "7" gives "007" and "42" gives "042". Ids of three or more characters keep their length,
        // but any spaces inside them also become '0'.
        uid = String.format("%3s", id).replace(' ', '0');
        unitType = type;
        this.channel = channel;
        this.name = (name == null || name.trim().equals("")) ? id : name.trim();
        uniqueId = (java.util.UUID.randomUUID().toString());
        // Each value object gets the raw id as its address, not the padded uid, and starts with
        // command type NONE.
        modValue = new IOModValue(this, id, IOModType.Auto, IOCommandType.NONE);
        setTemp = new IOSetTempValue(this, id, 0.0, IOCommandType.NONE);
        roomTemp = new IORoomTempValue(this, id, 0.0, IOCommandType.NONE);
        fanValue = new IOFanValue(this, id, IOFanType.Auto, IOCommandType.NONE);
        swing = new IOSwingValue(this, id, 0, IOCommandType.NONE);
        onOff = new IOOnOffValue(this, id, false, IOCommandType.NONE);
        errorCode = new IOErrorValue(this, id, "0", IOCommandType.NONE);
        connected = new IOConnectValue(this, id, false, IOCommandType.NONE);
        
    }
    public IOUnit(String id, IOProviderChannel ch, IOUnitType type) {
        // The id is used as the name as well.
        this(id, id, ch, type);
    }

    public void setBrands(IOVRFBrands brands) {
        this.brands = brands;
    }
    public IOVRFBrands getBrands() {
        return brands;
    }
    
    private IOVRFBrands brands = IOVRFBrands.Midea;
    
    // insert logs config value
    
    private transient long insertLastLogTime;
    public void setInsertLastLogTime(long lastTime) {
        insertLastLogTime = lastTime;
    }
    
    public long getInsertLastLogTime() {
        return insertLastLogTime;
    }
    
    //schedule config value
    
    public List<IOSchedule> getSchedules() {
    	
    	// Java deserialization skips this class's field initializers, so the transient list can be
    	// null and is created here. The live list is returned, so entries a caller adds are seen
    	// by isScheduleAvailable.
    	if (schedules == null) {
    		schedules = new ArrayList<IOSchedule>();
    	}
    	
    	return schedules;
    }
    
    public IOUnitStatus getTmpStatus() {
        // Rebuilt for the same reason as the schedules; after that, the same object is returned on
        // every call.
        if (tmpStatus == null) tmpStatus = new IOUnitStatus();
        return tmpStatus;
    }
    
    public void setUnitType(IOUnitType type)
    {
        unitType = type;
    }
    public void setModValue(IOModValue val)
    {
        modValue = val;
    }
    public void setSetTemp(IOSetTempValue val)
    {
        setTemp = val;
    }
    public void setRoomTemp(IORoomTempValue val)
    {
        roomTemp = val;
    }
    public void setSwing(IOSwingValue val)
    {
        swing = val;
    }
    public void setFanValue(IOFanValue val)
    {
        fanValue = val;
    }
    public void setOnOff(IOOnOffValue val)
    {
        onOff = val;
    }
    public void setScheduleUpdateTime(Long value) {
    	scheduleUpdateTime = value;
    }
    
    public Long getScheduleUpdateTime() {
    	return scheduleUpdateTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long value) {
        lastUpdateTime = value;
    }
    //endregion

    //region Fields
    private transient ReentrantLock unitLock;
    private transient long lastUpdateTime;
    /**
     * Boxed and transient, so getScheduleUpdateTime returns null until a value is set.
     */
    private transient Long scheduleUpdateTime;
    private transient List<IOSchedule> schedules = new ArrayList<>();
    private transient IOUnitStatus status;
    private transient IOUnitStatus tmpStatus = new IOUnitStatus();

    public transient Object tmp;

    private IOModValue modValue = new IOModValue();
    private IOSetTempValue setTemp = new IOSetTempValue();
    private IORoomTempValue roomTemp = new IORoomTempValue();

    private IOFanValue fanValue = new IOFanValue();
    private IOSwingValue swing = new IOSwingValue();
    private IOOnOffValue onOff = new IOOnOffValue();
    private IOErrorValue errorCode = new IOErrorValue();
    private IOConnectValue   connected = new IOConnectValue();
    /**
     * Has no initializer; each constructor assigns it after building the status object.
     */
    private IOUnitType unitType;
    private IOProviderChannel channel = IOProviderChannel.CHANNEL_1;
    private IOUnitProperty property = IOUnitProperty.CASSETTE4;

    private String name;
    private String model = "";
    private boolean available = true;
    private boolean enable = true;
    private transient Boolean isBroadCast = false;
    private String uid;
    private String uniqueId = UUID.randomUUID().toString();
    private IODetailMap   detailValues = new IODetailMap();
    private transient Object tag;
    //endregion


    //region Getter&Setter
    public String getUid() {
        return uid;
    }
    public void setUid(String value) {
        uid = value;
    }

    public IOModValue getModValue() {
        return modValue;
    }
    public IOSetTempValue getSetTemp() {
        return setTemp;
    }
    public IORoomTempValue getRoomTemp() {
        return roomTemp;
    }
    public IOFanValue getFanValue() {
        return fanValue;
    }

    public IOSwingValue getSwing() {
        return swing;
    }

    public IOOnOffValue getOnOff() {
        return onOff;
    }

    public IOErrorValue getErrorCode() {
        return errorCode;
    }

    public IOConnectValue getConnected() {
        return connected;
    }

    public IOUnitType getUnitType() {
        return unitType;
    }

    public IOProviderChannel getChannel()
    {
        return channel;
    }
    public void setChannel(IOProviderChannel value)
    {
        channel = value;
    }

    public String getName() {
        return name;
    }
    public void setName(String value) {
        name = value;
    }

    public String getModel()
    {
        return model;
    }
    public void setModel(String value){
        model = value;
    }

    public IOUnitProperty getProperty(){
        return property;
    }

    public void setProperty(IOUnitProperty value){
        property = value;
    }
    public String getUniqueId ()
    {
        return uniqueId;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object value)
    {
        tag = value;
    }
    public void setAvailable(boolean value) {
        available = value;
    }
    @JsMethod("enable")
    public boolean isEnable() {
        return enable;
    }
    public void setEnable(boolean value) {
        enable = value;
    }

    @JsMethod("details")
    public List<String> getDetails() {

        // Empties the list handed out by the previous call before replacing it, so a caller still
        // holding that list sees it become empty.
        if (details != null) {
            details.clear();
        }

        details = new ArrayList<>();
        for (String key : detailValues.keySet()) {
            IOAdvanced value = detailValues.get(key);
            // Entries with a null name or value are skipped. The text, when present, is shown
            // instead of the raw value, so a name "A" with value 3 and no text gives "A:3".
            if (value.getName() != null && value.getValue() != null) {
                details.add(  value.getName() + ":" + ((value.getText() == null) ? value.getValue() : value.getText()));
            }
        }

        // Sorted as strings, so the order is alphabetical by the "name:" prefix, not the map's
        // order.
        Collections.sort (details);
        
        return details;
    }

    private transient List<String> details;
    @JsMethod("broadcast")
    public boolean isBroadCast() {
        // The field is transient and null after Java deserialization, so it is normalised to false
        // here.
        if (isBroadCast == null) isBroadCast = false;
        return isBroadCast;
    }
    public void setBroadCast(Boolean value) {
        isBroadCast = value;
    }
    //endregion

    public IODetailMap getDetailValues() {
        if (detailValues == null) {
            detailValues = new IODetailMap();
        }

        // Also rebuilds the transient lock, which is null after Java deserialization.
        if (unitLock == null) unitLock = new ReentrantLock();

        return detailValues;
    }

    //region Functions
    public IOUnitStatus toStatus() {
        // The same status object is filled and returned on every call, so a caller keeping the
        // result sees later calls overwrite it.
        if (status == null) status = new IOUnitStatus(IOCommandType.NONE, unitType);
        status.setOnOff(getOnOff().getValue());
        status.setModValue(getModValue().getValue());
        status.setFanValue(getFanValue().getValue());
        status.setSwing(getSwing().getValue());
        status.setConnected(getConnected().getValue());
        status.setErrorCode(getErrorCode().getValue());
        status.setRoomTemp(getRoomTemp().getValue());
        status.setSetTemp(getSetTemp().getValue());
        status.setModel(model);
        status.setUnitType(unitType);
        status.setChannel(channel);
        status.setName(name);
        status.setAvailable(available);
        status.setEnable(enable);
        status.setUid(uid);
        status.setUniqueId(uniqueId);
        status.setProperty(property);
        // Details are cleared and then refilled from getDetails below, so no stale lines from an
        // earlier call remain.
        status.getDetail().clear();
        status.setScheduleAvailable(isScheduleAvailable());
        status.setLocked(isLocked());

        List<String> details = getDetails();
        if (details != null) status.getDetail().addAll(details);

        return status;
    }
    // print string
    public String toText() {
        // Plain concatenation with no separators. It covers each value's toText and the settings,
        // but not schedules, details or the broadcast flag.
        String text = "";
        text += getOnOff().toText();
        text += getModValue().toText();
        text += getFanValue().toText();
        text += getSwing().toText();
        text += getConnected().toText();
        text += getErrorCode().toText();
        text += getRoomTemp().toText();
        text += getSetTemp().toText();
        text += model;
        text += unitType;
        text += channel;
        text += name;
        text += available;
        text += enable;
        text += uid;
        text += uniqueId;
        text += property;
        return text;
    }
    @JsMethod("isLocked")
    public boolean isLocked() {
        boolean value=false;
        // The unit counts as locked if mode, on/off or set temperature reports locked; any
        // exception thrown by these checks gives false.
        try{
            if((getModValue().isLocked()) || (getOnOff().isLocked()) || (getSetTemp().isLocked()))
            {
                value=true;
            }
        }
        catch (Exception e)
        {
            value=false;
        }
        return value;
    }

    @JsMethod("isScheduleAvailable")
    public boolean isScheduleAvailable() {

        boolean value = false;

        // True as soon as one schedule exists, whether or not that schedule is active.
        if (getSchedules().size() > 0) {
            value = true;
        }

        return value;

    }
    
    @JsMethod("available")
    public boolean isAvailable()
    {
        return true;
    }
    //endregion

}
