/*
 * Image view that shows an alarm arm state by swapping its foreground icon and background
 * drawable.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rentalio.inspinia.R;

public class UIArmState extends ImageView {
	
	public enum ArmState {
		STD_ARM,
		NIGHTMODE_ARM,
		DISARM,
		ALARM
	};
	
	public UIArmState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Both armed states share one icon and background pair; DISARM keeps the lock icon on another
	 * background; ALARM changes both. A null state throws from the switch.
	 */
	public void setState(ArmState armState) {
		switch(armState) {
		 	case STD_ARM:
		 	case NIGHTMODE_ARM:    
        			this.setImageResource(R.drawable.ic_dashboard_armstate_lock);
        			this.setBackgroundResource(R.drawable.ic_dashboard_armstate_arm);        			
		        break;
		        
		 	case DISARM:
		 		this.setImageResource(R.drawable.ic_dashboard_armstate_lock);
		 		this.setBackgroundResource(R.drawable.ic_dashboard_armstate_disarm);
		 		break;
		 		
		 	case ALARM:
		 		this.setImageResource(R.drawable.ic_dashboard_armstate_alarm_icon);
        		this.setBackgroundResource(R.drawable.ic_dashboard_armstate_alarm);
        		break;
		 
		}
	}
}
