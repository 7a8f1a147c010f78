/*
 * Shows a user's profile: nickname, score, counts, avatar, rank icon and links to that user's
 * orders, venues, check-ins, passings, friends and badges. onCreate takes the user id from the
 * intent or, when there are no extras, from the logged-in user. It then wires the views and
 * listeners, shows a progress dialog and starts a thread that calls User.getUserInfo. The thread
 * stores the result in info and sends message 257 on success or 258 on null to mHandler, which
 * either fills the views on the main thread or closes the screen. Every navigation listener reuses
 * one intent carrying the same user_id.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.AsyncImageLoader;
import com.syremex.domain.Common;
import com.syremex.domain.User;
import com.syremex.domain.UserInfo;

/**
 * 用户信息
 */
public class InfoActivity extends Activity {
	private ImageButton btn_search, btn_home;
	private Button btn_update, btn_addfriend;
	private TextView tv_title, tv_score, tv_nick, tv_num_landlord,tv_user_all_landlord,tv_num_checkin, tv_user_all_checkin, tv_num_passing,tv_user_all_passing,
			tv_user_all_order, tv_num_friends, tv_user_all_friends, tv_num_badge, tv_user_all_badge, tv_user_all_game;
	private RelativeLayout lay_order, lay_landlord, lay_checkin, lay_passing, lay_game, lay_friends, lay_badge;
	private ImageView iv_face ,imgViewRank;
	// me
	private Common mCom;
	private User users;
	private int user_id;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even though the message
	 * is sent from the loader thread.
	 */
	private Handler mHandler = null;

