/*
 * Shows a user's friends in a list, fetched once in onCreate through User.getUserFriends for the
 * user_id extra or, without extras, the logged-in user. Rows are drawn by UserListAdapter with six
 * mapped fields and the tag friend. Tapping a row opens InfoActivity for that friend without
 * closing this list, and the footer's more button only passes a message to mCom.msg.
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
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.User;
import com.syremex.domain.UserListAdapter;

import java.util.List;
import java.util.Map;

/**
 * @Description 好友列表
 * 
 * */
public class FriendsActivity extends Activity {

	private List<Map<String, Object>> friends_List;
	private Common mCom;
	private User user;
	private ListView list_view; // 列表容器
	private Button btn_more; // 更多
	private ImageButton btn_search, btn_home;
	private TextView tv_title;// 标题

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(
		            WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_friends);
		mCom = new Common(this);
		user = new User(this);
	
		list_view = (ListView) findViewById(R.id.user_friends);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		tv_title = (TextView) findViewById(R.id.app_title);

		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));
		// The more button lives in the footer, so it is looked up through list_view after the
		// footer is added.
		btn_more = (Button) list_view.findViewById(R.id.app_more);
	
		tv_title.setText(getString(R.string.user_all_friends));

		// 打开本页面的用户的好友，未传入用户时为登录用户
		Bundle bundle = getIntent().getExtras();
		// No extras or empty extras use getTokenUser().getId(); otherwise the string extra is
		// parsed, so "15" gives 15 and a non-numeric value throws NumberFormatException.
		friends_List = user.getUserFriends((bundle == null || bundle.isEmpty())
				? mCom.getTokenUser().getId() : Integer.parseInt(bundle.getString("user_id")));
		// Six keys map in order to six views: list_img to friend_face, list_name to friend_name,
		// then level, handlord, badge and integration to their user views; list_view is also
		// handed to the adapter.
		UserListAdapter adapter = new UserListAdapter(
				this,
				friends_List,
				R.layout.list_friend,
				new String[] { "list_img", "list_name", "list_level",
						"list_handlord", "list_badge", "list_integration" },
				new int[] { R.id.friend_face, R.id.friend_name,
						R.id.user_level, R.id.user_handlord, R.id.user_badge,
						R.id.user_integration }, list_view, "friend");
		list_view.setAdapter(adapter);

		// Row clicks are wired only when getUserFriends returned a list.
		if (friends_List != null) {
			list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The friend's list_id becomes the user_id extra, the key read by this screen
					// and the badge and check-in screens.
					bundle.putString("user_id", friends_List.get(arg2)
							.get("list_id").toString());
					intent.putExtras(bundle);
					intent.setClass(FriendsActivity.this, InfoActivity.class);
					startActivity(intent);
				}
			});
		}
		btn_more.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCom.msg("点击更多");
			}
		});

		// 返回首页按钮事件
		btn_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Home starts MainActivity without finishing, so back returns to this list.
				startActivity(new Intent(FriendsActivity.this, MainActivity.class));
			}
		});
		// 搜索按钮事件
		btn_search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}

}
