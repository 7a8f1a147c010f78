/*
 * Shows the dishes chosen so far as rows with a name, price, count and plus/minus buttons, and
 * keeps a running total in a TextView that the caller supplies. Each row's data is a map in the
 * selected list, read by the keys in keyString, while valueViewID gives the row's child views by
 * the same slot numbers. The plus and minus listeners change the count in the map, redraw that
 * row's count and add or subtract one unit price from the total text. Tapping a dish icon opens a
 * dialog that loads the dish picture from the URL stored in the map.
 */
package com.syremex.domain;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.R;

import java.util.List;
import java.util.Map;

public class MenuListSelectedAdapter extends BaseAdapter {
	/**
	 * Holder of the row bound most recently; getView overwrites it on every call, so it describes
	 * the current row only while getView runs.
	 */
	private buttonViewHolder holder;
	private List<Map<String, Object>> mAppSelList;
	private LayoutInflater mInflater;
	/**
	 * Map keys by slot: 1 name, 3 price, 6 count as a decimal string, 8 picture URL, 9 index of
	 * the same dish in mAppAllList; so from must hold at least ten keys.
	 */
	private String[] keyString;
	/**
	 * Row view ids by slot 0 to 7: icon, name, checkbox, price, repeat line, minus button, count,
	 * plus button.
	 */
	private int[] valueViewID;
	/**
	 * Full dish list; only the minus listener touches it, to clear a dish's checked flag.
	 */
	private List<Map<String, Object>> mAppAllList;
	private Context mContext;
	private int layout;
	private Common mCom;

	public MenuListSelectedAdapter(Context context,
			List<Map<String, Object>> appAllList,
			List<Map<String, Object>> appSelList, int resource, String[] from,
			int[] to, View total_sum_view) {
		this.mAppAllList = appAllList;
		this.mAppSelList = appSelList;
		this.mContext = context;
		
		this.layout = resource;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Copies the arrays so later changes to the caller's arrays cannot shift the slot mapping.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		// total_sum_view must be a TextView whose text parses as a double, because both listeners
		// read the running total back from it.
		this.tvTotalSum = (TextView)total_sum_view;
		this.totalSum = 0;
		this.mCom = new Common(this.mContext);
	}

	public int getCount() {

		return (mAppSelList == null) ? 0 : mAppSelList.size();

	}

