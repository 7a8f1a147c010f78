/*
 * Shows a grid of all badges from User.getAllGeoBadges, loaded once in onCreate with no user or
 * location parameters. Tapping a badge opens BadgeInfoActivity with its id, image, title, channel
 * and the logged-in user's id. The rank and mine buttons start their screen and finish this one;
 * home starts MainActivity without finishing, and search is handed to Common.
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

import java.util.List;

/**
 * @Description 全部徽章
 * 
 * */
public class BadgeVenueActivity extends Activity {

	private List<ImageAndText> data_lsit;

	private Common mCom;
	private User user;
	private TextView tv_title;// 标题
	private ImageButton btn_search, btn_home,btnRank,btn_mine;
	private GridView grid; // 列表容器

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.badge_venue);
		mCom = new Common(this);
		user = new User(this);

		// Loaded before the adapter is created; the grid shows this list as is, with no paging or
		// refresh.
		data_lsit = user.getAllGeoBadges();

		grid = (GridView) findViewById(R.id.grid_badge);
		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btnRank = (ImageButton)findViewById(R.id.app_badge_rank);
		btn_mine = (ImageButton) findViewById(R.id.app_badge_mine);

		tv_title.setText(getString(R.string.user_badge_venue_title));
		// The adapter and GridClickListener share data_lsit, so a tapped position indexes the
		// badge drawn there.
		grid.setAdapter(new GridListAdapter(this, data_lsit, grid));
		grid.setOnItemClickListener(new GridClickListener());
		//排行榜按钮事件
		btnRank.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(BadgeVenueActivity.this,BadgeRankActivity.class));
				// Finishing here keeps only one badge screen open while the user switches between
				// them.
				BadgeVenueActivity.this.finish();
			}
		});
		//我的徽章按钮事件
		btn_mine.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(BadgeVenueActivity.this,BadgeActivity.class));
				BadgeVenueActivity.this.finish();
			}
		});
		// 返回首页按钮事件
		btn_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Home leaves this screen open, so back returns to the badge grid.
				startActivity(new Intent(BadgeVenueActivity.this,MainActivity.class));
			}
		});
		// 搜索按钮事件
		btn_search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}
	
		
		class GridClickListener implements AdapterView.OnItemClickListener {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intentInfo = new Intent();
				Bundle bundleInfo = new Bundle();
		
				bundleInfo.putString("badge_id", data_lsit.get(arg2).getId() + "");			
				// The user id comes from getTokenUser, so it is always the logged-in user's id,
				// never a viewed user's.
				bundleInfo.putString("user_id", mCom.getTokenUser().getId() + "");
				bundleInfo.putString("image_url", data_lsit.get(arg2).getImageUrl());
				bundleInfo.putString("image_title", data_lsit.get(arg2).getText());
				// Passing the channel lets BadgeInfoActivity fill its channel line instead of
				// getting null for that key.
				bundleInfo.putString("badge_channel", data_lsit.get(arg2).getChannel());
				intentInfo.putExtras(bundleInfo);
				
				intentInfo.setClass(BadgeVenueActivity.this, BadgeInfoActivity.class);
				BadgeVenueActivity.this.startActivity(intentInfo);
			}

		}
}
