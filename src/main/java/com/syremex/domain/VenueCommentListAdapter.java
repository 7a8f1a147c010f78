/*
 * Shows reply rows built from the maps of Venue.getVenuePassInfoReply: an avatar chosen by icon
 * URL or sex, the user name, the time, an optional comment and an optional photo. The avatar and
 * photo load through AsyncImageLoader, and each row is built once per data item and kept for
 * reuse.
 */
package com.syremex.domain;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.R;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row is inflated once per item and kept in viewMap, and convertView is never reused. An
 * async image callback therefore always writes into the row that started it.
 */
public class VenueCommentListAdapter extends ArrayAdapter<Map<String, Object>> {

	private AsyncImageLoader imageLoader;
	/**
	 * IdentityHashMap compares keys by reference, so two items with equal contents still get
	 * separate rows, and an equals() lookup on a large map is avoided.
	 */
	private Map<Map<String, Object>, View> viewMap;	//按数据项缓存，数据增删后行仍对应
	
	public VenueCommentListAdapter(Activity context, List<Map<String, Object>> mlistData) {
		super(context, 0, mlistData);
		imageLoader = new AsyncImageLoader();
		viewMap = new IdentityHashMap<Map<String, Object>, View>();
	}
	
	//每个item显示时都会调用
	public View getView(final int position, View convertView, ViewGroup group){
		// On a hit the stored row is returned unchanged, so edits made to an item's map after its
		// first display are not shown.
		View rowView = viewMap.get(getItem(position));
		if(rowView==null){
			rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.list_venue_comment, null);
			
			Map<String, Object> map = getItem(position);
			
			final ImageView imgUserIcon = (ImageView)rowView.findViewById(R.id.list_img);
			final TextView tv_name = (TextView)rowView.findViewById(R.id.list_title);
			final TextView tv_comment = (TextView)rowView.findViewById(R.id.list_info);
			final ImageView img_photo = (ImageView)rowView.findViewById(R.id.list_photo);
			final ImageView img_ploading = (ImageView)rowView.findViewById(R.id.app_loading);
			
			TextView tv_time = (TextView)rowView.findViewById(R.id.list_other);
			
			String userIconUrl = map.get("list_user_icon_url").toString();
			
			// With no usable URL the avatar falls back by sex: "1" gives icon_friend and any other
			// value gives icon_menu.
			if ( userIconUrl.equals("null") || userIconUrl.equals("") )
			{
				if ( map.get("list_sex").toString().equalsIgnoreCase("1") )
					imgUserIcon.setImageResource(R.drawable.icon_friend);
				else
					imgUserIcon.setImageResource(R.drawable.icon_menu);
					
			}
			else
			{
				// loadDrawable returns a cached drawable at once or null, and in the null case it
				// calls back once the download finishes.
				Drawable cachedIcon = imageLoader.loadDrawable(userIconUrl,new AsyncImageLoader.ImageCallback(){
					public void imageLoaded(Drawable imageDrawable) {
						imgUserIcon.setImageDrawable(imageDrawable);
						img_ploading.setVisibility(View.GONE);
					}
				});				
				//已缓存的图片直接返回，不再回调
				if (cachedIcon != null) {
					imgUserIcon.setImageDrawable(cachedIcon);
					img_ploading.setVisibility(View.GONE);
				}
				
			}
			tv_name.setText(map.get("list_user_name").toString());
			tv_time.setText(map.get("list_overtime").toString());

			String comment = map.get("list_comment").toString();
			
			// An empty or "null" comment hides the comment text instead of showing it.
			if ( comment.equals("null") || comment.equals("") )
				tv_comment.setVisibility(View.GONE);
			else
				tv_comment.setText(comment);
			
			String imageUrl = map.get("list_photo_url").toString();
			
			// The shared loading indicator is hidden when there is no photo. When a photo exists,
			// the avatar or photo load that finishes first hides it.
			if ( imageUrl.equals("null") || imageUrl.equals("") )
			{
				img_photo.setVisibility(View.GONE);
				img_ploading.setVisibility(View.GONE);
			}
			else
			{
				Drawable cachedPhoto = imageLoader.loadDrawable(imageUrl,new AsyncImageLoader.ImageCallback(){
					public void imageLoaded(Drawable imageDrawable) {
						img_photo.setImageDrawable(imageDrawable);
						img_ploading.setVisibility(View.GONE);
						img_photo.setVisibility(View.VISIBLE);
					}
				});				
				if (cachedPhoto != null) {
					img_photo.setImageDrawable(cachedPhoto);
					img_ploading.setVisibility(View.GONE);
					img_photo.setVisibility(View.VISIBLE);
				}
			}
			
			// Stored only after all binding is done, so the next getView for this item returns the
			// finished row.
			viewMap.put( map, rowView );

		}
		return rowView;	
	}
	
}
