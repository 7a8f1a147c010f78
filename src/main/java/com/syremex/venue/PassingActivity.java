/*
 * Lists users who passed by a venue, with a footer button to load more. The first page comes from
 * Venue.getVenuePassing for the token user and the venue. Later pages come straight from
 * API.getVenuePassInfo as a JSONArray, and each row is turned into a map with the keys the adapter
 * reads and appended to data_list. mStart tracks the offset of the last page loaded. Tapping a row
 * opens InfoActivity for that user.
 */
package com.syremex.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.Venue;
import com.syremex.userinfo.InfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场馆过往
 */
public class PassingActivity extends Activity {
	private TextView tv_title;
	private Button btn_more;
	private ImageButton btn_home, btn_search;
	private ListView list_view;
	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> data_list;
	/**
	 * mStart is the offset of the last loaded page and mCount the page size. Each more request
	 * asks for rows from mStart + mCount.
	 */
	private int venue_id,mStart = 0, mCount = 10;
	private Venue venue;
	private Common mCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.venue_passing);

		// 接收页面传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// Venue 1 is used when there are no extras or no "venue_id". A "venue_id" that is not
		// numeric makes this line throw.
		this.venue_id = bunde == null || bunde.getString("venue_id") == null ? 1 : Integer.parseInt(bunde
				.getString("venue_id"));

		mCom = new Common(PassingActivity.this);
		venue = new Venue(PassingActivity.this);

		list_view = (ListView) findViewById(R.id.passing_list);
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));

		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btn_more = (Button) list_view.findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.venue_passing_title));

		// 获取列表数据
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("uid", mCom.getTokenUser().getId());
		query.put("vid", venue_id);
		data_list = venue.getVenuePassing(query);
		// An empty list replaces null, so the adapter and the footer check in the click listener
		// work with zero rows.
		if (data_list == null) {	// 获取失败或没有路过
			data_list = new ArrayList<Map<String, Object>>();
		}

		mAdapter = new SimpleAdapter(this, data_list,
				R.layout.list_venue_passing, new String[] { "list_img",
						"list_user", "list_overtime" }, new int[] {
						R.id.list_img, R.id.list_user, R.id.list_overtime });
		list_view.setAdapter(mAdapter);

		// 列表点击事件
		list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 跳过表尾
				if (position >= data_list.size()) {
					return;
				}
				// 向好友资料传递参数
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("user_id",
						data_list.get(position).get("list_id").toString());
				intent.putExtras(bundle);

				intent.setClass(PassingActivity.this, InfoActivity.class);
				startActivity(intent);
			}
		});

		btn_more.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the first load, this request sends only the venue id, start and count,
				// with no user id.
				API api = new API(PassingActivity.this);

				// The offset moves on only when a page came. With mCount 10, the first tap asks
				// for rows 10 to 19.
				String queryString = "?venue_id=" + venue_id + "&start="
						+ (mStart + mCount) + "&count=" + mCount;

				// 点击查看更多
				JSONArray morePassInfo = api.getVenuePassInfo(queryString);
				// When the reply is null, the list and mStart stay unchanged, so the next tap asks
				// for the same rows.
				if (morePassInfo != null) {
					// Moves on even if the array is empty or some rows fail below.
					mStart += mCount;
					// 处理当前数据
					for (int i = 0; i < morePassInfo.length(); i++) {
						// A row missing a field throws JSONException, which is logged and skipped;
						// the other rows are still added.
						try {
							JSONObject row = morePassInfo.getJSONObject(i);
							Map<String, Object> m = new HashMap<String, Object>();

							// Every row gets the same star icon, looked up by name at run time.
							// getIdentifier returns 0 when no such drawable exists.
							int img = getResources().getIdentifier(
									PassingActivity.this.getPackageName()
											+ ":drawable/icon_star", null, null);

							// list_id is read by the click listener, and the other three keys
							// match the adapter's from-keys.
							m.put("list_id", row.get("user_id").toString());
							m.put("list_img", img);
							m.put("list_user", row.get("user_name").toString());
							m.put("list_overtime", row.get("create_time")
									.toString());

							data_list.add(m);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// One notify after the loop redraws all the rows appended.
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		btn_search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

		btn_home.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PassingActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mCom != null) {
			mCom = null;
		}
		data_list = null;
	}
}
