/*
 * Text view that always reports itself focused, so focus-dependent TextView behavior stays active;
 * focus changes from the view or its window reach TextView only when focus is gained.
 */
package com.evronor.manele2015;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Dropping losses means TextView never sees focus go away.
	 */
	@Override
	protected void onFocusChanged( boolean focused, int direction, Rect rect ) {	
		if ( focused ) {
			super.onFocusChanged( focused, direction, rect );
		}
	}
	
	@Override
	public void onWindowFocusChanged( boolean focused ) {
		if ( focused ) {
			super.onWindowFocusChanged( focused );
		}
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}

}
