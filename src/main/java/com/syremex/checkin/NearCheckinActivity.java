/*
 * Shows a paged list of check-ins near the stored location, with the same header, footer,
 * navigation and long-press check-in as the venue list. getNearCheckin builds the query from the
 * token user and location, calls users.getNearCheckin on the calling thread and appends each
 * returned row to data_list, which the SimpleAdapter renders. onCreate loads the first page; the
 * footer button advances mStart by mCount and loads the next.
 */
package com.syremex.checkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.User;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 附近签到界面 */
public class NearCheckinActivity extends Activity { 
	
	private Common mCom;
	private User users;
	SimpleAdapter mAdapter;
	private Button btn_more_checkin;
	private ImageButton btn_home,btn_search,btn_newland, btn_near_venue, btn_more;
	private TextView tv_title;
	private ListView list_view; // Header View & Footer View
	private List<Map<String, Object>> data_list; // 列表数据
	
	/**
	 * Offset of the next page; starts at 0 and grows by mCount (10) per footer click.
	 */
	private int mStart = 0;
	private int mCount = 10;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.checkin_near);
		mCom = new Common(this);
		// Source of the nearby check-in query used by getNearCheckin.
		users = new User(this);
		
		list_view = (ListView) findViewById(R.id.checkin_list);
		list_view.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.menu_top_common, null),null, true);
		btn_search = (ImageButton) list_view.findViewById(R.id.app_search);
		btn_home = (ImageButton) list_view.findViewById(R.id.app_home);
		btn_newland = (ImageButton) findViewById(R.id.app_newland);
		btn_near_venue = (ImageButton) findViewById(R.id.app_near_venue);
		btn_more = (ImageButton) findViewById(R.id.app_more);
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null),null, true);
		btn_more_checkin = (Button) list_view.findViewById(R.id.app_more); 
		tv_title = (TextView) list_view.findViewById(R.id.app_title);
		tv_title.setText(getString(R.string.checkin_title_near));
		
		data_list = new ArrayList<Map<String, Object>>();
		// Binds each row map to list_checkin: list_address is shown in the R.id.list_info view,
		// the other keys in views of the same name.
		mAdapter = new SimpleAdapter(this, data_list,
				R.layout.list_checkin, 
				new String[] { "list_img", "list_user", "list_venue", 
					"list_overtime", "list_address", "list_distance"},
				new int[] { R.id.list_img, R.id.list_user, R.id.list_venue, 
					R.id.list_overtime, R.id.list_info, R.id.list_distance }); 
		list_view.setAdapter(mAdapter);
		// Runs the first query directly on the main thread, before the listeners are set.
		getNearCheckin();
		
		if (data_list != null) {
			list_view.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// 跳过表头和表尾
					if (arg2 < 1 || arg2 > data_list.size()) {
						return;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Header at position 0: position 1 is the first row, and with 10 rows position
					// 11 is the footer and is skipped.
					bundle.putString("venue_id",
							data_list.get(arg2-1).get("list_id").toString());
					// The row's list_distance text is forwarded as the distance extra.
					bundle.putString("distance", data_list.get(arg2-1).get("list_distance").toString());
					intent.putExtras(bundle);
					intent.setClass(NearCheckinActivity.this,VenueActivity.class);
					startActivity(intent);
				}
			});
			
			// 长按 签到 操作
			list_view.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, 
						int arg2, long arg3) {
					// Same header offset and range check as the click handler.
					if (arg2 < 1 || arg2 > data_list.size()) {
						return false;
					}
					// The check-in box receives the venue id and the list_venue name;
					// dialogListener handles its outcome.
					mCom.checkinBox(data_list.get(arg2-1).get("list_id").toString(),
						data_list.get(arg2-1).get("list_venue").toString(),dialogListener);
					return true;
				}		
			});
		} else {
			mCom.msg(getString(R.string.app_nodata));
		}
		
		btn_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NearCheckinActivity.this,MainActivity.class));
			} 
		});
			
		btn_search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCom.adSearchVenue();    // 搜索商家
			} 
		});
		
		btn_newland.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NearCheckinActivity.this, NewLandActivity.class));
			}
		});

		btn_near_venue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches to the nearby-venue list.
				startActivity(new Intent(NearCheckinActivity.this,CheckinActivity.class));
			}
		});

		btn_more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCom.moreDialog();
			}
		});
		
		btn_more_checkin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Next offset is 10, then 20; rows append to those already shown.
				mStart += mCount;
				getNearCheckin();
			}
		});
	}
	 /**
     * 操作帖瓦接口
     */
    private DialogListener dialogListener = new DialogListener(this);
	
    
    /**
	 * 获取附近签到记录
	 */
    public void getNearCheckin(){
    	// Each call rebuilds the query from the current stored location and token user, so a later
    	// page follows any location change.
    	Map<String, Object> map_param = new HashMap<String, Object>();   
		map_param.put("uid", mCom.getTokenUser().getId()+"");  
		map_param.put("longitude", mCom.getLocation().get("lon").toString());
		map_param.put("latitude", mCom.getLocation().get("lat").toString());
		// Unlike the venue query, this one sends type near and no distance or keywords.
		map_param.put("type", "near");
		map_param.put("start", mStart);    
		map_param.put("count", mCount); 
		// Blocks the calling thread until the rows return; a null result adds nothing and skips
		// the adapter refresh.
		List<Map<String, Object>> moreCheckin = users.getNearCheckin(map_param);
		if(moreCheckin != null){
			for(int i=0,m=moreCheckin.size();i<m;i++){
				data_list.add(moreCheckin.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCom != null){
			// Dropping mCom and data_list releases the helper and rows once the activity is
			// destroyed.
			mCom = null;
		}
		data_list = null;
	}
}
