/*
 * Base frame layout holding a JSON description of a control. setControl stores it and passes it to
 * the subclass's onChangeControl, unless an update within the last two seconds locks it.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.json.simple.JSONObject;

public abstract class UIControl extends FrameLayout {
	protected JSONObject control;
	protected abstract void onChangeControl(JSONObject control);	
	
	public UIControl(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public UIControl(Context context, JSONObject control) {
		super(context);		
        this.control = control;
	}
	
	protected long lastUpdateTime = 0;
	
	/**
	 * Example: with lastUpdateTime 10000 and the clock at 11500, 12000 > 11500 so it is locked
	 * until 12000; at 0 it is unlocked.
	 */
	protected boolean isLocked(){
		return (lastUpdateTime + 2000) > System.currentTimeMillis();
	}
	
	public JSONObject getControl(){
		return control;
	}
	
	public void setControl(JSONObject control){
		if(!isLocked()){			
			this.control = control;
			onChangeControl(control);
		}
	}
}
