package com.gardadex.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.gardadex.core.MyApp;

/**
 * Action-bar base of the app's screens. Making the tracker here registers MyApp's analytics
 * opt-in listener as soon as the first screen starts.
 */
public class BaseAdActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApp) getApplication()).getTracker();
	}
}
