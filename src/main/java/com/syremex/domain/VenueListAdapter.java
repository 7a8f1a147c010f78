/*
 * Binds venue rows such as those from Venue.getNearVenues into a layout given by the caller,
 * reading map keys and view ids by position from the from/to arrays. Row views are recycled
 * through a buttonViewHolder tag. Two optional image buttons per row open CardActivity or
 * MenuTabActivity, passing the row's venue details as string extras.
 */
package com.syremex.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.R;
import com.syremex.venue.CardActivity;
import com.syremex.venue.MenuTabActivity;

import java.util.List;
import java.util.Map;

public class VenueListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private int layout;
	/**
	 * One holder is shared by the adapter and overwritten on each getView. The click listener only
	 * reads its view ids, which are the same in every row inflated from the layout.
	 */
	private buttonViewHolder holder;
	/**
	 * Index contract for keyString and valueViewID: 0 image, 1 title, 2 info, 3 distance text, 4
	 * card button, 5 menu button, 6 level. Both arrays need at least seven entries.
	 */
	private String[] keyString;
	private int[] valueViewID;
	private class buttonViewHolder {
		ImageView appIcon;
		TextView appName;
		TextView appInfo;
		TextView appOther;
		TextView appLevel ;
		ImageButton appButton ;
		ImageButton appButtonMenu;
	}

	public VenueListAdapter(Context c, List<Map<String, Object>> appList,
			int resource, String[] from, int[] to) {
		mAppList = appList;
		mContext = c;
		layout = resource;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both arrays are copied, so later changes to the caller's arrays do not affect the
		// binding.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}

	/**
	 * 获取列表项的个数
	 */
	public int getCount() {
		// A null list shows as zero rows.
		return null == mAppList ? 0 : mAppList.size();
	}

	/**
	 * 获取列表中的某一项
	 */
	public Object getItem(int position) {
		return null == mAppList ? 0 : mAppList.get(position);
	}

	/**
	 * 获取列表中某一项的位置
	 */
	public long getItemId(int position) {
		return position;
	}


	/**
	 * The list is changed without notifying observers, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void addItem(Map<String, Object> mapItem) {
		mAppList.add(mapItem);
	}

	/**
	 * 创建View
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(layout, null);
			holder = new buttonViewHolder();
			holder.appIcon = (ImageView) convertView.findViewById(valueViewID[0]);
			holder.appName = (TextView) convertView.findViewById(valueViewID[1]);
			holder.appInfo = (TextView) convertView.findViewById(valueViewID[2]);
			holder.appOther = (TextView) convertView.findViewById(valueViewID[3]);
			holder.appButton = (ImageButton) convertView.findViewById(valueViewID[4]);
			holder.appButtonMenu = (ImageButton) convertView.findViewById(valueViewID[5]);
			holder.appLevel = (TextView) convertView.findViewById(valueViewID[6]);
			convertView.setTag(holder);
		}
		
		Map<String, Object> map = mAppList.get(position);
		if (map != null) {
			// The key 0 value must be an Integer drawable id, such as the int getNearVenues stores
			// from getIdentifier, or this cast fails.
			int aimage = (Integer) map.get(keyString[0]);
			String aname = (String) map.get(keyString[1]);
			String ainfo = (String) map.get(keyString[2]);
			String aother = (String) map.get(keyString[3]);
			String alevel = (String) map.get(keyString[6]);

			holder.appIcon.setImageDrawable(holder.appIcon.getResources().getDrawable(aimage));
			holder.appName.setText(aname);
			holder.appInfo.setText(ainfo);
			holder.appOther.setText(aother);
			// Level text of app_level + "0" (level "0" from getNearVenues) hides the level view.
			if (alevel.equalsIgnoreCase(mContext.getString(R.string.app_level)+"0")) {
				holder.appLevel.setVisibility(View.GONE);

			} else {
				holder.appLevel.setVisibility(View.VISIBLE);
				holder.appLevel.setText(alevel);
			}
			
			
			// The listener is reassigned on every bind because a recycled view may now show a
			// different position.
			if(map.get(keyString[4])!=null){
				holder.appButton.setVisibility(View.VISIBLE);
				holder.appButton.setOnClickListener(new lvButtonListener(
						position));
			}else{
				holder.appButton.setVisibility(View.GONE);
			}
			
			if(map.get(keyString[5])!=null){
				holder.appButtonMenu.setVisibility(View.VISIBLE);
				holder.appButtonMenu.setOnClickListener(new lvButtonListener(
						position));
			}else{
				holder.appButtonMenu.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		/**
		 * Chooses the target activity by comparing the clicked view's id with the card and menu
		 * button ids.
		 */
		public void onClick(View v) {

			int vid = v.getId();
			if ( vid  == holder.appButton.getId() )
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				bundle.putString("venue_id", mAppList.get(position).get("list_id").toString()); 
				// The distance passed is list_other, which already includes the distance suffix.
				bundle.putString("distance", mAppList.get(position).get("list_other").toString()); 
			
				intent.putExtras(bundle);
	    		intent.setClass(mContext, CardActivity.class);
	    		mContext.startActivity(intent);
			}
			else if ( vid  == holder.appButtonMenu.getId() )
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				bundle.putString("venue_id", mAppList.get(position).get("list_id").toString()); 
				// The menu screen also receives the title, phone and coordinates, all as strings
				// via toString().
				bundle.putString("venue_name", mAppList.get(position).get("list_title").toString());
				bundle.putString("distance", mAppList.get(position).get("list_other").toString()); 
				bundle.putString("phone", mAppList.get(position).get("list_phone").toString()); 
				bundle.putString("latitude", mAppList.get(position).get("list_latitude").toString()); 
				bundle.putString("longitude", mAppList.get(position).get("list_longitude").toString()); 
			
				intent.putExtras(bundle);
	    		intent.setClass(mContext, MenuTabActivity.class);
	    		mContext.startActivity(intent);
			}

		}
	}

}
