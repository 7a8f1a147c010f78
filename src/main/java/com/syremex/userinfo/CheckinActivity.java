/*
 * Lists a user's check-in history ten entries at a time. onCreate binds an empty list to a
 * SimpleAdapter, then getCheckinList fetches the page at offset mStart and appends it; the
 * footer's more button advances mStart by mCount before fetching again. Tapping a row opens
 * VenueActivity for that venue and finishes this screen, and a long press opens a check-in dialog
 * for the same venue through Common. The viewed user comes from the user_id extra, defaulting to 1
 * when there are no extras.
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
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 签到历史
 * 
 * */
public class CheckinActivity extends Activity {

	private List<Map<String, Object>> checkin_list;
	private int user_id;

	private int mStart = 0;// 已显示的签到总数，用在分页参数，及初始化变量
	private int mCount = 10;// 每次查询的记录数，用在分页参数

	private Common mCom;
	private User user;

	private ListView list_view; // 列表容器
	private Button btn_more; // 更多
	
	/**
	 * Bound to checkin_list itself, so appending to that list and calling notifyDataSetChanged is
	 * how new pages appear.
	 */
	SimpleAdapter mAdapter;

	/**
	 * Created with this activity and handed to Common.checkinBox on each long press.
	 */
	private DialogListener dialogListener=new DialogListener(this);
	
	private ImageButton btn_search, btn_home;
	private TextView tv_title;// 标题

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_checkin);
		mCom = new Common(this);
		user = new User(this);

		Intent intent = this.getIntent();
		// With no extras the user id falls back to 1; otherwise user_id must be a decimal string,
		// since parseInt throws NumberFormatException on anything else, including a missing key.
		Bundle bunde = intent.getExtras();
		// 获取父 activity 传递过来的用户ID
		user_id = (bunde == null || bunde.isEmpty()) ? 1 : Integer.parseInt(bunde
				.getString("user_id"));

		list_view = (ListView) findViewById(R.id.user_checkin);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		tv_title = (TextView) findViewById(R.id.app_title);
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));
		// The more button is part of the footer view, so it can be found through list_view only
		// after addFooterView has run.
		btn_more = (Button) list_view.findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.user_checkin_title));
		
		checkin_list = new ArrayList<Map<String, Object>>();
		
		// Keys map in order to row views: list_img to list_img, list_title to list_title,
		// list_info to list_address and list_other to list_distance.
		mAdapter=new SimpleAdapter(
				this,
				checkin_list,
				R.layout.list_user_checkin,
				new String[] { "list_img", "list_title", "list_info",
						"list_other" },
				new int[] { R.id.list_img, R.id.list_title, R.id.list_address,R.id.list_distance });
		// 签到历史适配器
		list_view.setAdapter(mAdapter);
		
		//加载列表
		getCheckinList();

		if (checkin_list != null) {
			// 点击查看签到地点详情
			list_view
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("venue_id", checkin_list.get(arg2)
									.get("list_id").toString());
							// list_other, the value shown in the distance view, is passed on as
							// the venue's distance.
							bundle.putString("distance", checkin_list.get(arg2).get("list_other").toString());
							intent.putExtras(bundle);
						
							intent.setClass(CheckinActivity.this, VenueActivity.class);
							startActivity(intent);
							CheckinActivity.this.finish();
						}
					});

			// 长按弹出签到框
			list_view
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							mCom.checkinBox(checkin_list.get(arg2).get("list_id").toString(), checkin_list.get(arg2).get("list_title").toString(), dialogListener);
							// Returning true consumes the long press, so the normal item click
							// does not also fire.
							return true;
						}

					});
		}
		btn_more.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The offset grows before the fetch: after two clicks mStart is 20 and the request
				// asks for entries 20 to 29. It advances even when the fetch returns nothing.
				mStart = mStart + mCount;

				getCheckinList();
			}
		});

		// 返回首页按钮事件
		btn_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(CheckinActivity.this, MainActivity.class));
			}
		});
		// 搜索按钮事件
		btn_search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}
	
	/**
	 * Sends the same visitor, uid and location parameters as the badge screen plus start and
	 * count. A null result leaves the list and adapter untouched; otherwise the rows are appended
	 * after those already shown and the adapter is notified.
	 */
	public void getCheckinList(){
		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("visitor", mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());// 当前访问用户id
		map_param.put("uid", user_id);// 某用户id
		map_param.put("latitude", mCom.getLocation().get("lat").toString());// 纬度
		map_param.put("longitude", mCom.getLocation().get("lon").toString());// 经度
		map_param.put("start", mStart);
		map_param.put("count", mCount);
		
		List<Map<String, Object>> _tmp_list=user.getUserCheckin(map_param);
		if(_tmp_list!=null){
			for (int i = 0; i < _tmp_list.size(); i++) {
				checkin_list.add(_tmp_list.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}

	}
}
