/*
 * Holds one schedule entry for a unit: the days, a start and finish time, an on/off target, a set
 * temperature, a mode and a fan setting, plus an active flag, an id and a list of item strings.
 * Most fields start with non-null defaults, while name and tag start null. Each new instance gets
 * a fresh random UUID as its id, so two schedules share an id only if setId copies one. toText
 * joins all fields, then the items' own toText, into one string with no separators.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsObject
public class IOSchedule implements Serializable{
	
	private IODays days = new IODays();
	private Date time = new Date();
	
	private Date finishTime = new Date();
	private Boolean onOff=false;
	
	private Integer setTemp = 0;
	private IOModType modType = IOModType.Auto;
	
	/**
	 * These are distinct powers of two (2, 4, 8, 16), so OR-ed combinations stay distinguishable;
	 * for example FIELD_ONOFF | FIELD_SET is 18.
	 */
	public static final int FIELD_MOD=4;
	public static final int FIELD_ONOFF=2;
	public static final int FIELD_SET=16;
	public static final int FIELD_FAN=8;
	
	
	private IOFanType fanType = IOFanType.Auto;
	
	private boolean active = true;
	private String id = UUID.randomUUID().toString();
	
	/**
	 * Transient, so it is not serialized and is null after Java deserialization.
	 */
	private transient Object tag;
	private String name;
	
	
	private IOScheduleItems items=new IOScheduleItems();
	
	private int scheduleFields = 0;
	
	private int timeType = 0;
	
	public int getTimeType () {
		return timeType;
	}
	
	public void setTimeType (int timeType) {
		this.timeType = timeType;
	}
	
	
	public IOScheduleItems getItems() {
		return items;
	}
	
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public IODays getDays() {
		return days;
	}

	public void setDays(IODays days) {
		this.days = days;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Boolean getOnOff() {
		return onOff;
	}

	public void setOnOff(Boolean onOff) {
		this.onOff = onOff;
	}

	public Integer getSetTemp() {
		return setTemp;
	}

	public void setSetTemp(Integer setTemp) {
		this.setTemp = setTemp;
	}

	public IOModType getModType() {
		return modType;
	}

	public void setModType(IOModType modType) {
		this.modType = modType;
	}

	public IOFanType getFanType() {
		return fanType;
	}

	public void setFanType(IOFanType fanType) {
		this.fanType = fanType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}
	
	
	public int getScheduleFields () {
		return scheduleFields;
	}
	
	public void setScheduleFields (int sc) {
		this.scheduleFields = sc;
	}

	/**
	 * toString or toText is called on days, time, finishTime, onOff, setTemp, modType, fanType and
	 * items, so each must be non-null here. The name is appended directly, so a null name shows up
	 * as "null".
	 */
	public String toText () {
		return days.toString()+time.toString()+finishTime.toString()
				+timeType+scheduleFields+id+name+onOff.toString()+setTemp.toString()+modType.toString()
				+fanType.toString()+active+items.toText();		
	}
	
	
}
