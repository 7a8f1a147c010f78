/*
 * Shows a list of games near the venue, with a more footer. The data comes once from
 * Venue.getVenueNearGame and is bound by a SimpleAdapter to an image, a title and a distance.
 * Tapping a row sends its list_id as "venue_id" to GameActivity. The more button only shows a
 * message, and the header buttons open venue search or MainActivity.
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
import com.syremex.domain.Common;
import com.syremex.domain.Venue;
import com.syremex.game.GameActivity;

import java.util.List;
import java.util.Map;

/**
 * 周边游戏
 */
public class NearGameActivity extends Activity {
	private TextView tv_title;
	private Button btn_more;
	private ImageButton btn_home, btn_search;
	private ListView list_view;
	/**
	 * Set once in onCreate. The click listener reads it to skip the footer and to fetch list_id.
	 */
	private List<Map<String, Object>> data_list;
	private Venue venue;
	private Common mCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.venue_game);

		mCom = new Common(NearGameActivity.this);
		venue = new Venue(NearGameActivity.this);

		list_view = (ListView) findViewById(R.id.game_list);
		// The footer row sits after the data rows, so its position equals data_list.size().
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));

		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btn_more = (Button) list_view.findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.venue_game_title));

		// 获取列表数据
		data_list = venue.getVenueNearGame(1, 1, 1);
		// SimpleAdapter maps each key to the view id at the same index, so list_distance goes to
		// R.id.list_distance.
		SimpleAdapter mAdapter = new SimpleAdapter(this, data_list,
				R.layout.list_venue_game, new String[] { "list_img", "list_title",
						"list_distance" }, new int[] { R.id.list_img,
						R.id.list_title, R.id.list_distance });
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
				// 向游戏详细传递参数
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The row's list_id is sent under the key "venue_id".
				bundle.putString("venue_id",
						data_list.get(position).get("list_id").toString());
				intent.putExtras(bundle);

				intent.setClass(NearGameActivity.this, GameActivity.class);
				startActivity(intent);
			}
		});

		btn_more.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCom.msg("点击更多");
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
				// Unlike CardActivity, this screen stays on the back stack after going home.
				Intent intent = new Intent();
				intent.setClass(NearGameActivity.this, MainActivity.class);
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
