/*
 * Channel picker overlay that turns a list of channel numbers into radio buttons. One shared
 * instance and the current host live in static fields. show attaches the overlay to the host and
 * hides the host's first child; picking a channel or pressing close detaches it, restores that
 * child and clears the host. The host passed to show has to be a ViewGroup that also implements
 * IChannelSelect, because it is cast both ways.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.rentalio.inspinia.R;
import com.android.fonts.FontUtils;

import java.util.List;

import org.json.simple.JSONObject;

public class UIChannelSelectControl extends UIControl {	
	/**
	 * Reused across calls as long as the host's context matches.
	 */
	static UIChannelSelectControl instance;	
	static IChannelSelect parent;
	/**
	 * While true, the check listener ignores changes; show keeps it true while rebuilding and
	 * pre-checking buttons.
	 */
	static boolean userChanged;
	
	ImageView btnClose;	

	public static void show(IChannelSelect parent, Integer selected, List<Integer> channels){
		// A new overlay is built when there is none or the host's context differs, and the old one
		// is detached from its parent first.
		if(instance == null || instance.getContext() != ((ViewGroup)parent).getContext()) {
			if(instance != null && instance.getParent() != null)
				((ViewGroup)instance.getParent()).removeView(instance);
			instance = new UIChannelSelectControl(((ViewGroup)parent).getContext());
		}
		
		// If an earlier host still shows the overlay, it is detached and that host's first child
		// is shown again.
		if(UIChannelSelectControl.parent != null){			
			((ViewGroup)UIChannelSelectControl.parent).removeView(instance);
			((ViewGroup)UIChannelSelectControl.parent).getChildAt(0).setVisibility(View.VISIBLE);
		}
		
		// The new host's first child is hidden and the overlay added on top of it.
		UIChannelSelectControl.parent = parent;
		((ViewGroup)UIChannelSelectControl.parent).getChildAt(0).setVisibility(View.INVISIBLE);
		((ViewGroup)UIChannelSelectControl.parent).addView(UIChannelSelectControl.instance);	
						
		// suppress the check listener while the buttons are being rebuilt
		userChanged = true;
		ViewGroup modGroup = (ViewGroup)instance.findViewById(R.id.lyModGroup);
		// Removes buttons left from the previous call before adding the new channels.
		modGroup.removeAllViews();
		
		for(Integer channel : channels){
			com.android.uicontrols.RadioButton rdoChannel = new com.android.uicontrols.RadioButton(instance.getContext(),null);
			rdoChannel.setBackgroundResource(R.drawable.drw_control_general_onoff);
			rdoChannel.setText(channel.toString());
			GridLayout.LayoutParams param = new GridLayout.LayoutParams();
		    param.setGravity(Gravity.CENTER);
		    
		    // Converts 3 dp to pixels: at density 2.0 this gives 6 px for the left, right and
		    // bottom margins.
		    int px = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,  3, instance.getContext().getResources().getDisplayMetrics());
		    param.setMargins(px, 0, px, px);
		    
			rdoChannel.setLayoutParams(param);
			rdoChannel.setTypeface(FontUtils.getFont("MyriadPro-Regular"));
			rdoChannel.setButtonDrawable(R.color.colorTransparent);
			rdoChannel.setGravity(Gravity.CENTER);
			rdoChannel.setTextSize(19.37f);
			rdoChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Only a user check acts; the button text is parsed back to an integer, so it
					// must stay the bare channel number.
					if(arg1 && !userChanged){
						UIChannelSelectControl.parent.onChannelSelect(Integer.parseInt(arg0.getText().toString()), true);
						((ViewGroup)UIChannelSelectControl.parent).removeView(instance);	
						((ViewGroup)UIChannelSelectControl.parent).getChildAt(0).setVisibility(View.VISIBLE);						
						UIChannelSelectControl.parent = null;
					}
				}
				
			});
			modGroup.addView(rdoChannel);
		}
		
		RadioButton toCheck = null;
		
		// Every radio is unchecked, and the one whose text equals selected is remembered; a null
		// selected leaves all unchecked.
		for(int i=0;i<modGroup.getChildCount();i++){
			if(modGroup.getChildAt(i) instanceof RadioButton){
				RadioButton modRadio = (RadioButton)modGroup.getChildAt(i);					
				modRadio.setChecked(false);
				
				if(selected != null && modRadio.getText().equals(selected.toString()))
					toCheck = modRadio;
			}
		}
		
		if(toCheck != null)			
			toCheck.setChecked(true);
		
		// Cleared so later taps by the user reach the callback.
		userChanged = false;
	}
	
	@Override
	protected void onChangeControl(JSONObject control) {
		
	}
	
	public UIChannelSelectControl(Context context) {
		// Starts with an empty JSON control; onChangeControl does nothing here.
		super(context, new JSONObject());
		init(context, null);
		
		btnClose = (ImageView)findViewById(R.id.btnClose);
		// Close detaches the overlay and restores the host without calling onChannelSelect.
		btnClose.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {				
				((ViewGroup)UIChannelSelectControl.parent).removeView(UIChannelSelectControl.this);	
				((ViewGroup)UIChannelSelectControl.parent).getChildAt(0).setVisibility(View.VISIBLE);
				UIChannelSelectControl.parent = null;
			}
		});
	}
	
	public UIChannelSelectControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);	
	}
	
	private void init(Context context, AttributeSet attrs){
		inflate(context, R.layout.ly_control_multimedia_channel_select, this);
		ViewGroup modGroup = (ViewGroup)findViewById(R.id.lyModGroup);	
	}
}
