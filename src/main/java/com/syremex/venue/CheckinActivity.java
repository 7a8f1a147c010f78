/*
 * Lists the users who checked in at a venue, one page at a time. The venue id comes from the
 * launching intent. showVenueCheckinInfo asks Venue.getVenueCheckin for a page using mStart and
 * mCount, appends the rows to data_list, which UserListAdapter draws, and advances mStart. The
 * footer's more button repeats that call, so the list grows by one page per tap. Tapping a row
 * opens InfoActivity for that user and closes this screen.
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
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.UserListAdapter;
import com.syremex.domain.Venue;
import com.syremex.userinfo.InfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签到列表
 */
public class CheckinActivity extends Activity {
	private TextView tv_title;
	private Button btn_more;
	private ImageButton btn_home, btn_search;
	private ListView list_view;
	private UserListAdapter mAdapter;
	private List<Map<String, Object>> data_list;
	/**
	 * mStart is the offset of the next page to request and mCount the page size. Only
	 * showVenueCheckinInfo changes mStart.
	 */
	private int venue_id, mStart = 0, mCount = 10;
	private Venue venue;
	private Common mCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.venue_checkin);

		// 接收页面传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// Venue 1 is used when there are no extras or no "venue_id". A "venue_id" that is not
		// numeric makes this line throw.
		this.venue_id = bunde != null && bunde.getString("venue_id") != null ? Integer.parseInt(bunde
				.getString("venue_id")) : 1;

		mCom = new Common(CheckinActivity.this);
		venue = new Venue(CheckinActivity.this);

		list_view = (ListView) findViewById(R.id.checkin_list);
		// The footer row comes after the data rows, so its position equals data_list.size(). It is
		// added before setAdapter, as older Android versions require.
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));

		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		// The more button lives inside the footer layout, so it is looked up through list_view.
		btn_more = (Button) list_view.findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.venue_checkin_title));

		/*
		 * 需要载入的每条记录的数据 需要用来实例UserListAdapter对象
		 * 
		 * 数据结构如下 list_img 会员头像（数据库） list_user 会员名称 （数据库） list_comment 留言（数据库）
		 */
		data_list = new ArrayList<Map<String, Object>>();
		// data_list is handed to the adapter here and is only appended to later, each time
		// followed by notifyDataSetChanged.
		mAdapter = new UserListAdapter(CheckinActivity.this,
				data_list,
				R.layout.list_venue_checkin,
				new String[] { "list_img", "list_user", "list_overtime",
						"list_comment" }, new int[] { R.id.list_img,
						R.id.list_user, R.id.list_overtime, R.id.list_comment },
				list_view, "user");

		list_view.setAdapter(mAdapter);

		// Loads the first page with start 0 before the listeners are set. Once a page has come,
		// mStart is 10.
		showVenueCheckinInfo();
		// 列表点击事件
		if (data_list != null) {
			list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 跳过表尾
					if (position >= data_list.size()) {
						return;
					}
					// 向详细资料传递参数
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The tapped row's list_id becomes the user_id extra for InfoActivity.
					bundle.putString("user_id", data_list.get(position).get(
							"list_id").toString());
					intent.putExtras(bundle);

					intent.setClass(CheckinActivity.this, InfoActivity.class);
					startActivity(intent);
					// This screen closes, so returning from the profile does not come back to the
					// list.
					finish();
				}
			});
		} else {
			mCom.msg(getString(R.string.app_nodata));
		}

		btn_more.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offset moved on when the last page came. With mCount 10, the first tap asks
				// for rows 10 to 19.
				// 点击查看更多
				showVenueCheckinInfo();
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
				intent.setClass(CheckinActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	/*
	 * 显示签到列表
	 */
	public void showVenueCheckinInfo() {
		// 查询条件
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("uid", mCom.getTokenUser().getId());
		query.put("vid", venue_id);
		// start is 0 on first load and grows by count with each page that came.
		query.put("start", mStart);
		query.put("count", mCount);

		List<Map<String, Object>> moreCheckinInfo = venue
				.getVenueCheckin(query);

		// A null result adds nothing and leaves mStart, so "more" asks for the same page again.
		if (moreCheckinInfo != null) {
			for (int i = 0; i < moreCheckinInfo.size(); i++) {
				data_list.add(moreCheckinInfo.get(i));
			}
			// Runs for any non-null page. An empty page still moves mStart on by mCount, so after
			// the first page mStart goes from 0 to 10.
			mAdapter.notifyDataSetChanged();
			mStart = mStart + mCount;
		}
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
