/*
 * Lets the user turn periodic new-video checks on or off, choose how often they run, and pick
 * which channels are checked. The global switch and the interval spinner save to default
 * SharedPreferences ("ischkon", "chktime") and register or cancel the PullNotificationService
 * alarm. The channel list is loaded from PersistManager by a background task, and each row's
 * switch writes its channel back. When checks are off, an overlay view covers the list. onCreate
 * must run initTimeMap before building the spinner adapter; loadInitialDetails then applies the
 * saved state to the wired controls.
 */
package com.gardadex.gui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.gardadex.core.PullNotificationService;
import com.gardadex.model.Channel;
import com.gardadex.persist.PersistManager;
import com.gardadex.util.Constants;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class SettingsActivity extends BaseAdActivity
{
	private Spinner checkTimeSp;
	/**
	 * Maps each label to milliseconds; its insertion order is the spinner order. intervalList
	 * holds the same labels, so a spinner position maps back to its value.
	 */
	private LinkedHashMap<String,Long> timeMap=new LinkedHashMap<String,Long>();
	private ArrayList<String> intervalList=new ArrayList<String>();
	private MySwitch globalOnSwitch;
	private ListView lv;
	private View overlayView;
	private String TAG=getClass().getSimpleName();
	private LoadChannelsFromDBTask loadTask;
	private ChannelAdapter channelAdapter;
	private ArrayList<Channel> channels=new ArrayList<Channel>();
	/**
	 * Stays 0 until the spinner's first selection callback has been seen; after that, every
	 * selection saves and reschedules.
	 */
	private int count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.settings);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			checkTimeSp=(Spinner)findViewById(R.id.timesp);
			globalOnSwitch=(MySwitch)findViewById(R.id.globalonswitch);
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);	
			// Set before the listener is attached, so restoring the saved state neither saves it
			// again nor touches the alarm.
			globalOnSwitch.setChecked(prefs.getBoolean("ischkon", false));
			globalOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					SharedPreferences.Editor ed=prefs.edit();
					ed.putBoolean("ischkon", isChecked);
					ed.commit();
					if(Constants.IS_DEV)
						Log.i(TAG, "#######  Service status saved:"+isChecked);	
					enableListView(isChecked);
					if(isChecked)
						Util.setPullNotificationAlarmEvent(SettingsActivity.this);
					else
					{
						AlarmManager am=(AlarmManager)SettingsActivity.this.getSystemService(Context.ALARM_SERVICE);
						// FLAG_NO_CREATE returns an existing PendingIntent for this service with
						// request code 0, or null when none exists. Switching off when no alarm is
						// set therefore cancels nothing.
						PendingIntent pi=PendingIntent.getService(SettingsActivity.this,0, new Intent(SettingsActivity.this,PullNotificationService.class), PendingIntent.FLAG_NO_CREATE);
						if(pi!=null)
						{
							am.cancel(pi);
							pi.cancel();
							if(Constants.IS_DEV)
								Log.i(TAG, "#######  Service stopped:"+isChecked);
						}
					}
				}
			});
			initTimeMap();
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(SettingsActivity.this,R.layout.timerow,R.id.tv,intervalList);
			checkTimeSp=(Spinner)findViewById(R.id.timesp);
			checkTimeSp.setAdapter(adapter);
			checkTimeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
						long id) {
					if(count==0) // just to ignore the first spinner selection
						count=1;
					else
					{
						String timeTxt=intervalList.get(position);
						// Example: choosing "2 hr." stores 7200000 ms.
						long interval=timeMap.get(timeTxt);
						SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
						SharedPreferences.Editor ed=prefs.edit();
						ed.putLong("chktime", interval);
						ed.commit();
						if(Constants.IS_DEV)
							Log.i(TAG, "######## Time saved:"+interval);

						// When checks are on, the old alarm is cancelled and a new one registered,
						// only after the new interval is committed. When checks are off, only the
						// value is stored.
						boolean isOn=prefs.getBoolean("ischkon", false);
						if(isOn)
						{
							AlarmManager am=(AlarmManager)SettingsActivity.this.getSystemService(Context.ALARM_SERVICE);
							PendingIntent pi=PendingIntent.getService(SettingsActivity.this,0, new Intent(SettingsActivity.this,PullNotificationService.class), PendingIntent.FLAG_NO_CREATE);
							if(pi!=null)
							{
								am.cancel(pi);
								pi.cancel();
							}
							Util.setPullNotificationAlarmEvent(SettingsActivity.this);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					//Do nothing 
				}
			});
			// The -1 resource is never used for rows: getView inflates settings_channel_row
			// itself, and getCount reads the activity's channels list instead of the adapter's own
			// storage.
			channelAdapter=new ChannelAdapter(SettingsActivity.this,-1);
			lv=(ListView)findViewById(R.id.lv);
			lv.setAdapter(channelAdapter);
			overlayView=findViewById(R.id.dummyview);
			// swallows touches so the channel list can't be used while checks are off
			overlayView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					return true;
				}
			});
			// The channel load runs in the background while loadInitialDetails restores the
			// switch, overlay and spinner on the UI thread.
			loadTask=new LoadChannelsFromDBTask();
			loadTask.execute();
			loadInitialDetails();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			switch (item.getItemId()) 
			{
			case android.R.id.home: 
				onBackPressed();
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}



	private void loadInitialDetails() 
	{
		try
		{
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			boolean isOn=prefs.getBoolean("ischkon", false);
			globalOnSwitch.setChecked(isOn);
			enableListView(isOn);
			// With nothing saved the interval is one day (86400000 ms), as in Util. A stored
			// value that matches no entry leaves the spinner at position 0.
			long time=prefs.getLong("chktime", AlarmManager.INTERVAL_DAY);

			// Scans labels in insertion order and selects the first whose milliseconds equal the
			// stored value; for example, 3600000 selects "1 hr.".
			Iterator<String> it=timeMap.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				long keyTime=timeMap.get(key);
				if(time==keyTime)
				{
					int index=intervalList.indexOf(key);
					checkTimeSp.setSelection(index);
					break;
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The overlay's visibility is the gate. With checks on, it is gone and the list is clickable;
	 * with checks off, it covers the list.
	 */
	private void enableListView(boolean enable) {
		try
		{
			if(enable)
			{
				overlayView.setVisibility(View.GONE);
				lv.setClickable(true);
			}
			else
			{
				lv.setClickable(false);
				overlayView.setVisibility(View.VISIBLE);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	private void initTimeMap() 
	{
		try
		{
			// Each value is in milliseconds. The L on the last factor makes the product a long,
			// e.g. 1000*60*60*12L = 43200000. The LinkedHashMap keeps these 12 labels in this
			// order for the spinner.
			timeMap.put("15 min.", 1000*60*15L);
			timeMap.put("30 min.", 1000*60*30L);
			timeMap.put("1 hr.", 1000*60*60L);
			timeMap.put("2 hr.", 1000*60*60*2L);
			timeMap.put("3 hr.", 1000*60*60*3L);
			timeMap.put("4 hr.", 1000*60*60*4L);
			timeMap.put("5 hr.", 1000*60*60*5L);
			timeMap.put("6 hr.", 1000*60*60*6L);
			timeMap.put("7 hr.", 1000*60*60*7L);
			timeMap.put("8 hr.", 1000*60*60*8L);
			timeMap.put("12 hr.", 1000*60*60*12L);
			timeMap.put("1 day", 1000*60*60*24L);
			Set<String> keys=timeMap.keySet();
			for(String s:keys)
			{
				intervalList.add(s);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private class ChannelAdapter extends ArrayAdapter<Channel>
	{
		private LayoutInflater inflater=null;
		public ChannelAdapter(Context context, int resource) 
		{
			super(context, resource);
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public View getView(final int position, View cv, ViewGroup parent) {
			View v=cv;
			try
			{
				ChannelHolder holder;
				if(v==null)
				{
					v=inflater.inflate(R.layout.settings_channel_row, parent,false);
					holder=new ChannelHolder();
					holder.chnameTv=(TextViewPlus)v.findViewById(R.id.chnameid);
					holder.mySwitch=(MySwitch)v.findViewById(R.id.switchid);
					v.setTag(holder);
				}
				else
				{
					holder=(ChannelHolder)v.getTag();
				}
				// The listener is replaced on every bind, so a recycled row writes to the channel
				// at its current position. Each toggle opens a PersistManager, updates that one
				// channel and closes it.
				holder.mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						try
						{
							Channel ch=channels.get(position);
							ch.setLatestVideosCheckOn(isChecked);
							PersistManager pd=new PersistManager(SettingsActivity.this);
							pd.updateChannel(ch);
							pd.closeDB();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
				});
				holder.chnameTv.setText(channels.get(position).getName());
				holder.mySwitch.setChecked(channels.get(position).isLatestVideosCheckOn());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return v;
		}
		class ChannelHolder{
			TextViewPlus chnameTv;
			MySwitch mySwitch;
		}
	}


	private class LoadChannelsFromDBTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Built with the activity context when the task object is created in onCreate, and
		 * cancelled in onPostExecute.
		 */
		private ProgressDialog dialog=new ProgressDialog(SettingsActivity.this);
		private ArrayList<Channel> clist;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try
			{
				dialog.setMessage("Loading channels...");
				dialog.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread. If the query fails, clist stays null and onPostExecute adds
			// nothing, so the list stays empty.
			try
			{
				PersistManager pd=new PersistManager(SettingsActivity.this);

				clist=pd.getChannels();
				pd.closeDB();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try
			{

				if(dialog!=null)
					dialog.cancel();

				// The shown list changes here, on the UI thread, together with its adapter.
				if(clist!=null)
					channels.addAll(clist);
				channelAdapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
	}


}
