/*
 * Holds the changeable state of one indoor or outdoor unit: setpoint and room temperature, mode,
 * fan, swing, power, error code, channel, model and name, plus flags for lock, availability,
 * schedule, enable and connection. Every field starts with a default, so a fresh instance can be
 * read or printed before any update arrives. Both constructors set available and enable to true,
 * and the second also fixes the command type and unit type. The two detail lists are handed out by
 * reference, so any change a caller makes to them changes this status.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;
import com.oblaria.device.IOCommandType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@JsObject
public class IOUnitStatus {

	public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    private boolean isLocked=false;

    /**
     * Starts false, but both constructors set it to true, as they do enable.
     */
    private boolean available;

    private boolean isScheduleAvailable;

	private boolean enable;
	
	/**
	 * uid and uniqueId each get their own random UUID per instance until a setter replaces them;
	 * uid is also the first token of toString.
	 */
	private String uid=UUID.randomUUID().toString();
	
	private String uniqueId=UUID.randomUUID().toString();


	private Double setTemp=0.0;
	
	private Double roomTemp=0.0;

	private IOModType modValue=IOModType.None;
	
	private IOFanType fanValue=IOFanType.None;

	private Integer swing=0;
	
	/**
	 * Null until set; toString prints OFF for both null and false, and ON only for true.
	 */
	private Boolean onOff=null;

	private String errorCode="00";

    private boolean connected = false;
	
	private IOUnitType unitType=IOUnitType.INDOOR;
	
	private String model="";
	
	private String name=null;
	
	private IOProviderChannel channel=IOProviderChannel.CHANNEL_1;
	
	private IOCommandType type = IOCommandType.NONE;

	private IOUnitProperty property = IOUnitProperty.CASSETTE4;
	
	/**
	 * Transient, so both detail lists are left out of Java serialization; neither list has a
	 * setter.
	 */
	private transient List<IOAdvanced> details=new ArrayList<IOAdvanced>();
	
	private transient List<String> detailsInfo = new ArrayList<String>();
	
	public IOUnitStatus(){
        available=true;
        enable=true;
	}
	
	public IOUnitStatus(IOCommandType type, IOUnitType unitType){
        available=true;
        enable=true;
		this.type = type;
		this.unitType = unitType;
	}


    public boolean isAvailable(){
        return available;
    }
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isEnable(){
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isScheduleAvailable() {
		return isScheduleAvailable;
	}

	public void setScheduleAvailable(boolean scheduleAvailable) {
		isScheduleAvailable = scheduleAvailable;
	}

    public String getUid() {
		return uid;
	}
	public void setUid(String uid){
		this.uid=uid;
	}

	public Double getSetTemp() {
		return setTemp;
	}
	public void setSetTemp(Double setTemp) {
		this.setTemp = setTemp;
	}


	public Double getRoomTemp() {
		return roomTemp;
	}
	public void setRoomTemp(Double roomTemp) {
		this.roomTemp = roomTemp;
	}

	public IOModType getModValue() {
		return modValue;
	}
	public void setModValue(IOModType modValue) {
		this.modValue = modValue;
	}
	public IOFanType getFanValue() {
		return fanValue;
	}
	public void setFanValue(IOFanType fanValue) {
		this.fanValue = fanValue;
	}
	public Integer getSwing() {
		return swing;
	}
	public void setSwing(Integer swing) {
		this.swing = swing;
	}

    public Boolean getOnOff() {
		return onOff;
	}
	public void setOnOff(Boolean onOff) {
		this.onOff = onOff;
	}

	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString(){
        // Joins the fields with single spaces in a fixed order: uid, ON or OFF, set and room
        // temperature, fan, mode, error code, swing. A fresh instance prints its uid, OFF, 0.0,
        // 0.0, the fan and mode texts, 00 and 0. Each boxed field is dereferenced here, so none of
        // them may be null.
        return uid+" "+(onOff != null && onOff?"ON":"OFF")+" "+ setTemp.toString()+" "+roomTemp.toString()+" "+fanValue.toString()+" "+modValue.toString()+" "+errorCode+" "+swing.toString();
	}

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
	    this.connected = connected;
    }

	public IOUnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(IOUnitType unitType) {
		this.unitType = unitType;
	}

	public IOProviderChannel getChannel() {
		return channel;
	}

	public void setChannel(IOProviderChannel channel) {
		this.channel = channel;
	}

	public IOCommandType getType() {
		return type;
	}

	public void setType(IOCommandType type) {
		this.type = type;
	}

    public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public List<IOAdvanced> getDetails() {
		return details;
	}

    public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
    public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public IOUnitProperty getProperty() {
		return property;
	}

	public void setProperty(IOUnitProperty property) {
		this.property = property;
	}

	/**
	 * Annotated under the name details, yet it returns the string list detailsInfo, not the
	 * IOAdvanced list that getDetails returns.
	 */
	@JsMethod("details")
	public List<String> getDetail() {
		return detailsInfo;
	}
}
