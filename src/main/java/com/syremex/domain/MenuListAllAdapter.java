package com.syremex.domain;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.R;

import java.util.List;
import java.util.Map;

public class MenuListAllAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Map<String, Object>> mAppAllList;
	private List<Map<String, Object>> mAppSelList;
    private int layout;
    private String[] keyString;
    private int[] valueViewID;
    private buttonViewHolder holder;
    private TextView tvTotalSum;
    private double totalSum;
    private Common mCom;
    
    
	public MenuListAllAdapter(Context c, List<Map<String, Object>> appAllList, List<Map<String, Object>> appSelList,
			                int resource, String[] from, int[] to, View total_sum_view) {
		mAppAllList = appAllList;
		mAppSelList = appSelList;
		mContext = c;
		layout = resource;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		// The arrays are copied, so later changes to the caller's arrays do not affect the bound
		// keys or views.
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		tvTotalSum = (TextView) total_sum_view;
		tvTotalSum.setText("0");
		totalSum = 0.00;
		
		mCom = new Common(mContext);
	}

	public int getCount() {
		return (mAppAllList == null) ? 0 : mAppAllList.size();
	}

	public Object getItem(int position) {
		// Returns 0, not null, when there is no list.
		return (mAppAllList == null) ? 0 : mAppAllList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void addItem(Map<String, Object> mapItem){
		mAppAllList.add(mapItem);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(layout, null);
			holder = new buttonViewHolder();
			holder.menuType = (TextView) convertView.findViewById(valueViewID[0]);
			holder.dishIcon = (ImageButton) convertView.findViewById(valueViewID[1]);
			holder.menuName = (TextView) convertView.findViewById(valueViewID[2]);
			holder.menuSelect = (CheckBox) convertView.findViewById(valueViewID[3]); 
			holder.menuPrice = (TextView) convertView.findViewById(valueViewID[4]);
			holder.menu_repeat_line = (TextView) convertView.findViewById(valueViewID[5]);			
			convertView.setTag(holder);
		}
		Map<String, Object> appInfo = mAppAllList.get(position);
		if (appInfo != null) {
			// Keys 0, 2, 4, 6 and 7 are the type, name, price, picture URL and checked flag, so
			// from needs at least 8 entries and to at least 6. A null type or URL throws at
			// length().
			String aMenuType = (String) appInfo.get(keyString[0]);
			String aMenuName = (String) appInfo.get(keyString[2]);
			String amenuPrice = (String) appInfo.get(keyString[4]);
			String url = (String) appInfo.get(keyString[6]);
			String isChecked = (String) appInfo.get(keyString[7]);
			
			// An empty type marks a dish row; otherwise the row is a category header
			if (aMenuType.length() == 0){
				holder.dishIcon.setVisibility(View.VISIBLE);
				holder.menuName.setVisibility(View.VISIBLE);
				holder.menuSelect.setVisibility(View.VISIBLE);
				holder.menuPrice.setVisibility(View.VISIBLE);
				holder.menu_repeat_line.setVisibility(View.VISIBLE);
				holder.menuType.setVisibility(View.GONE);
				
				convertView.setClickable(true);
				// Listeners are rebound on every call because recycled views would otherwise keep
				// another row's position.
				convertView.setOnClickListener(new viewItemListener(position));
				
				
			} else {
				holder.dishIcon.setVisibility(View.GONE);
				holder.menuName.setVisibility(View.GONE);
				holder.menuSelect.setVisibility(View.GONE);
				holder.menuPrice.setVisibility(View.GONE);
				holder.menu_repeat_line.setVisibility(View.GONE);
				holder.menuType.setVisibility(View.VISIBLE);
				
				convertView.setClickable(false);
			}
			
			if (url.length() == 0){
				holder.dishIcon.setImageResource(R.drawable.btn_nodish_icon);  // 替换默认图片
				holder.dishIcon.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						mCom.msg("抱歉，该菜品暂无图片！");
					}
				});
				
			} else {
				holder.dishIcon.setImageResource(R.drawable.btn_dish_icon);  // 替换默认图片
				holder.dishIcon.setOnClickListener(new diButtonListener(position));
			}
			
			if ("true".equals(isChecked)){
				holder.menuSelect.setChecked(true);
			} else {
				holder.menuSelect.setChecked(false);
			}
			holder.menuSelect.setOnClickListener(new selListener(position));

			holder.menuType.setText(aMenuType);
			holder.menuName.setText(aMenuName);
			holder.menuPrice.setText(amenuPrice);
		}

		return convertView;
	}

	public void updateData() {
		this.notifyDataSetChanged();
	}
	

	private class buttonViewHolder {
		TextView menuType;
		ImageButton dishIcon;
		TextView menuName;
		TextView menuPrice;
		CheckBox menuSelect;
		TextView menu_repeat_line;
	}
	
	class viewItemListener implements View.OnClickListener {
		private int position;

		viewItemListener(int pos) {
			position = pos;
		}

		/**
		 * A tap on the row does not toggle the CheckBox, so this toggles it by hand and mirrors
		 * selListener's bookkeeping.
		 */
		public void onClick(View   v) {
			CheckBox ckbox = (CheckBox) v.findViewById(valueViewID[3]);
			if (ckbox.isChecked()) {
				ckbox.setChecked(false);
				
				mAppAllList.get(position).remove(keyString[7]);
				mAppAllList.get(position).put(keyString[7], "false");
				
				// The selected list holds the same map instance, so remove() still finds it after
				// its flag is changed.
				mAppSelList.remove(mAppAllList.get(position));
				mCom.msg("已从已选菜单中移出"); 
				
				mAppAllList.get(position).remove(keyString[7]);
				mAppAllList.get(position).put(keyString[7], "false");
				
				// The price times the dish's count comes off, and a dish ticked again counts one.
				double w = getPrice((String) mAppAllList.get(position).get(keyString[4]))
						* Integer.parseInt((String) mAppAllList.get(position).put("menu_order_num", "1"));
				// The running total is read back from the label text, not from totalSum, so the
				// label must always hold text getPrice can parse.
				totalSum = getPrice(tvTotalSum.getText().toString()) - w;
				// Rounded to the cent, so float noise such as 0.30000000000000004 never shows.
				tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));

			} else {
				ckbox.setChecked(true);
				
				mAppAllList.get(position).remove(keyString[7]);
				mAppAllList.get(position).put(keyString[7], "true");
				
				mAppSelList.add(mAppAllList.get(position)); 
				mCom.msg("已添加到已选菜单");  
				
				double w = getPrice((String) mAppAllList.get(position).get(keyString[4]));
				totalSum = getPrice(tvTotalSum.getText().toString()) + w;
				tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));
				
			}
		}
	}
	
	class diButtonListener implements View.OnClickListener {
		private int position;

		diButtonListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {
			int i = v.getId();
					
			// Every row inflates the same layout, so the shared holder's icon id matches the id of
			// whichever row's icon was tapped.
			if (i == holder.dishIcon.getId()) {
				final Dialog mDialog = new Dialog(mContext, R.style.my_dialog);
				 View view = LayoutInflater.from(mContext).inflate(R.layout.dish_icon, null);
				 final ImageView imgViewDish = (ImageView) view.findViewById(R.id.dish_icon);
		
				 mDialog.setContentView(view);
				 mDialog.setCancelable(true);
				 mDialog.show();
				 mDialog.setCanceledOnTouchOutside(true);
				
				 final ImageButton concelButton = (ImageButton) view.findViewById(R.id.concel_btn);
				 concelButton.setOnClickListener(new View.OnClickListener() {			
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
				 
				String pictureUrl = (String) mAppAllList.get(position).get(keyString[6]);
				mCom.showProgressDialog("正在获取菜的图片");
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				Drawable cachedImage = asyncImageLoader.loadDrawable(pictureUrl,
						       new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable) {
							mCom.hideProgressDiaglog();
							if (imageDrawable != null){				
								imgViewDish.setImageDrawable(imageDrawable);
								concelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
							} else {	
								// On a failed load the dialog is closed instead of staying empty.
								mDialog.dismiss();
								mCom.msg("抱歉，图片获取失败..."); 
							}
						}
				});
			
				// A cached drawable is shown at once and the progress dialog is hidden here,
				// without waiting for the callback.
				if (cachedImage != null){
					mCom.hideProgressDiaglog();
					imgViewDish.setImageDrawable(cachedImage);
				}
			}
		}
	}
	
	class selListener implements View.OnClickListener {
		private int position;
		
		selListener(int pos) {
			position = pos;
		}
		
		/**
		 * The CheckBox has already toggled when this runs, so isChecked() is the new state. v is
		 * the CheckBox itself, and findViewById returns the view when its own id matches.
		 */
		public void onClick(View   v) {
			CheckBox ckbox = (CheckBox) v.findViewById(valueViewID[3]);
			if (ckbox.isChecked()) {
				mAppAllList.get(position).remove(keyString[7]);
				mAppAllList.get(position).put(keyString[7], "true");
				
				mAppSelList.add(mAppAllList.get(position));
				mCom.msg("已添加到已选菜单");
				
				double w = getPrice((String) mAppAllList.get(position).get(keyString[4]));
				totalSum = getPrice(tvTotalSum.getText().toString()) + w;
				tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));

			} else {
				mAppAllList.get(position).remove(keyString[7]);
				mAppAllList.get(position).put(keyString[7], "false");
				
				mAppSelList.remove(mAppAllList.get(position));
				mCom.msg("已从已选菜单中移出");
				
				double w = getPrice((String) mAppAllList.get(position).get(keyString[4]))
						* Integer.parseInt((String) mAppAllList.get(position).put("menu_order_num", "1"));
				totalSum = getPrice(tvTotalSum.getText().toString()) - w;
				tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));

			}
		}
	}
	
	// Parses the price; on failure, uses the leading part up to the last digit
	public double getPrice(String sp) {
		int len = sp.length();
		double price = 0.00;
		
		try {
			price = Double.parseDouble(sp);
		} catch(Exception e){
			for (int i=len-1; i>=0; i--) {
				if (isNumber(sp.substring(i, i+1))) {
					price = Double.parseDouble(sp.substring(0, i+1));
					break;
				}
			}
		}
		
		return price;
	}
	
	/**
	 * Only ever called with a single character, so this is true exactly for one digit.
	 */
	public boolean isNumber(String s) {
        boolean is = false;
		try {
            Integer.parseInt(s);
            is = true;
        }
        catch (Exception e) {
            is = false;
        }
        
        return is;
    }
}
