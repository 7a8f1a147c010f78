/*
 * Shows one venue's details screen. It reads the venue id and distance from the launching intent,
 * then fetches the venue info on a worker thread through Venue.getVenueInfo. The worker stores the
 * result in mVenueInfo and posts message 257 to mHandler, which runs on the main thread, fills the
 * labels, menu row and landlord avatar, and hides the progress dialog. The click listeners read
 * mVenueInfo after it is loaded, and all but lay_game check it for null first. VenueDialogListener
 * is handed to the check-in dialog and updates the check-in count and landlord in place. onDestroy
 * sets mCom to null, and the handler then drops late results.
 */
package com.syremex.venue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.syremex.SuggestionActivity;
import com.syremex.domain.AsyncImageLoader;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.Venue;
import com.syremex.domain.VenueInfo;
import com.syremex.userinfo.InfoActivity;

public class VenueActivity extends Activity{
	/**
	 * host_user_id is the logged-in token user's id, or 0 when there is none; both ids are sent
	 * with every info fetch.
	 */
	private int venue_id, host_user_id;			//场所ID与当前用户ID
	private Venue venues;						//场所类
	private VenueInfo mVenueInfo;				//场所信息类
	private TextView tv_title,tv_info_name,tv_info_address,tv_info_distance,tv_info_phone,tv_landlord_name,
				tv_checkin,tv_passing,tv_game,tv_menu;			//基本信息
	private RelativeLayout lay_landlord,lay_checkin,lay_passing,lay_game,lay_menu;		//包括骑主和各个列表
	private ImageView iv_landlord_face;		//骑主头像
	private Button btn_checkin,btnBooking;							//签到、预订组件
	private ImageButton btnRefresh,btn_newland,btnCorrection,btnMore,btn_home,btn_search,btn_mapshow;
	private String distance;				//距离，由前面Activity传入
	private Common mCom;					//通用模块
	/**
	 * Seeded from the loaded info and then raised locally by addNumCheckin, so the label moves
	 * without a reload.
	 */
	private int mNumCheckin = 0;			//当前签到数，在签到后使用
	/**
	 * Built when the field is initialized, with this activity as its Context, before onCreate
	 * runs.
	 */
	private VenueDialogListener dialogListener = new VenueDialogListener(this);		//对话框监听器
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even though the worker
	 * thread posts to it.
	 */
	private Handler mHandler = null;				//处理器
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.venue);
        
        Intent intent = this.getIntent();					//接收Bundle
        Bundle bunde = intent.getExtras();
        // venue_id arrives as a decimal string, so "42" becomes 42. Without extras or without
        // venue_id it falls back to venue 1.
        if( bunde != null && bunde.getString("venue_id") != null ){
        	// parseInt throws NumberFormatException for a non-numeric string, which ends onCreate.
        	venue_id = Integer.parseInt(bunde.getString("venue_id"));
        } else {
        	venue_id = 1;
        }
        // Extras holding only venue_id are not empty but have no distance key, so distance becomes
        // null in that case; only absent or empty extras give "".
        if( bunde != null && !bunde.isEmpty() ){
        	distance = bunde.getString("distance");
        } else {
        	distance = "";
        }
        
        // Common must exist before the handler and refreshVenueInfo use it, and its null state
        // later marks the screen as closed.
        mCom = new Common(this);
        
        mHandler = new Handler(){
			public void handleMessage(Message msg) {
				if (mCom == null) return;	// 界面已关闭
				switch( msg.what ){
				// 257 is the code that refreshVenueInfo's worker sends, and it is the only case
				// handled.
				case 257:			//场所信息获取完成
					// When the fetch gave null, the labels keep their old text, but the progress
					// dialog is still hidden below.
					if( mVenueInfo != null ){
						tv_info_name.setText(mVenueInfo.getName());
						tv_info_address.setText(mVenueInfo.getAddress());
						tv_info_distance.setText(distance);
						tv_info_phone.setText(mVenueInfo.getPhone());
						// A venue loaded with 5 check-ins shows "5次", and one later check-in
						// through addNumCheckin shows "6次".
						mNumCheckin = mVenueInfo.getNumCheckin();
						tv_checkin.setText(mVenueInfo.getNumCheckin()+"次");
						tv_passing.setText(mVenueInfo.getNumPassing()+"次");
						tv_game.setText(mVenueInfo.getNumNearGame()+"个");
						// A zero or negative menu count hides the row; a count of 3 shows it with
						// "(3张)".
						if( mVenueInfo.getNumMenu() <= 0 ){
							lay_menu.setVisibility(View.GONE);
						} else {
							lay_menu.setVisibility(View.VISIBLE);
							tv_menu.setText("(" + mVenueInfo.getNumMenu() + "张)");
						}
					}
					if( mVenueInfo != null && mVenueInfo.getLandlord() != null ){
						tv_landlord_name.setText(mVenueInfo.getLandlord().getName());			//获取骑主名字
						
						AsyncImageLoader asyncImageLoader = new AsyncImageLoader();		//采用异步方式加载图片
						// A non-null return is shown at once; otherwise the landlord's bundled
						// icon resource fills in, and imageLoaded replaces it when called.
						Drawable cachedImage = asyncImageLoader.loadDrawable(mVenueInfo.getLandlord().getUserIconUrl(), new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable) {
								iv_landlord_face.setImageDrawable(imageDrawable);
						    }
						});
						if( cachedImage == null){
							iv_landlord_face.setImageDrawable(iv_landlord_face.getResources().getDrawable(mVenueInfo.getLandlord().getIcon()));
						} else {
							iv_landlord_face.setImageDrawable(cachedImage);
						}
					} else {
						tv_landlord_name.setText(getString(R.string.venue_no_host));
						// The avatar is hidden when there is no landlord; setTokenUserAsHost makes
						// it visible again.
						iv_landlord_face.setVisibility(View.GONE);
					}
					mCom.hideProgressDiaglog();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		venues = new Venue(this);								//创建场所类
		
		// The guard lets a screen opened with no logged-in user still fetch, using id 0.
		if( mCom.getTokenUser() != null ){
			host_user_id = mCom.getTokenUser().getId();
		} else {
			host_user_id = 0;
		}
		
		
		btn_mapshow = (ImageButton)findViewById(R.id.venue_map);				//地图
        btn_checkin = (Button)findViewById(R.id.venue_checkin);					//签到
        btnRefresh = (ImageButton)findViewById(R.id.app_refresh);				//刷新
        btn_newland = (ImageButton)findViewById(R.id.app_newland);				//新场所
        btnCorrection = (ImageButton)findViewById(R.id.app_correction);			//纠错与建议
        btnMore = (ImageButton)findViewById(R.id.app_more);						//更多
        btn_home = (ImageButton)findViewById(R.id.app_home);					//主页
        btn_search = (ImageButton)findViewById(R.id.app_search);				//搜索
        
        lay_checkin = (RelativeLayout)findViewById(R.id.venue_allcheckin);		//签到
        lay_landlord = (RelativeLayout)findViewById(R.id.venue_landlord);		//骑主
        lay_passing = (RelativeLayout)findViewById(R.id.venue_allpassing);		//路过
        lay_game = (RelativeLayout)findViewById(R.id.venue_neargame);		//附近游戏
        lay_menu = (RelativeLayout)findViewById(R.id.venue_menu);			//菜单
        
        btnBooking = (Button)findViewById(R.id.menu_booking);					//预订菜单
        
        tv_title = (TextView)findViewById(R.id.app_title);
        tv_info_name = (TextView)findViewById(R.id.venue_name);
        tv_info_address = (TextView)findViewById(R.id.venue_address);
        tv_info_distance = (TextView)findViewById(R.id.venue_distance);
        tv_info_phone = (TextView)findViewById(R.id.venue_phone);
        tv_landlord_name = (TextView)findViewById(R.id.venue_landlord_name);
        tv_checkin = (TextView)findViewById(R.id.venue_allcheckin_num);
        tv_passing = (TextView)findViewById(R.id.venue_allpassing_num);
        tv_game = (TextView)findViewById(R.id.venue_neargame_num);
        tv_menu = (TextView)findViewById(R.id.venue_menu_num);
        
        iv_landlord_face = (ImageView)findViewById(R.id.venue_landlord_face);
        
        tv_title.setText(getString(R.string.venue_info_title));
        
        // The views are looked up first because the handler writes to them. The result arrives
        // after the listeners are set, so they check mVenueInfo for null.
        refreshVenueInfo();
        
        /**************** 按钮点击监听器 ******************/
        lay_landlord.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if( mVenueInfo == null ){
					return;
				}
				if( mVenueInfo.getLandlord() == null ){
					mCom.msg(getString(R.string.venue_num_null_handlord));
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Ids are passed as decimal strings, the same form this screen parses for its
					// own venue_id.
					bundle.putString("user_id", mVenueInfo.getLandlord().getId()+"");
					intent.putExtras(bundle);
					intent.setClass(VenueActivity.this, InfoActivity.class);
					startActivity(intent);
				}
			}
        });
        
        lay_checkin.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if( mVenueInfo == null ){
					return;
				}
				// A zero or negative count shows a message instead of opening an empty list.
				if( mVenueInfo.getNumCheckin() <= 0 ){
					mCom.msg(getString(R.string.venue_num_null_checkin));
				} else {
		        	Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("venue_id", venue_id+"");
					intent.putExtras(bundle);
		        	intent.setClass(VenueActivity.this, CheckinActivity.class);
		        	startActivity(intent);
				}
			}
        });
        
        lay_passing.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if( mVenueInfo == null ){
					return;
				}
				if( mVenueInfo.getNumPassing() <= 0 ){
					mCom.msg(getString(R.string.venue_num_null_passing));
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("venue_id", venue_id+"");
					intent.putExtras(bundle);
		        	intent.setClass(VenueActivity.this, PassingActivity.class);
		        	startActivity(intent);
				}
			}
        });
        
        lay_game.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mCom.msg("游戏模块尚未全部完成，敬请关注！");
			}
        });
        
        lay_menu.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				doMenuBooking();
			}
        });
        
        btnBooking.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				doMenuBooking();
			}
        });
        
        btn_mapshow.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if( mVenueInfo != null ){
					// The tapped index picks dirflg: 0 gives r, 1 gives w and 2 gives d. Picking
					// 步行 sends "&dirflg=w" with the venue's lat and lon as strings.
					final CharSequence[] items = {"乘车", "步行", "驾车"};
					AlertDialog.Builder builder = new AlertDialog.Builder(VenueActivity.this);
					builder.setTitle("选择交通方式");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	StringBuilder params = new StringBuilder();
					    	params.append("&dirflg=");
					    	switch( item ){
					    	case 0:
					    		params.append("r");
					    		break;
					    	case 1:
					    		params.append("w");
					    		break;
					    	case 2:
					    		params.append("d");
					    		break;
					    	}
					    	mCom.mapNavigation(params.toString(), String.valueOf(mVenueInfo.getLat()), String.valueOf(mVenueInfo.getLon()));
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
        });
        
        btn_checkin.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Both a positive id and loaded info are needed, since the dialog shows the venue
				// name.
				if( venue_id > 0 && mVenueInfo != null ){
					mCom.checkinBox(String.valueOf(venue_id), mVenueInfo.getName(), dialogListener);
				}
			}
        });
        
        btnRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				refreshVenueInfo();
			}
        });
        
        btn_newland.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				startActivity(new Intent( VenueActivity.this, NewLandActivity.class));
			}
        });
    	
        btnCorrection.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				startActivity(new Intent( VenueActivity.this, SuggestionActivity.class));
			}
        });
    	
        btnMore.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mCom.moreDialog();
			}
        });
    	
        btn_home.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				startActivity(new Intent( VenueActivity.this, MainActivity.class));
				// Finishing this screen keeps it from staying on the stack under the main screen.
				finish();
			}
        });
    	
        btn_search.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
        });
    }
    
    /********************** 预定 ******************************/
    public void doMenuBooking(){
    	// The menu row and the booking button both come here. A venue needs loaded info and at
    	// least one menu before the booking screen opens with its id, name, distance, phone and
    	// coordinates.
    	if( mVenueInfo != null && mVenueInfo.getNumMenu() > 0 ){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("venue_id", venue_id+"");
			bundle.putString("venue_name", mVenueInfo.getName());
			bundle.putString("distance", distance);
			bundle.putString("phone", mVenueInfo.getPhone());
			bundle.putString("latitude", String.valueOf(mVenueInfo.getLat()));
			bundle.putString("longitude", String.valueOf(mVenueInfo.getLon()));
			intent.putExtras(bundle);
			intent.setClass(VenueActivity.this, MenuTabActivity.class);
			startActivity(intent);
		} else {
			mCom.msg(getString(R.string.venue_num_null_menu));
		}
    }
    
    /********************** 获取场所信息 ******************************/
    public void refreshVenueInfo(){
    	mCom.showProgressDialog("正在获取商家信息");
    	// Each call starts a new thread. Repeated refresh taps can run several fetches at once,
    	// and each one overwrites mVenueInfo and posts its own 257.
    	Thread thread = new Thread ( ){				//新启动一个线程用来获取信息
	    	public void run() {
	    		// Assigned on the worker thread and read by the handler on the main thread. The
	    		// message is sent only after the assignment.
	    		mVenueInfo = venues.getVenueInfo(host_user_id, venue_id);
	    		Message message = new Message();
				message.what = 257;
				// When the activity has been destroyed, the message is still delivered, but
				// handleMessage returns early because mCom is null.
				mHandler.sendMessage(message);
	    	}
		};
		thread.start();
    }
    
    /********************* 回收资源 ******************************/
    protected void onDestroy() {
    	super.onDestroy();
    	if( mCom != null ){
    		// Dismissing here closes a progress dialog still open from an unfinished fetch along
    		// with the screen.
    		if( mCom.mProgressDialog != null ){
    			mCom.dismissProgressDiaglog();
    			mCom.mProgressDialog = null;
    		}
    		mCom = null;
    	}
    }
    
    /********************* 对话框监听器 ******************************/
    public class VenueDialogListener extends DialogListener{

		public VenueDialogListener(Context context) {
			super(context);
		}
		
		/**
		 * Raises the local counter and label without fetching the venue again.
		 */
		public void addNumCheckin(){
			mNumCheckin++;
			tv_checkin.setText(mNumCheckin+"次");
		}
		
		/**
		 * Reads getTokenUser and mVenueInfo without null checks, so a token user and loaded info
		 * must exist when this runs. Storing the user as landlord makes the landlord row open that
		 * user's profile.
		 */
		public void setTokenUserAsHost(){	//骑主为自己
			tv_landlord_name.setText(mCom.getTokenUser().getName());
			mVenueInfo.setLandlord(mCom.getTokenUser());				
			iv_landlord_face.setVisibility(View.VISIBLE);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			Drawable cachedImage = asyncImageLoader.loadDrawable(mCom.getTokenUser().getUserIconUrl(), new AsyncImageLoader.ImageCallback() {
	    		public void imageLoaded(Drawable imageDrawable) {
	    			iv_landlord_face.setImageDrawable(imageDrawable);
	            }
	        });
	        // Unlike the handler, no placeholder is set here; the avatar keeps its current
	        // drawable until imageLoaded is called.
	        if ( cachedImage != null ){
	        	iv_landlord_face.setImageDrawable(cachedImage);
	        } 
		}
    }
}
