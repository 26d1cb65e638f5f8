/*
 * Callback for fan and mode changes, each reporting the chosen type and whether it is active.
 */
package com.rentalio.mobile.controls;

public interface IThermostat {

	public void onFanSelectedChange(UIFanSelectControl.FanType selectedFan, boolean active);
	public void onModSelectedChange(UIModSelectControl.ModType selectedMod, boolean active);        	
}
