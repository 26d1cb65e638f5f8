/*
 * Frame layout that inflates a channel button with a title and a channel-name text view. The title
 * can come from android:text in XML, and the channel name is set at runtime through
 * setChannelName. Click listeners are attached to the title view only.
 */
package com.rentalio.mobile.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentalio.inspinia.R;

public class UIChannelButton extends FrameLayout {

	TextView txtChannel;
	TextView txtTitle;
	View.OnClickListener listener;
	
	public UIChannelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}

	/**
	 * The listener goes to the title view, not to this frame, so taps outside the title's bounds
	 * never reach it.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.txtTitle.setOnClickListener(listener);
	}
	
	private void init(Context context, AttributeSet attrs){
		inflate(context, R.layout.ly_control_multimedia_channel, this);
		this.setClickable(true);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setOnClickListener(listener);
		txtChannel = (TextView)findViewById(R.id.txtChannel);
		
		if (attrs != null) {
			// Order matters: index 1 is read below as android:text.
			int[] attrsArray = new int[] {
			        android.R.attr.background, // 0
			        android.R.attr.text, // 1
			        android.R.attr.textSize // 2
			};
			TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray, 0, 0);						
			TypedArray optsTA = context.obtainStyledAttributes(attrs, com.android.uicontrols.R.styleable.Options, 0, 0);			

			if(ta.getString(1) != null)
				txtTitle.setText(ta.getString(1));								
			
			// Typed arrays are recycled once read so their storage is returned.
			optsTA.recycle();
			ta.recycle();
		}
	}
	
	public void setChannelName(String channelName){
		this.txtChannel.setText(channelName);
	}
}
