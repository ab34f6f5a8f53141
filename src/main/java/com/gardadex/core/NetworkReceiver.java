/*
 * Handles connectivity broadcasts. On reconnect it reads the "rechek" flag, which
 * PullNotificationService sets when it ran offline. If the flag is set, it starts that service and
 * clears the flag, so one missed check leads to one rerun.
 */
package com.gardadex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver{

	private static final String TAG = NetworkReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false, so an intent without it is treated as connected.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

	    if (noConnectivity) {
	            Log.i(TAG, "Network disconnected........");
	    } else {
	            Log.i(TAG, "Network Connected........");
	            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	            boolean isDelayed= pref.getBoolean("rechek", false);
	            if(isDelayed){
	            	Log.i(TAG, "Running the new videos check service......");
	            	Intent service = new Intent(context,PullNotificationService.class);
					context.startService(service);
	            	//Set back to false, as we just started the service
	            	SharedPreferences.Editor editor = pref.edit();
	            	editor.putBoolean("rechek", false);
	            	// commit writes synchronously, so the cleared flag is stored before onReceive
	            	// returns. A following broadcast sees false unless the service sets the flag
	            	// again.
	            	editor.commit();
	            }
	            else{
					 Log.i(TAG, "Not Running the new videos check service......");
	            }
	    }
	}

}
