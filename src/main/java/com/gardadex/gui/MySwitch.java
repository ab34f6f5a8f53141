package com.gardadex.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The app's on/off switch, placed by the settings layouts.
 */
public class MySwitch extends Switch {

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