	public Object getItem(int position) {
		return (mAppSelList == null) ? 0 : mAppSelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the shared selection list without notifying; the caller must call
	 * notifyDataSetChanged for the row to appear.
	 */
	public void addItem(Map<String, Object> mapItem)
	{
		mAppSelList.add(mapItem);
	}
	private TextView tvTotalSum;
	/**
	 * Scratch value; the lasting total is the text of tvTotalSum.
	 */
	private double totalSum;
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row already carries its holder as a tag, so its child views are not looked up
		// again.
		if (convertView != null) {
			
			this.holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(layout, null);
			this.holder = new buttonViewHolder();

			this.holder.dishIcon=(ImageButton) convertView.findViewById(valueViewID[0]);
			
			this.holder.menuName = (TextView) convertView
					.findViewById(valueViewID[1]);
			this.holder.menuSelect = (CheckBox) convertView
					.findViewById(valueViewID[2]);
			this.holder.menuPrice = (TextView) convertView
					.findViewById(valueViewID[3]);
			this.holder.menuRepeatLine = (TextView) convertView
					.findViewById(valueViewID[4]);
			this.holder.menuSubOrderNum = (Button) convertView
					.findViewById(valueViewID[5]);
			this.holder.menuOrderNum = (TextView) convertView
					.findViewById(valueViewID[6]);
			
			this.holder.menuAddOrderNum = (Button) convertView
					.findViewById(valueViewID[7]);

			// The row layout also has a checkbox, which is hidden here while the count controls
			// are shown, once per inflated row.
			this.holder.menuSelect.setVisibility(View.INVISIBLE);
			this.holder.menuSubOrderNum.setVisibility(View.VISIBLE);
			this.holder.menuOrderNum.setVisibility(View.VISIBLE);
			this.holder.menuAddOrderNum.setVisibility(View.VISIBLE);
			this.holder.menuPrice.setVisibility(View.VISIBLE);
			convertView.setTag(this.holder);

		}

		Map<String, Object> appInfo = mAppSelList.get(position);
		if (appInfo != null) {

			String aMenuName = (String) appInfo.get(keyString[1]);

			String amenuPrice = (String) appInfo.get(keyString[3]);
			// The count is stored as a String, e.g. "2", and parsed here; a missing or non-numeric
			// value throws.
			int num=Integer.parseInt(((String) appInfo.get(keyString[6])));

			String url=(String) appInfo.get(keyString[8]);
			// An empty URL gets the no-picture icon and a listener that only shows a message;
			// otherwise the icon opens the picture dialog. Both branches set a listener because a
			// recycled row may still hold the other one.
			if(url.length()==0){
				holder.dishIcon.setImageResource(R.drawable.btn_nodish_icon);
				this.holder.dishIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mCom.msg("抱歉，该菜品暂无图片！");
						
					}
				
				}
				);
			}else{		
				holder.dishIcon.setImageResource(R.drawable.btn_dish_icon);
				this.holder.dishIcon.setOnClickListener(new diButtonListener(position));
			}
	
			holder.menuName.setText(aMenuName);
			
			holder.menuPrice.setText(amenuPrice);
			holder.menuOrderNum.setText(String.valueOf(num));

			holder.menuAddOrderNum.setVisibility(View.VISIBLE);
			holder.menuAddOrderNum.setTag("+");
			// Listeners are created on each bind, so the position they capture matches the row's
			// current place in the list.
			holder.menuAddOrderNum.setOnClickListener(new aoListener(position,convertView));

			holder.menuSubOrderNum.setVisibility(View.VISIBLE);
			holder.menuSubOrderNum.setTag("-");
			holder.menuSubOrderNum.setOnClickListener(new soListener(position,convertView));
			
		}
		return convertView;
	}

	/*
	 * 当加号被单击时的监听器，先取出总价格、价格、数量，然后计算出当前该菜的总价格与相应占据总价格
	 */
	class aoListener implements View.OnClickListener {
		private int position;
		private View view;
		aoListener(int pos,View vt) {
			this.position = pos;
			this.view = vt;
		}

		/**
		 * Example: count "2" and price "12.5" with a total text of "25.0" give count 3 and a total
		 * of 37.5.
		 */
		public void onClick(View v) {
			int num = Integer.parseInt((String) (mAppSelList.get(position))
					.get(keyString[6]));
			num++;

			(mAppSelList.get(position)).remove(keyString[6]);
			(mAppSelList.get(position)).put(keyString[6],
					Integer.toString(num));
			TextView orderNum=(TextView)view.findViewById(valueViewID[6]);
			orderNum.setText(String.valueOf(num));
			
			// getPrice tolerates text after the number in the price, such as a unit.
			double price=getPrice((String)((mAppSelList.get(position))
					.get(keyString[3])));
			totalSum=Double.parseDouble(tvTotalSum.getText().toString())+price;
			// Rounded to the cent, so float noise such as 0.30000000000000004 never shows.
			tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));
			
		}
	}

	
	/**
	 * Parses the whole string, or, failing that, the prefix ending at its last digit. Example:
	 * "12.5/plate" fails; scanning back from the end, the first digit is '5' at index 3, so "12.5"
	 * is parsed and 12.5 returned. With no digit at all the loop ends and 0 is returned.
	 */
	public double getPrice(String str)
	{
		double price=0;
		
		int len=str.length();
		
		try
		{
			price=Double.parseDouble(str);
		}
		catch(Exception e)
		{
			//如果没有得到正确的数字
			//从字符串最后前进，如果遇到第一个数字，则将从字符串开始到此位置的字符串
			//转化为数字。
			for(int i=len-1;i>=0;i--)
			{
				if(isNumber(str.substring(i,i+1)))
				{
					price=Double.parseDouble(str.substring(0, i+1));
					break;
				}				
			}
			//再没有数字	
		}	
		return price;	
	}
	
	/**
	 * Reports whether the string parses as an int; getPrice passes one character, so there it
	 * means a single digit.
	 */
	public boolean isNumber(String str)
	{
		boolean isNum=false;
		try
		{
			int num=Integer.parseInt(str);
			isNum=true;
		}
		catch(Exception e)
		{
			isNum=false;
		}
		return isNum;
		
	}
	/*
	 * 当减号被单击时，将数量减1，如果数量为0，则将改菜品从选中列表删除
	 */
	class soListener implements View.OnClickListener {
		private int position;
		private View view;
		soListener(int pos,View vt) {
			this.position = pos;
			this.view = vt;
		}

		public void onClick(View v) {
			int num = Integer.parseInt((String) (mAppSelList.get(position))
					.get(keyString[6]));
			// The price is read before the possible removal below, which would shift other entries
			// into this position.
			num--;
			//取得本菜单的价格求出总计，再从全局的总计中减去
			double price=getPrice((String)((mAppSelList.get(position))
					.get(keyString[3])));
			// At zero the dish leaves the selection: its entry in the full list, found by the
			// index under keyString[9], is marked unchecked and the row removed;
			// notifyDataSetChanged rebinds the rows so their listeners capture the shifted
			// positions.
			if (num == 0) {
				mAppAllList
						.get(Integer.parseInt((String) (mAppSelList
								.get(position)).get(keyString[9]))).put(
								"menu_is_checked", "false");
				mAppSelList.remove(mAppSelList.get(position));
				notifyDataSetChanged();

			} else {
				(mAppSelList.get(position)).remove(keyString[6]);
				(mAppSelList.get(position))
						.put(keyString[6], Integer.toString(num));
			}
			
			TextView orderNum=(TextView)view.findViewById(valueViewID[6]);
			orderNum.setText(String.valueOf(num));
			// One unit price is subtracted whether or not the dish was removed; e.g. total "37.5"
			// minus price 12.5 shows 25.0.
			totalSum = Double.parseDouble(tvTotalSum.getText()
					 .toString())-price;
			tvTotalSum.setText(String.valueOf(Math.round(totalSum * 100) / 100.0));
		}
	}

	/*
	 * 当图片被单击时的监听器
	 */
	class diButtonListener implements View.OnClickListener {
		private int position;

		diButtonListener(int pos) {
			this.position = pos;
		}

		public void onClick(final View v) {
			int vid = v.getId();
			//点击菜品图标
			if (vid == holder.dishIcon.getId()) {
				final Dialog mDialog = new Dialog(MenuListSelectedAdapter.this.mContext, R.style.my_dialog);
				//show dialog content is a ImageView view
				View view = LayoutInflater.from(
						MenuListSelectedAdapter.this.mContext).inflate(R.layout.dish_icon,null);				
				final ImageView imgViewDish=(ImageView)view.findViewById(R.id.dish_icon);
			    mDialog.setContentView(view);
				// The dialog closes on back press, on a touch outside it, or through the close
				// button.
				mDialog.setCancelable(true);
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
                 
			    final  ImageButton concelButton=(ImageButton)view.findViewById(R.id.concel_btn);
			    concelButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						
					}
			    	
				});
				// 设置菜图片
				
				final String pictureUrl=(String) (mAppSelList.get(position)).get(keyString[8]);
				mCom.showProgressDialog("正在获取菜的图片");
				// When loadDrawable returns a drawable at once, it is shown below and the progress
				// dialog hidden; otherwise the callback handles the result, closing the dialog
				// with a message when no image arrives.
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	          //下载图片线程
	            Drawable cachedImage = asyncImageLoader.loadDrawable(pictureUrl, new AsyncImageLoader.ImageCallback() {   
	                public void imageLoaded(Drawable imageDrawable) {  
	                	 mCom.hideProgressDiaglog();	               
	                    if(imageDrawable!=null){
	                    	
	                    	imgViewDish.setImageDrawable(imageDrawable);
	                		concelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
	                    }else{
	                    	mDialog.dismiss();
	                    	mCom.msg("抱歉，图片获取失败...");
	                    }
	                }   
	            });   
	            
				if (cachedImage != null) { 
					 mCom.hideProgressDiaglog();	
					imgViewDish.setImageDrawable(cachedImage);
				}
			}
		}
	}

	
	/**
	 * Child views of one row, stored as the row's tag so recycled rows skip findViewById.
	 */
	private class buttonViewHolder {

		public ImageButton dishIcon;
		CheckBox menuSelect;
		TextView menuName;
		TextView menuPrice;
		TextView menuRepeatLine;
		TextView menuOrderNum;
		Button menuSubOrderNum;
		Button menuAddOrderNum;
		
	}
}
