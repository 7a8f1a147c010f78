/*
 * Shows a user's footprint list in pages and fetches each page off the UI thread. getUserPassing
 * starts a worker that asks User for mCount rows from offset mStart, stores them in
 * morePassingList and posts message 257 to mHandler. The handler runs on the UI thread: it appends
 * that page to passing_list, refreshes the adapter and hides the progress dialog. The footer's
 * more button advances mStart before fetching again. onDestroy clears mCom, which the handler
 * checks so that late replies are dropped.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.PassingListAdapter;
import com.syremex.domain.User;
import com.syremex.venue.VenueCommentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassingActivity extends Activity {

	private Common mCom;
	private PassingListAdapter mAdapter;
	private List<Map<String, Object>> passing_list;
	/**
	 * Most recent page returned by the worker thread. mHandler reads it, and it is replaced on
	 * each fetch.
	 */
	private List<Map<String, Object>> morePassingList;
	private ListView list_view;
	private User user;
	private int user_id;
	/**
	 * Paging state: the offset of the next page and the page size. Pages therefore start at 0, 10,
	 * 20 and so on.
	 */
	private int mStart = 0;
	private int mCount = 10;

	private ImageButton btn_search;
	private ImageButton btn_home;
	private Button btn_more;
	private TextView tv_title;

	private DialogListener dialogListener = new DialogListener(this);

	private Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_passing);

		mCom = new Common(this);
		user = new User(this);

		// 获得传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// No extras means user id 1; otherwise the "user_id" string extra is parsed as an int.
		user_id = (bunde == null || bunde.isEmpty()) ? 1 : Integer.parseInt(bunde.getString(
				"user_id").toString());

		list_view = (ListView) findViewById(R.id.user_passing);

		btn_search = (ImageButton) findViewById(R.id.app_search);

		btn_home = (ImageButton) findViewById(R.id.app_home);

		tv_title = (TextView) findViewById(R.id.app_title);

		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));

		// The button lives inside the footer just added, so it is looked up through list_view
		// rather than through the activity.
		btn_more = (Button) list_view.findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.user_passing_title));

		morePassingList = new ArrayList<Map<String, Object>>();

		passing_list = new ArrayList<Map<String, Object>>();

		mAdapter = new PassingListAdapter(this, passing_list,
				R.layout.list_user_passing, new String[] { "list_title",
						"list_address", "list_overtime" }, new int[] {
						R.id.list_title, R.id.list_address,
						R.id.list_overtime });

		list_view.setAdapter(mAdapter);

		// The handler is created on the UI thread in onCreate, so handleMessage runs there and can
		// update the adapter and dialog.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
				// Matches the what value set in getUserPassing. Each page is appended, so earlier
				// rows stay in the list.
				case 257:

					if (morePassingList != null) {
						for (int i = 0; i < morePassingList.size(); i++) {
							passing_list.add(morePassingList.get(i));
						}
					}
					mAdapter.notifyDataSetChanged();

					mCom.hideProgressDiaglog();
				}
				super.handleMessage(msg);
			}
		};

		// 查询个人足迹信息
		getUserPassing();

		// 列表项单击事件
		if (passing_list != null) {
			list_view.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Intent intent = new Intent();// 创建Intent对象
					Bundle bundle = new Bundle(); // 创建Bundle对象添加参数
					// The position indexes passing_list, and that row's pass_info_id is handed to
					// VenueCommentActivity.
					bundle.putString("pass_info_id",
							passing_list.get(arg2).get("pass_info_id")
									.toString());
					intent.putExtras(bundle);// Intent绑定Bundle
					intent.setClass(PassingActivity.this,
							VenueCommentActivity.class);
					startActivity(intent);
				}
			});

			list_view
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// Passes the row's list_id and list_title to Common's check-in box
							// along with dialogListener. Returning true consumes the long press,
							// so the plain click does not also fire.
							mCom.checkinBox(passing_list.get(arg2).get(
									"list_id").toString(), passing_list
									.get(arg2).get("list_title").toString(),
									dialogListener);

							return true;
						}

					});
		}

		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 加载更多的足迹信息
				mStart += mCount;
				getUserPassing();
			}

		});

		btn_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PassingActivity.this, MainActivity.class));
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}

	public void getUserPassing() {

		// The dialog is shown here and hidden by mHandler once the page arrives.
		mCom.showProgressDialog("正在获取足迹信息");

		new Thread() {

			public void run() {

				Map<String, Object> map_param = new HashMap<String, Object>();
				// visitor is the logged-in token user's id, or 0 when there is none.
				map_param.put("visitor", mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());
				map_param.put("uid", user_id);
				map_param.put("start", mStart);
				map_param.put("count", mCount);

				if (morePassingList != null) {
					morePassingList.clear();
				}
				morePassingList = user.getUserPassing(map_param);

				Message message = new Message();
				message.what = 257;
				// Hands control back to the UI thread, because the list and adapter are only
				// updated in mHandler.
				mHandler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * Dismisses any open progress dialog and clears mCom. mHandler's null check then ignores a
	 * page that arrives after the screen is closed.
	 */
	protected void onDestroy() {

		super.onDestroy();

		if (mCom != null) {
			if (mCom.mProgressDialog != null) {
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			mCom = null;
		}

	}

}
