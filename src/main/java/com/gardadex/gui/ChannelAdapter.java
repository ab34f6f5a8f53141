/*
 * Feeds a grid with one image per channel, taking the drawable resource whose name equals the
 * channel's key. getItem and getItemId return fixed null and zero values, so only positions
 * identify the channels.
 */
package com.gardadex.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

public class ChannelAdapter extends BaseAdapter {
	
	private ArrayList<Channel> channels;
	/**
	 * Each adapter keeps the inflater of its own context.
	 */
	private LayoutInflater inflater=null;
	private Context mContext;
	public ImageLoader imageLoader;

	public ChannelAdapter(Context context,ArrayList<Channel> channels,ImageLoader imageLoader) {
		super();
		try{
			this.mContext=context;
			this.channels=channels;
			this.imageLoader=imageLoader;
			// Inflater taken from the context given to the constructor.
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// Returns 0 when channels cannot be read, so the grid shows no items.
		int cnt=0;
		try{
			cnt=channels.size();
		}catch(Exception e){
			e.printStackTrace();
		}
		return cnt;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		try{
			// Recycled views are reused, and only their image is replaced.
			if(convertView==null)
				rowView = inflater.inflate(R.layout.channel_box, parent, false);
			
			ImageView imgView=(ImageView)rowView.findViewById(R.id.channelImg);
			// getIdentifier returns 0 when no drawable is named by the channel key.
			int id = mContext.getResources().getIdentifier(channels.get(position).getChannelKey(),"drawable", mContext.getPackageName());
			imgView.setImageResource(id);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowView;
	}
}
