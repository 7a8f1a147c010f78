/*
 * Binds a list of maps to rows in one of two layouts, chosen by the type string. "user" binds four
 * columns (icon, name, time, comment), and any other type binds six friend columns. Key i of the
 * from array feeds view id i of the to array, so the order of both arrays must match the column
 * order used in getView. Each icon URL is loaded through AsyncImageLoader and set as the
 * ImageView's tag, so the load callback can find the matching row. A sex-based drawable is shown
 * when the image is not already available.
 */
package com.syremex.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseAdapter {
	/* 保存数据的容器 */
	private List<Map<String, Object>> mUserList;
	/* 填入数据的控件index */
	private int[] valueViewID;
	/* List页面的layout id */
	private int layout;
	/* 上下文对象 */
	private Context mContext;
	/* 保存哈希表的键名 */
	private String[] keyString;
	/* 异步加载对象 */
	private AsyncImageLoader asyncImageLoader;
	/* Item view的inflate对象 */
	private LayoutInflater mInflater;
	/* 保存的ListView */
	private ListView mListView;
	/* Holder */
	private userViewHolder userHolder;
	private friendViewHolder friendHolder;
	/* type */
	private String mType;

	/**
	 * from and to need at least four entries for the "user" type and six otherwise. Both arrays
	 * are copied, but userList is kept by reference.
	 */
	public UserListAdapter(Context c, List<Map<String, Object>> userList,
			int resource, String[] from, int[] to, ListView listView,
			String type) {
		mUserList = userList;
		mContext = c;
		layout = resource;
		mListView = listView;
		mType = type;

		asyncImageLoader = new AsyncImageLoader();

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mUserList == null ? 0 : mUserList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the Integer 0 instead of a map when the list is null.
		return mUserList == null ? 0 : mUserList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the list shared with the caller; the rows change only after notifyDataSetChanged
	 * is called.
	 */
	public void addItem(Map<String, Object> mapItem) {
		mUserList.add(mapItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is compared ignoring case, and any value other than "user" uses the friend
		// layout. A recycled view's tag must hold a holder of the same kind.
		if (mType.equalsIgnoreCase("user")) {
			if (convertView != null) {
				userHolder = (userViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(layout, null);

				userHolder = new userViewHolder();
				userHolder.userIcon = (ImageView) convertView
						.findViewById(valueViewID[0]);
				userHolder.userName = (TextView) convertView
						.findViewById(valueViewID[1]);
				userHolder.overtime = (TextView) convertView
						.findViewById(valueViewID[2]);
				userHolder.comment = (TextView) convertView
						.findViewById(valueViewID[3]);

				convertView.setTag(userHolder);
			}

			// A null map leaves the recycled row showing its previous contents.
			Map<String, Object> userInfo = mUserList.get(position);
			if (userInfo != null) {
				String aUserIcon = (String) userInfo.get(keyString[0]);
				String aUserName = (String) userInfo.get(keyString[1]);
				String aOvertime = (String) userInfo.get(keyString[2]);
				String aComment = (String) userInfo.get(keyString[3]);

				// The URL tag lets the callback look the view up by its tag, so if the row has
				// since been rebound to another URL, the lookup misses and the late image is not
				// applied.
				userHolder.userIcon.setTag(aUserIcon);

				Drawable cacheImage = asyncImageLoader.loadDrawable(aUserIcon,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable) {
								ImageView imgView = (ImageView) mListView
										.findViewWithTag(aUserIcon);
								if (imgView != null) {
									imgView.setImageDrawable(imageDrawable);
								}
							}

						});

				// A null result means the image is not available yet. The row shows a sex-based
				// icon: male for "0", female for any other number.
				if (cacheImage == null) {
					// list_sex is read by its literal key, not through keyString, and the map must
					// contain it, because toString is called on it directly.
					String sex = userInfo.get("list_sex").toString();
					String iconSex = "icon_male";
					if (sex != null && Integer.parseInt(sex) != 0)
						iconSex = "icon_female";

					int iconId = mContext.getResources()
							.getIdentifier(
									mContext.getPackageName() + ":drawable/"
											+ iconSex, null, null);

					userHolder.userIcon.setImageResource(iconId);
				} else {
					userHolder.userIcon.setImageDrawable(cacheImage);
				}

				userHolder.userName.setText(aUserName);
				userHolder.overtime.setText(aOvertime);
				userHolder.comment.setText(aComment);
			}
		} else {
			if (convertView != null) {
				friendHolder = (friendViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(layout, null);

				friendHolder = new friendViewHolder();
				friendHolder.friendIcon = (ImageView) convertView
						.findViewById(valueViewID[0]);
				friendHolder.friendName = (TextView) convertView
						.findViewById(valueViewID[1]);
				friendHolder.friendLevel = (TextView) convertView
						.findViewById(valueViewID[2]);
				friendHolder.numHost = (TextView) convertView
						.findViewById(valueViewID[3]);
				friendHolder.numBadge = (TextView) convertView
						.findViewById(valueViewID[4]);
				friendHolder.numScore = (TextView) convertView
						.findViewById(valueViewID[5]);

				convertView.setTag(friendHolder);
			}

			Map<String, Object> friendInfo = mUserList.get(position);
			if (friendInfo != null) {
				// All six values are cast to String, matching the String values that
				// User.getUserFriends stores. list_img may be absent, which gives a null icon URL.
				String aFriendIcon = (String) friendInfo.get(keyString[0]);
				String aFriendName = (String) friendInfo.get(keyString[1]);
				String aFriendLevel = (String) friendInfo.get(keyString[2]);
				String aNumHost = (String) friendInfo.get(keyString[3]);
				String aNumBadge = (String) friendInfo.get(keyString[4]);
				String aNumScore = (String) friendInfo.get(keyString[5]);

				friendHolder.friendIcon.setTag(aFriendIcon);

				Drawable cacheImage = asyncImageLoader.loadDrawable(
						aFriendIcon, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable) {
								ImageView imgView = (ImageView) mListView
										.findViewWithTag(aFriendIcon);
								if (imgView != null) {
									imgView.setImageDrawable(imageDrawable);
								}
							}

						});

				if (cacheImage == null) {
					// Cast rather than toString, so list_sex must be a String in friend maps. A
					// missing value falls back to the male icon.
					String sex = (String) friendInfo.get("list_sex");
					String iconSex = "icon_male";
					if (sex != null && Integer.parseInt(sex) != 0)
						iconSex = "icon_female";

					int iconId = mContext.getResources()
							.getIdentifier(
									mContext.getPackageName() + ":drawable/"
											+ iconSex, null, null);

					friendHolder.friendIcon.setImageResource(iconId);
				} else {
					friendHolder.friendIcon.setImageDrawable(cacheImage);
				}
				friendHolder.friendName.setText(aFriendName);
				friendHolder.friendLevel.setText(aFriendLevel);
				friendHolder.numHost.setText(aNumHost);
				friendHolder.numBadge.setText(aNumBadge);
				friendHolder.numScore.setText(aNumScore);
			}
		}

		return convertView;
	}

	/**
	 * Caches the row's views so findViewById runs only when a row is first inflated.
	 */
	private class userViewHolder {
		ImageView userIcon;
		TextView userName;
		TextView overtime;
		TextView comment;
	}

	private class friendViewHolder {
		ImageView friendIcon;
		TextView friendName;
		TextView numHost;
		TextView friendLevel;
		TextView numBadge;
		TextView numScore;
	}
}
