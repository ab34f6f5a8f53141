/*
 * Builds one analytics Tracker on first request and keeps the analytics opt-out matching the
 * "allowga" preference. It applies the preference when the tracker is created and again whenever
 * that preference changes.
 */
package com.gardadex.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solmetia.mychannels.R;

public class MyApp extends Application{
    protected static final String TAG = MyApp.class.getSimpleName();
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; a local
     * variable could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener  listner;
    Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls build a single tracker. If setup throws, the
     * exception is printed and null may be returned.
     */
    public synchronized Tracker getTracker() {
    	try{
        if (mTracker == null) {
            GoogleAnalytics mGa = GoogleAnalytics.getInstance(this);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference reads as false, so analytics stays opted out until the user
            // turns it on.
            mGa.setAppOptOut(!pref.getBoolean("allowga", false));
           
            mTracker = mGa.newTracker(R.xml.tracker_config);
            
            // Follow changes of the analytics opt-in setting
            listner = new SharedPreferences.OnSharedPreferenceChangeListener() {
				
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
						String key) {
					try {
						if(key.equals("allowga")){
							Log.i(TAG, "@@@@@@ GA Selection changed:" + sharedPreferences.getBoolean(key, false));
							GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!sharedPreferences.getBoolean(key, false));	

						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pref.registerOnSharedPreferenceChangeListener(listner);
            
        }
           
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
        return mTracker;
    }
}
