/*
 * Shows a grid of badges for one user, fetched once in onCreate through User.getUserBadge with the
 * visitor's id and the current location. The user is the one named by the caller's user_id extra
 * or, without it, the logged-in user. Tapping a badge opens BadgeInfoActivity with its id, image
 * and title. The rank, all-badges and home buttons start their screen and then finish this one,
 * while search is handed to Common.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.GridListAdapter;
import com.syremex.domain.ImageAndText;
import com.syremex.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 我的徽章
 * 
 * */
public class BadgeActivity extends Activity {

	private List<ImageAndText> data_lsit;
	/**
	 * Id of the user whose badges are shown; set once in onCreate and reused by GridClickListener,
	 * so the detail page gets the same id.
	 */
	private int user_id;

	private Common mCom;
	private User user;
	private TextView tv_title;// 标题
	private ImageButton btn_search, btn_home, btnRank, btnVenue;

	private GridView grid; // 列表容器
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.badge);
		mCom = new Common(this);
		user = new User(this);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// 获取父 activity 传递过来的用户ID

		if (bundle != null && bundle.getString("user_id") != null
				&& bundle.getString("user_id").length() > 0) {
			// 若tab 已经将用户ID 存入bundle 则直接读取
			user_id = Integer.parseInt(bundle.getString("user_id"));
		} else {
			// 否则调用登录用户ID
			user_id = mCom.getTokenUser().getId();
		}

		// Query for getUserBadge: visitor is the logged-in user's id, or 0 when getTokenUser
		// returns null, and uid is the badge owner, which differs from the visitor when another
		// screen passed a user_id.
		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("visitor", mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());// 当前访问用户id
		map_param.put("uid", user_id);// 某用户id
		// Coordinates are sent as strings, read from Common's location map under the keys lat and
		// lon.
		map_param.put("latitude", mCom.getLocation().get("lat").toString());// 纬度
		map_param.put("longitude", mCom.getLocation().get("lon").toString());// 经度
		data_lsit = user.getUserBadge(map_param);

		grid = (GridView) findViewById(R.id.grid_badge);
		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btnRank = (ImageButton) findViewById(R.id.app_badge_rank);
		btnVenue = (ImageButton) findViewById(R.id.app_badge_venue);

		tv_title.setText(getString(R.string.user_badge_mine_title));
		// The adapter gets the same list object that GridClickListener indexes, so grid position n
		// maps to data_lsit.get(n).
		grid.setAdapter(new GridListAdapter(this, data_lsit, grid));
		grid.setOnItemClickListener(new GridClickListener());

		// 排行榜按钮事件
		btnRank.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(BadgeActivity.this,
						BadgeRankActivity.class));
				// Each switch between the three badge screens finishes the screen it leaves, so
				// switching does not stack them in the back stack.
				BadgeActivity.this.finish();
			}
		});
		// 全部徽章按钮事件
		btnVenue.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(BadgeActivity.this,
						BadgeVenueActivity.class));
				BadgeActivity.this.finish();
			}
		});

		// 返回首页按钮事件
		btn_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(BadgeActivity.this,
						MainActivity.class));
				BadgeActivity.this.finish();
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
	 * Builds the detail-page extras from the tapped badge; unlike the rank and all-badges grids,
	 * it sends no badge_channel key.
	 */
	class GridClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intentInfo = new Intent();
			Bundle bundleInfo = new Bundle();

			// Ids go as strings, for example badge id 7 and user id 42 become "7" and "42",
			// because the receiving screens read extras with getString.
			bundleInfo.putString("badge_id", data_lsit.get(arg2).getId() + "");
			bundleInfo.putString("user_id", user_id + "");

			bundleInfo.putString("image_url", data_lsit.get(arg2).getImageUrl());
			bundleInfo.putString("image_title", data_lsit.get(arg2).getText());
			intentInfo.putExtras(bundleInfo);

			intentInfo.setClass(BadgeActivity.this, BadgeInfoActivity.class);
			BadgeActivity.this.startActivity(intentInfo);
		}

	}
}