	/**
	 * Written by the loader thread before it sends its message, then read by the handler and by
	 * the row click listeners.
	 */
	private UserInfo info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏模式
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.info);
		Intent intent = this.getIntent();
		Bundle  bundle = intent.getExtras();
		mCom = new Common(this);
		users = new User(this);
		
		if(null==bundle){
			// With no extras, the screen shows the logged-in user's own profile.
			user_id  = mCom.getTokenUser().getId();
		}else{
			user_id = Integer.parseInt(bundle.getString("user_id"));
			// 查看他人信息时，将标签中的“我”换成“他”
			if(null==mCom.getTokenUser() || user_id!=mCom.getTokenUser().getId()){
				tv_user_all_order = (TextView) findViewById(R.id.tv_user_all_order);
				tv_user_all_order.setText(getResources().getString(R.string.user_all_order).replace("我", "他"));
				
				tv_user_all_landlord = (TextView) findViewById(R.id.tv_user_all_landlord);
				tv_user_all_landlord.setText(getResources().getString(R.string.user_all_landlord).replace("我", "他"));
				
				tv_user_all_checkin = (TextView) findViewById(R.id.tv_user_all_checkin);
				tv_user_all_checkin.setText(getResources().getString(R.string.user_all_checkin).replace("我", "他"));
				
				tv_user_all_passing = (TextView) findViewById(R.id.tv_user_all_passing);
				tv_user_all_passing.setText(getResources().getString(R.string.user_all_passing).replace("我", "他"));
				
				tv_user_all_friends = (TextView) findViewById(R.id.tv_user_all_friends);
				tv_user_all_friends.setText(getResources().getString(R.string.user_all_friends).replace("我", "他"));
				
				tv_user_all_game = (TextView) findViewById(R.id.tv_user_all_game);
				tv_user_all_game.setText(getResources().getString(R.string.user_all_game).replace("我", "他"));
				
				tv_user_all_badge = (TextView) findViewById(R.id.tv_user_all_badge);
				tv_user_all_badge.setText(getResources().getString(R.string.user_all_badge).replace("我", "他"));
			}
		}
		//intent
		final Intent intent_tr = new Intent();
        Bundle bundle_tr = new Bundle();
        //add userId
        bundle_tr.putString("user_id", String.valueOf(user_id));
        intent_tr.putExtras(bundle_tr);

		// 获取页面组件
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btn_update = (Button) findViewById(R.id.user_info_update);
		btn_addfriend = (Button) findViewById(R.id.user_addfriend);
		iv_face = (ImageView) findViewById(R.id.user_face);
		imgViewRank = (ImageView) findViewById(R.id.user_level_icon);

		// 订单、地主、签到、路过、游戏、好友、徽章
		lay_order = (RelativeLayout) findViewById(R.id.user_order);
		lay_landlord = (RelativeLayout) findViewById(R.id.user_landlord);
		lay_checkin = (RelativeLayout) findViewById(R.id.user_allcheckin);
		lay_passing = (RelativeLayout) findViewById(R.id.user_allpassing);
		lay_game = (RelativeLayout) findViewById(R.id.user_allgame);
		lay_friends = (RelativeLayout) findViewById(R.id.user_allfriends);
		lay_badge = (RelativeLayout) findViewById(R.id.user_badge);

		// 标题，昵称，分数
		tv_title = (TextView) findViewById(R.id.app_title);
		tv_nick = (TextView) findViewById(R.id.user_nick);
		tv_score = (TextView) findViewById(R.id.user_score);
		// 数量
		tv_num_landlord = (TextView) findViewById(R.id.user_landlord_num);
		tv_num_checkin = (TextView) findViewById(R.id.user_allcheckin_num);
		tv_num_passing = (TextView) findViewById(R.id.user_allpassing_num);
		tv_num_friends = (TextView) findViewById(R.id.user_allfriends_num);
		tv_num_badge = (TextView) findViewById(R.id.user_badge_num);

		// 新建Handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// onDestroy sets mCom to null, so a result that arrives after the screen has
				// closed is ignored instead of touching released views.
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
				// 获取成功
				case 257:
					mCom.hideProgressDiaglog();
					// 标题
					tv_title.setText(getString(R.string.user_info_title));
					//昵称
					tv_nick.setText((info.getNick()) == null ? info.getName() : info.getNick());
					//积分
					tv_score.setText("当前积分：" + info.getScore());
					//数量
					//order
					if(info.getNumOrder()<=0)
						lay_order.setVisibility(View.GONE);
					tv_num_landlord.setText(info.getNumLandlord() + "个地点");
					tv_num_checkin.setText(info.getNumCheckin() + "次");
					tv_num_passing.setText(info.getNumPassing() + "个地点");
					tv_num_friends.setText(info.getNumFriends() + "个好友");
					tv_num_badge.setText((info.getNumBadge() + 1) + "个徽章");
					// 头像
					AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					Drawable cachedImage = asyncImageLoader.loadDrawable(info.getUserIconUrl(),
							new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							iv_face.setImageDrawable(imageDrawable);
						}
					});
					if (cachedImage == null) {
						iv_face.setImageDrawable(iv_face.getResources().getDrawable(info.getIcon()));
					} else {
						iv_face.setImageDrawable(cachedImage);
					}
					//等级图标
					Drawable cachedRankImage = asyncImageLoader.loadDrawable(info.getRankIconUrl(), 
							new AsyncImageLoader.ImageCallback(){
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							imgViewRank.setImageDrawable(imageDrawable);
						}
					});
					if (cachedRankImage == null) {
						imgViewRank.setImageResource(R.drawable.icon_star);
					}else{
						imgViewRank.setImageDrawable(cachedRankImage);
					}
					//加好友，如果关系为他人且已登录的话
					if (info.getRelation() != 0 || mCom.getTokenUser() == null) {
						btn_addfriend.setVisibility(View.GONE);
					} else {
						btn_addfriend.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The button is hidden only when the add succeeds; on false it
								// stays visible, so the user can try again.
								boolean isAdded = mCom.addFriend(mCom.getTokenUser().getId(), info.getId());
								if (isAdded) {
									// 设置隐藏
									btn_addfriend.setVisibility(View.GONE);
								}
							}
						});
					}
					// 编辑资料，如果关系为自己的话
					if (info.getRelation() != 2) {
						btn_update.setVisibility(View.GONE);
					} else {
						btn_update.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								intent_tr.setClass(InfoActivity.this, UpdateActivity.class);
								startActivity(intent_tr);
							}
						});
					}
					
					break;
				// 获取失败
				case 258:
					mCom.hideProgressDiaglog();
					// On failure the screen closes, because the counts and click checks below all
					// depend on info.
					mCom.msg("无法获取用户数据，请检查网络是否连接！");
					InfoActivity.this.finish();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The dialog is shown before the thread starts, and both handler cases hide it.
		mCom.showProgressDialog("正在获取个人信息");
		// 后台加载用户信息
		new Thread() {
			@Override
			public void run() {
				// 定义消息
				Message message = new Message();

				info = users.getUserInfo(user_id, mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());

				if (info == null) {
					message.what = 258;
				} else {
					message.what = 257;
				}
				// info is assigned before this send, so the handler reads the value that matches
				// the message code.
				mHandler.sendMessage(message);
			}
		}.start();

		// 返回主页
		btn_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InfoActivity.this, MainActivity.class));
				InfoActivity.this.finish();
			}
		});
		// 搜索
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});
		// order
		lay_order.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				intent_tr.setClass(InfoActivity.this, OrderHistoryActivity.class);
				startActivity(intent_tr);
			}
		});
		// landlord
		lay_landlord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A zero count shows a notice instead of opening an empty list. The same pattern
				// is used for check-ins, passings and friends.
				if (info.getNumLandlord() == 0) {
					mCom.msg(getString(R.string.user_num_handlord_null));
				} else {
					intent_tr.setClass(InfoActivity.this, HandlordActivity.class);
					startActivity(intent_tr);
				}
			}
		});
		// checkins
		lay_checkin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.getNumCheckin() == 0) {
					mCom.msg(getString(R.string.user_num_checkins_null));
				} else {
					intent_tr.setClass(InfoActivity.this, CheckinActivity.class);
					startActivity(intent_tr);
				}
			}
		});
		// passing
		lay_passing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.getNumPassing() == 0) {
					mCom.msg(getString(R.string.user_num_passing_null));
				} else {
					intent_tr.setClass(InfoActivity.this, PassingActivity.class);
					startActivity(intent_tr);
				}
			}
		});
		// game
		lay_game.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The game row only shows a notice and never navigates.
				mCom.msg("游戏模块尚未全部完成，敬请关注！");
			}
		});
		// friends
		lay_friends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.getNumFriends() == 0) {
					mCom.msg(getString(R.string.user_num_friends_null));
				} else {
					intent_tr.setClass(InfoActivity.this, FriendsActivity.class);
					startActivity(intent_tr);
				}
			}
		});
		// badge
		lay_badge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge list opens regardless of the badge count.
				intent_tr.setClass(InfoActivity.this, BadgeActivity.class);
				startActivity(intent_tr);
			}
		});
	}

	// 释放资源
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The dialog is dismissed first and then mCom is cleared, so a later message returns early
		// at the handler's null check.
		if (mCom != null) {
			// 进度条
			if (mCom.mProgressDialog != null) {
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}

			mCom = null;
		}
	}
}
