/*
 * Shows a paged list of venues for one user and lets the viewer open them or check in. onCreate
 * reads the user id from the intent, binds a VenueListAdapter to handlord_list and loads the first
 * page through getHostVenues. Each tap on the footer's more button advances the offset by one page
 * and calls getHostVenues again, which appends the new slice to the same list and notifies the
 * adapter. Tapping a row opens VenueActivity and finishes this screen. A long press hands the row
 * to Common.checkinBox with the activity's DialogListener.
 */
package com.syremex.userinfo;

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
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.User;
import com.syremex.domain.VenueListAdapter;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户：我的地主
 */
public class HandlordActivity extends Activity{
	private ImageButton btn_search, btn_home;
	private TextView tv_title;
	private ListView list_view;
	private Button btn_more;
	//me
	private Common mCom;
	private User user;
	/**
	 * mStart is the paging offset and mCount the page size: the first request asks for start 0 and
	 * count 10, and after one more-click it asks for start 10 and count 10.
	 */
	private int user_id, mStart = 0, mCount = 10;
	private List<Map<String, Object>> handlord_list;
	private VenueListAdapter mAdapter;
	//dialog listener
	private DialogListener dialogListener = new DialogListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏模式
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_handlord);
		mCom = new Common(this);
		user = new User(this);
		
		// 未传入用户时默认为 1
		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		// Without extras the id falls back to 1. A non-empty bundle must carry user_id as a
		// decimal string, because Integer.parseInt is applied to it.
		user_id  = (bunde == null || bunde.isEmpty()) ? 1 : Integer.parseInt(bunde.getString("user_id"));

		// 获取页面组件
		list_view = (ListView) findViewById(R.id.user_handlord);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		tv_title = (TextView) findViewById(R.id.app_title);
		//list footer view
		list_view.addFooterView(LayoutInflater.from(this).inflate(R.layout.complex_list_more_footer, null));
		// The more button lives inside the inflated footer, so it is looked up through the list
		// rather than the activity layout.
		btn_more = (Button) list_view.findViewById(R.id.app_more); 
		
		// 设置标题
		tv_title.setText(getString(R.string.user_handlord_title));
		
		// This single list instance is shared with the adapter, and getHostVenues appends into it.
		// Replacing the reference instead of adding to it would leave the adapter showing the old
		// data.
		handlord_list = new ArrayList<Map<String,Object>>();
		
		// The key array and the view-id array pair up by index, so "list_img" fills R.id.list_img,
		// and so on for all seven entries.
		mAdapter = new VenueListAdapter(this, 
				handlord_list, 
				R.layout.list_venue,
				new String[] {"list_img", "list_title", "list_info", "list_other", "list_card", "list_menu", "list_level"},
				new int[] {R.id.list_img, R.id.list_title, R.id.list_info, R.id.list_other, R.id.list_card, R.id.list_menu, R.id.list_level}
				);
		//bind
		list_view.setAdapter(mAdapter);

		//获取数据
		getHostVenues();

		// 事件
		if(handlord_list != null){
			//绑定项点击事件
			list_view.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// With no header views, the clicked position indexes handlord_list directly.
					// The venue id and the distance text from list_other are passed on as strings.
					bundle.putString("venue_id", handlord_list.get(arg2).get("list_id").toString());
					bundle.putString("distance", handlord_list.get(arg2).get("list_other").toString());
					intent.putExtras(bundle);
					intent.setClass(HandlordActivity.this, VenueActivity.class);
					startActivity(intent);
					HandlordActivity.this.finish();
				}
			});
			
			//绑定项长按事件
			list_view.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					mCom.checkinBox(handlord_list.get(arg2).get("list_id").toString(), 
							handlord_list.get(arg2).get("list_title").toString(),
							dialogListener);
					// Returning true consumes the long press, so no ordinary item click follows
					// it.
					return true;
				}	
			});
		}
		
		btn_more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// 加载下一页
				mStart = mStart + mCount;
				getHostVenues();
			}
		});
		
		btn_home.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				startActivity(new Intent( HandlordActivity.this, MainActivity.class ));
			}
		});
		
		btn_search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				mCom.adSearchVenue();
			}
		});
	}
	
	/**
	 * 获取列表
	 */
	public void getHostVenues(){
		Map<String, Object> map_param = new HashMap<String, Object>();
		// A visitor id of 0 is sent when nobody is logged in; otherwise the logged-in user's id is
		// sent.
		map_param.put("visitor", mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());
		map_param.put("uid", user_id);
		// Coordinates come from the helper's location map under the keys lat and lon and are sent
		// as strings.
		map_param.put("latitude", mCom.getLocation().get("lat").toString());
		map_param.put("longitude", mCom.getLocation().get("lon").toString());
		map_param.put("start", mStart);
		map_param.put("count", mCount);
		List<Map<String, Object>> moreHostVenues = user.getUserHandlord(map_param);
		
		// A null result leaves both the list and the adapter untouched.
		if(moreHostVenues != null){
			//添加到列表
			for(int i = 0; i < moreHostVenues.size(); i++){
				// New rows are appended after existing ones, keeping earlier pages in place above
				// them.
				handlord_list.add(moreHostVenues.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
