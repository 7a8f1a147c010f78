/*
 * Shows the user's order history as a list and opens a venue screen when a row is tapped. onCreate
 * reads the user id from the launching intent and binds an OrderListAdapter to the shared
 * order_list. It then calls getUserOrderHistory, which fetches rows synchronously through User and
 * appends them before the click listener is attached. Each row is a map whose keys feed both the
 * adapter's views and the extras passed on a tap.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.OrderListAdapter;
import com.syremex.domain.User;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderHistoryActivity extends Activity {

	private Common mCom;
	private OrderListAdapter mAdapter;
	/**
	 * Backing list handed to mAdapter. Rows are only ever appended to it, so the adapter must be
	 * notified after each change.
	 */
	private List<Map<String, Object>> order_list;
	private ListView list_view;
	private User user;
	private String user_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_order_history);

		mCom = new Common(this);
		user = new User(this);

		// 获得传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// With no extras the id falls back to the string "0"; otherwise the "user_id" extra is
		// used as is.
		user_id = (bunde == null || bunde.isEmpty()) ? "0" : bunde.getString("user_id");

		list_view = (ListView) findViewById(R.id.user_order_history);

		order_list = new ArrayList<Map<String, Object>>();

		mAdapter = new OrderListAdapter(this, order_list, R.layout.list_order_history,
				new String[] { "order_venue_img", "order_venue_name",
						"order_time" }, new int[] { R.id.order_venue_img,
						R.id.order_venue_name, R.id.order_time });

		list_view.setAdapter(mAdapter);

		// 获取个人订场的信息
		getUserOrderHistory();

		// 列表项单击事件
		if(order_list!=null)
		{
		list_view.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();// 创建Intent对象
				Bundle bundle = new Bundle(); // 创建Bundle对象添加参数
				// arg2 is the tapped position and indexes order_list directly. Each row map must
				// carry order_venue_id and order_venue_distance, since toString is called on both.
				bundle.putString("venue_id", order_list.get(arg2).get("order_venue_id").toString());
				bundle.putString("distance", order_list.get(arg2).get("order_venue_distance").toString());
				intent.putExtras(bundle);// Intent绑定Bundle
				intent.setClass( OrderHistoryActivity.this,VenueActivity.class);
				startActivity(intent);
			}
		});
		}
	}

	/**
	 * Sends uid plus the current latitude and longitude from Common, then copies every returned
	 * row into order_list. A null result leaves both the list and the adapter untouched.
	 */
	public void getUserOrderHistory() {

		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("uid", user_id);
		map_param.put("latitude", mCom.getLocation().get("lat").toString());
		map_param.put("longitude", mCom.getLocation().get("lon").toString());

		List<Map<String, Object>> mOrderList = user.getUserOrderHistory(map_param);

		if (mOrderList != null) {
			for (int i = 0; i < mOrderList.size(); i++) {
				order_list.add(mOrderList.get(i));
			}
			// Needed so the ListView redraws with the appended rows.
			mAdapter.notifyDataSetChanged();
		}

	}

}
