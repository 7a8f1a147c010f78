/*
 * Feeds a grid of badge cells from a list of ImageAndText items, creating each cell once and
 * reusing it through a ViewHolder kept in the cell's tag. getView sets the title directly and asks
 * AsyncImageLoader for the picture. A picture the loader returns at once is shown right away;
 * otherwise the placeholder is shown until the loader's callback delivers the image.
 */
package com.syremex.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.R;

import java.util.List;

/**
 * 徽章网格：每格(grid_badge)显示徽章图片和名称。图片异步加载，加载完成前显示 b_null；
 * 图片控件以 url 为 tag，格子被复用给别的徽章后，旧的回调不再写入，所以用不到传入的 GridView。
 */
public class GridListAdapter extends BaseAdapter {
	/* 徽章列表 */
	private List<ImageAndText> mList;
	/* 异步加载对象 */
	private AsyncImageLoader asyncImageLoader;
	/* Item view的inflate对象 */
	private LayoutInflater mInflater;

	public GridListAdapter(Context context, List<ImageAndText> list, GridView gridView) {
		mList = list;
		asyncImageLoader = new AsyncImageLoader();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list counts as empty, so the grid never calls getItem or getView on it.
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			// A reused cell already carries the holder made in the inflation branch, so
			// findViewById runs only once per cell.
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.grid_badge, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.grid_img);
			holder.title = (TextView) convertView.findViewById(R.id.grid_title);
			convertView.setTag(holder);
		}

		ImageAndText item = mList.get(position);
		final String imageUrl = item.getImageUrl();
		final ImageView imgView = holder.img;
		// This is set before loadDrawable, so the check in the callback compares against the badge
		// this cell shows now.
		imgView.setTag(imageUrl);

		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						//格子仍显示这个徽章时才设置图片
						if (imageDrawable != null && imageUrl.equals(imgView.getTag())) {
							imgView.setImageDrawable(imageDrawable);
						}
					}
				});
		// A reused cell has to be reset here, or it keeps the previous badge's picture until the
		// new load finishes.
		if (cacheImage == null) {
			imgView.setImageResource(R.drawable.b_null);
		} else {
			imgView.setImageDrawable(cacheImage);
		}
		holder.title.setText(item.getText());

		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		TextView title;
	}
}
