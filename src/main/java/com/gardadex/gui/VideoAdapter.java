/*
 * Supplies grid rows for a list of VideoInfo, binding title, publish date, optional duration and a
 * lazily loaded thumbnail into recycled row views through VideoHolder. Outside contextual mode,
 * each row's popup anchor opens a three-option menu, and the chosen label is passed with the row
 * position to PopupOptionsListner. In contextual mode the checkbox is shown instead and mirrors
 * selectedItems. setItemSelected and removeSelPos record animatePos so that the next bind of that
 * row plays the zoom animation; they do not refresh the grid, while removeSelection does. The
 * videos list is held by reference, so items the caller adds appear after notifyDataSetChanged.
 */
package com.gardadex.gui;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.VideoInfo;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
	
	/**
	 * Callback for the host; onPopupOptionSelected receives the row position and the label string
	 * taken from popupoptions.
	 */
	public interface PopupOptionsListner{
		public void onPopupOptionSelected(int pos, String menuItem);
		public void updateActionBarTitle(int size);
	}

    private Context mContext;
    private ArrayList<VideoInfo> videos;
    /**
     * Each adapter keeps the inflater of its own context.
     */
    private LayoutInflater inflater=null;
    protected static final String TAG = VideoAdapter.class.getSimpleName();
    /**
     * Labels shown in each row's popup menu; the listener receives the label text, not its index,
     * so callers must match on these exact strings.
     */
    private String[] popupoptions={"Video Information", "Share on Facebook", "Play on Youtube application"};
    private PopupOptionsListner listner;
    public ImageLoader imageLoader;
    /**
     * When true, rows show checkboxes and touches on the popup anchor do nothing.
     */
    private boolean isContextualModeOn = false;
	/**
	 * Maps row position to true for selected rows; a position with no entry reads as false.
	 */
	private SparseBooleanArray selectedItems;
	/**
	 * Position of the row whose selection last changed; -1 means no row animates.
	 */
	private int animatePos = -1;
	private Animation zoomin;
    
    /**
     * Any exception during setup is only printed, which can leave later fields such as inflater or
     * selectedItems null.
     */
    public VideoAdapter(Context context, ArrayList<VideoInfo> videos, ImageLoader loader, PopupOptionsListner listner){
    	try{
	    	this.mContext=context;
	    	this.listner = listner;
	    	this.videos = videos;                                                                      
	    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	this.imageLoader = loader;
	    	selectedItems = new SparseBooleanArray();
	    	zoomin = AnimationUtils.loadAnimation(context, R.anim.zoomin);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	@Override
	public int getCount() {
		// Row count follows the caller's list directly, so appends show up on the next refresh.
		return videos.size();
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
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView = convertView;
		try{
			VideoHolder holder;
			// Child views are looked up only when a fresh row is inflated; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.video_grid_item, parent, false);
				
				holder = new VideoHolder();
				holder.imgView = (ImageView) rowView.findViewById(R.id.videoImg);
				holder.titleTv = (TextView) rowView.findViewById(R.id.videoTitleId);
				holder.descTv = (TextView) rowView.findViewById(R.id.videoDescId);
				holder.timeTv = (TextView) rowView.findViewById(R.id.videoPublisTimeId);
				holder.durationTv = (TextView) rowView.findViewById(R.id.duration);
				holder.popupBgTv = (TextView) rowView.findViewById(R.id.popupbgtv);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.chk);
				rowView.setTag(holder);
			}else{
				holder = (VideoHolder) convertView.getTag();
			}
			// The position is stored as a string tag on the popup anchor so the touch listener can
			// recover which row was touched; it must be rewritten on every bind because recycled
			// views carry a previous row's tag.
			holder.popupBgTv.setTag(""+position);
			final VideoInfo vi = videos.get(position);
			holder.titleTv.setText(vi.getTitle());
			holder.checkBox.setTag(""+position);
			// Both branches set the state explicitly because a recycled view may still show
			// another row's check.
			if(selectedItems.get(position)){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			if(isContextualModeOn){
				holder.checkBox.setVisibility(View.VISIBLE);
			}else{
				holder.checkBox.setVisibility(View.GONE);
			}
			holder.timeTv.setText(Util.getPublishedDate(vi.getPublishTime()));
			// A null duration hides the label rather than leaving a recycled row's old text.
			if(vi.getDuration()!=null){
				holder.durationTv.setVisibility(View.VISIBLE);
				holder.durationTv.setText(vi.getDuration());
			}else{
				holder.durationTv.setVisibility(View.GONE);
			}
			imageLoader.DisplayImage(vi.getLogoUrl(), holder.imgView);
			
			// A new listener per bind; its listPopupWindow field lets a second ACTION_DOWN on the
			// same anchor dismiss the open menu instead of opening another.
			View.OnTouchListener popupListner = new View.OnTouchListener() {
				ListPopupWindow listPopupWindow;
				@Override public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN is consumed; other events return false so normal handling
					// continues.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.i(TAG, "POPUP listner called.");
						if (listPopupWindow != null)
							if (listPopupWindow.isShowing()) {
		                        listPopupWindow.dismiss();
		                        return true;
							}
						try{
							// Reads back the row position written to the tag above; pos is
							// captured for the item click callback.
							final int pos = Integer.parseInt(""+v.getTag());
	                        listPopupWindow = new ListPopupWindow(mContext);
	                        ArrayAdapter<String> ad= new ArrayAdapter<String>(mContext, R.layout.popup_row, R.id.tv, popupoptions);
	                        listPopupWindow.setAdapter(ad);
	                        listPopupWindow.setAnchorView(v);
	                        listPopupWindow.setWidth(300);
	                        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	                        listPopupWindow.setModal(true);
	                        listPopupWindow.setForceIgnoreOutsideTouch(false);
	                        listPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popupwindow_bg));
	                        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	                            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                                listPopupWindow.dismiss();
	                                Log.i("listPopupWindow", "Item clicked:"+position);
	                                if(listner != null){
	                                	listner.onPopupOptionSelected(pos, popupoptions[position]);
	                                }
	                            }
	                        });
	                        listPopupWindow.show();
						}catch(Exception e){
							e.printStackTrace();
						}
						return true;
					}
					return false;
				}
			};
			// Removing the listener in contextual mode stops recycled rows from keeping one
			// attached from a previous bind.
			if(isContextualModeOn){
				holder.popupBgTv.setOnTouchListener(null);
			}else{
				holder.popupBgTv.setOnTouchListener(popupListner);
			}
			// Only the row at animatePos animates, and animatePos is not reset afterwards, so
			// every rebind of that row in contextual mode replays the zoom.
			if(isContextualModeOn){
				if (animatePos == position)
					rowView.startAnimation(zoomin);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowView;
	}
	
	public void removeSelection() {
		try{
			// Replaces the array rather than clearing it, so an array obtained earlier through
			// getSelectedIds keeps its old entries.
			selectedItems = new SparseBooleanArray();
			notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getSelectedCount() {
		// removeSelPos deletes entries instead of storing false, so the entry count equals the
		// number of selected rows.
		return selectedItems.size();
	}

	/**
	 * Returns the live array; later put and delete calls show through until removeSelection
	 * replaces it.
	 */
	public SparseBooleanArray getSelectedIds() {
		return selectedItems;
	}

	static class VideoHolder {
		TextView titleTv,timeTv,descTv, durationTv, popupBgTv;
		ImageView imgView;
		CheckBox checkBox;
	}

	public boolean isContextualModeOn() {
		return isContextualModeOn;
	}

	/**
	 * Leaving the mode resets animatePos so no row animates; selections themselves are kept.
	 */
	public void setContextualModeOn(boolean isContextualModeOn) {
		this.isContextualModeOn = isContextualModeOn;
		if(!isContextualModeOn){
			animatePos = -1;
		}
	}
	/**
	 * Marks the row and makes it the one to animate; the caller must refresh the grid to see it.
	 */
	public void setItemSelected(int pos) throws Exception{
		animatePos = pos;
		selectedItems.put(pos, true); 
	}
	
	public boolean isItemSelected(int pos) throws Exception{
		return selectedItems.get(pos); 
	}
	
	/**
	 * Deletes the entry and also makes this row the one to animate on the next bind.
	 */
	public void removeSelPos(int pos) throws Exception{
		animatePos = pos;
		selectedItems.delete(pos);
	}
}
