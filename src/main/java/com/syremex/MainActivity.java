/*
 * Shows nearby venues as a paged list and sends the user to the check-in, order history, passing,
 * profile, search and venue screens. init creates the Common helper, starts and binds the
 * background service, creates the handler, sets up the list with a header spacer and a load-more
 * footer, and fetches the first page. showVenueListView runs each fetch on a worker thread and
 * posts the page to mHandler, which appends the rows to data_list, the list given to the adapter.
 * The load-more button or a shake moves mStart forward by mCount, and a location move of more than
 * 500 by getDistance resets paging and reloads through locationChanged.
 */
package com.syremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.syremex.checkin.CheckinActivity;
import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.IGpsBinder;
import com.syremex.domain.ShakeEventListener;
import com.syremex.domain.SyremexService;
import com.syremex.domain.Venue;
import com.syremex.domain.VenueListAdapter;
import com.syremex.passing.PassingActivity;
import com.syremex.userinfo.InfoActivity;
import com.syremex.userinfo.OrderHistoryActivity;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.SearchResultActivity;
import com.syremex.venue.VenueActivity;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private Common mCom;
	private ListView list_view;
	private List<Map<String, Object>> data_list;
	private ImageButton btn_checkin;
	private ImageButton btn_order_history;
	private ImageButton btn_game;
	private ImageButton btn_passing;
	private ImageButton btn_me;
	private ImageButton btn_app_more;
	private ImageButton btn_search;
	private Button btnVoiceSearch;
	private ImageButton imgBtnChangePosition;
	private TextView tv_title;
	private Button btn_more;
	
	private Venue venues;
	private VenueListAdapter mAdapter;
	/**
	 * Offset of the next page to fetch. It starts at 0, grows by mCount on each load-more or
	 * shake, and refreshVenues sets it back to 0.
	 */
	private int mStart = 0;
	/**
	 * Page size sent as count with every fetch.
	 */
	private int mCount = 10;
	
	/**
	 * Holds the page from the latest 257 message; the handler copies its rows into data_list,
	 * which is the list the adapter was given.
	 */
	private List<Map<String, Object>> moreVenues;	//添加更多商家
	
	/**
	 * Null until onServiceConnected runs, so anything that reads it before the binding completes
	 * gets null.
	 */
	private IGpsBinder mBinder;
	private ServiceConnection connection;
	
	//摇一摇监听
	private ShakeEventListener mShaker;
	
	//语音搜索
	private RecognizerDialog iatDialog;
	
	private DialogListener dialogListener = new DialogListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the request
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		setContentView(R.layout.main);
		init();

		if (data_list != null) {
			// A tap opens the menu tabs when the row has a list_menu value, passing id, name,
			// distance, phone and coordinates; otherwise it opens the venue page with only id and
			// distance.
			list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 跳过表头空行和表尾
					if (position < 1 || position > data_list.size()) {
						return;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Example: the first venue sits at position 1 because the header is 0, so row
					// 0 of data_list is read. Each key read here must hold a value, since toString
					// is called on it.
					if (data_list.get(position-1).get("list_menu") != null){
						bundle.putString("venue_id", data_list.get(position-1).get("list_id").toString());
						bundle.putString("venue_name", data_list.get(position-1).get("list_title").toString());
						bundle.putString("distance", data_list.get(position-1).get("list_other").toString());
						bundle.putString("phone", data_list.get(position-1).get("list_phone").toString());
						bundle.putString("latitude", data_list.get(position-1).get("list_latitude").toString());
						bundle.putString("longitude", data_list.get(position-1).get("list_longitude").toString());
						intent.putExtras(bundle);
						intent.setClass(MainActivity.this, MenuTabActivity.class);
					}else{
						bundle.putString("venue_id", data_list.get(position-1).get("list_id").toString());
						bundle.putString("distance", data_list.get(position-1).get("list_other").toString());
						intent.putExtras(bundle);
						intent.setClass(MainActivity.this, VenueActivity.class);
					}
					startActivity(intent);
				}
			});
			
			// A long press always goes to the venue page, whatever list_menu holds, and returning
			// true consumes the press so no click follows.
			list_view.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					// 跳过表头空行和表尾
					if (position < 1 || position > data_list.size()) {
						return false;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("venue_id", data_list.get(position-1).get("list_id").toString());
					bundle.putString("distance", data_list.get(position-1).get("list_other").toString());
					intent.putExtras(bundle);
					intent.setClass(MainActivity.this, VenueActivity.class);
					startActivity(intent);
					return true;
				}
			});
		} else {
			mCom.msg(getString(R.string.app_nodata));
		}
		
		// 签到
		btn_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				// The cast to Serializable holds because init makes data_list an ArrayList.
				bundle.putSerializable("data_list",(Serializable)data_list);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, CheckinActivity.class);
				startActivity(intent);
			}
		});
		
		// 我的订单历史
		btn_order_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order history and the profile both need a logged-in user, and both send the
				// token user's id as a string extra.
				if (!mCom.isLogin()) {
					mCom.msg(getString(R.string.app_need_login));
					return;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				bundle.putString("user_id", String.valueOf(mCom.getTokenUser().getId()));
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, OrderHistoryActivity.class);
				startActivity(intent);
			}
		});

		// 路过
		btn_passing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PassingActivity.class));
			}
		});
		
		// 游戏
		btn_game.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCom.msg("游戏模块尚未全部完成，敬请关注！");
			}
		});
		
		// 左下角-个人信息
		btn_me.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCom.isLogin()) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("user_id", mCom.getTokenUser().getId()+"");
					intent.putExtras(bundle);
					intent.setClass(MainActivity.this, InfoActivity.class);
					startActivity(intent);
				} else {
					mCom.msg(getString(R.string.app_need_login));
				}
			}
		});

		// 更多
		btn_app_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCom.moreDialog();
			}
		});
		
		// 语音搜索
		btnVoiceSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iatDialog.setEngine("sms", null, null);	//设置引擎为短信听写
				iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);	//设置采样率
				// The recognized text comes back through recoListener, which opens the search
				// results screen.
				iatDialog.show();
			}
		});
		
		// 手动定位
		imgBtnChangePosition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes mBinder as it is at click time, which is null if the service has not
				// connected yet.
				mCom.manuallyPosition(mBinder);
			}
		});
		
		// 搜索
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});
		
		// 加载更多
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: with mCount 10, the first tap moves mStart from 0 to 10, and rows 10
				// onward are appended below the ten already shown.
				mStart = mStart + mCount;
				showVenueListView();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		// The shake listener runs only while this screen is in the foreground; onPause stops it
		// again.
		mShaker.resume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mShaker.pause();
		super.onPause();
	}
	
	/**
	 * Reference point for refreshVenues, in the microdegrees GeoPoint takes. init sets it, and so
	 * does every fetch for a logged-in user.
	 */
	public GeoPoint mLastPoint = null;	//记录刷新列表时的那次定位点
	
	private void init() {
		mCom = new Common(this);	
		
		//如果上次坐标仍是默认坐标，则要求手动定位。
		double lat = Double.parseDouble(mCom.getLocation().get("lat").toString());
		double lon = Double.parseDouble(mCom.getLocation().get("lon").toString());
		if (lat == 39.90843 && lon == 116.46237) {
			mCom.manuallyPosition(mBinder);	
		}		
		// Example: a latitude of 31.5 becomes 31500000; the int cast drops any fraction left after
		// scaling.
		mLastPoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
		
		venues = new Venue(this);
		
		//如果服务没有启动开启服务
		if(!mCom.isServiceRunning("com.syremex.domain.SyremexService")){
			Intent intents = new Intent(MainActivity.this, SyremexService.class);
			intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intents);
		}
		
		//绑定服务，开启服务监听
		connection = new ServiceConnection() {
			// Casts the binder to IGpsBinder and registers this activity with it, which is how
			// location updates can reach locationChanged.
			public void onServiceConnected(ComponentName name, IBinder service) {
				//获取service绑定
				mBinder = (IGpsBinder)service;
				//向SixiangService注册监听
				if (mBinder !=null) {
					mBinder.bindService(MainActivity.this);
				}
			}

			// Nothing is reset here, so mBinder keeps its last value after a disconnect.
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};
		
		//摇一摇
		mShaker = new ShakeEventListener(this);
		mShaker.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			public void onShake() {
				// A shake works like the load-more button: it moves to the next page and fetches
				// it, then plays a sound from the assets.
				mStart = mStart + mCount;
				showVenueListView();
				AssetFileDescriptor afd;
				try {
					afd = getAssets().openFd("shake_sound_syremex.mp3");
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					// The descriptor can be closed once setDataSource has returned, because the
					// player then holds its own reference to the file.
					afd.close();
					// 播放完毕释放播放器
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					// prepare is synchronous and blocks the shake callback until the file is
					// ready. An IOException from openFd, setDataSource or prepare only prints a
					// trace, and the fetch already started still runs.
					player.prepare();
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		
		//语音搜索
		iatDialog = new RecognizerDialog(MainActivity.this, "appid=YOUR_APP_ID");
		// recoListener is a field initializer, so it already exists when onCreate calls init.
		iatDialog.setListener(recoListener);
		
		//初始化service
		Intent i = new Intent(MainActivity.this, SyremexService.class);
		// BIND_AUTO_CREATE would create the service if startService had not. Because the service
		// was also started, it keeps running after onDestroy unbinds.
		bindService(i, connection, BIND_AUTO_CREATE);
        
		// The handler must exist before showVenueListView(), because the worker thread
		// posts to it. Creating it here on the UI thread means the list and dialog updates in
		// handleMessage run on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
				// 257 means the page fetch returned rows, which are appended to the list already
				// shown. The rows come with the message, so a later fetch cannot change them.
				case 257:
					// The unchecked cast matches the list that showVenueListView puts in msg.obj.
					moreVenues = (List<Map<String, Object>>) msg.obj;
					if(moreVenues!=null && moreVenues.size() > 0){
						for(int i=0; i<moreVenues.size(); i++){
							data_list.add(moreVenues.get(i));
						}
					}
					// Runs even when the page is empty, and the progress dialog opened by
					// showVenueListView is closed here.
					mAdapter.notifyDataSetChanged();
					mCom.hideProgressDiaglog();
					break;
				// 258 means no rows or no logged-in user. Only an empty first page (mStart 0) of a
				// logged-in user is reported as an unserved area. Empty later pages just end the paging.
				case 258:
					mCom.hideProgressDiaglog();
					if(mStart == 0 && mCom.getTokenUser() != null){
						mCom.msg("抱歉,本软件尚未在您当前所在地区开通，多谢您的关注，我们将在1个工作日内开通，届时敬请关注！");
						// Sends the user id and current coordinates through addUserSuggestion. The
						// call is made here on the UI thread.
						Map<String, Object> map_param = new HashMap<String, Object>();
						map_param.put("uid", mCom.getTokenUser().getId());
						map_param.put("title", "该地区未开通地");
						map_param.put("content","latitude="+mCom.getLocation().get("lat").toString()+",longitude="+mCom.getLocation().get("lon").toString()+",user_name="+mCom.getTokenUser().getId()); 
						API api = mCom.global.getAPI(MainActivity.this);
						api.addUserSuggestion(map_param);
					}
					break;
				}
				super.handleMessage(msg); 
			}
		};
		
		btn_checkin = (ImageButton) findViewById(R.id.app_checkin);
		btn_order_history = (ImageButton) findViewById(R.id.app_order_history);
		btn_passing = (ImageButton) findViewById(R.id.app_passing);
		btn_game = (ImageButton) findViewById(R.id.app_game);
		btn_me = (ImageButton) findViewById(R.id.app_me);
		btn_app_more = (ImageButton) findViewById(R.id.app_more);
		// 列表
		list_view = (ListView) findViewById(R.id.main_list);
		// The header row shifts every adapter index by one, so the click listeners read data_list
		// at position-1. It must be added before setAdapter.
		list_view.addHeaderView(LayoutInflater.from(this).inflate(R.layout.space_list, null));// 在列表最上方增加一条空行
		// Footer positions come after the data, so they are greater than data_list.size(), and the
		// click listeners ignore them.
		list_view.addFooterView(LayoutInflater.from(this).inflate(R.layout.complex_list_more_footer, null));// 在列表最下方增加加载更多
		
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btnVoiceSearch = (Button) findViewById(R.id.app_voice_search);
		
		imgBtnChangePosition = (ImageButton) findViewById(R.id.app_change_position);
		
		// 加载更多按钮
		btn_more = (Button) list_view.findViewById(R.id.app_more);
		
		//app名称
		tv_title = (TextView) findViewById(R.id.app_title);
		tv_title.setText(getString(R.string.checkin_title_venue));

		moreVenues = new ArrayList<Map<String, Object>>();
		data_list = new ArrayList<Map<String, Object>>();
		// Each row key is bound to the view id at the same index in the second array, for example
		// list_title to R.id.list_title.
		mAdapter = new VenueListAdapter(this, data_list, R.layout.list_venue, new String[] { "list_img", "list_title", "list_info", "list_other", "list_card", "list_menu", "list_level"}, new int[] { R.id.list_img, R.id.list_title, R.id.list_info, R.id.list_other, R.id.list_card, R.id.list_menu, R.id.list_level});
		list_view.setAdapter(mAdapter);
		
		// The first fetch uses mStart 0, so an empty result for a logged-in user sets off the
		// unserved-area report.
		showVenueListView();
		
	}
	
	/**
	 * Shows a progress dialog, then fetches one page of venues within distance 1000 of the stored
	 * location on a new thread and posts the result to mHandler. With no logged-in user, no
	 * request is made and 258 is sent. mStart and mCount are read when the thread runs, not when
	 * this method is called.
	 */
	public void showVenueListView(){
		mCom.showProgressDialog("正在获取附近商家信息");
		new Thread(){
			public void run() {
				Message message = new Message();
				Map<String, Object> map_param = new HashMap<String, Object>();
				if(mCom.getTokenUser()!=null){
					map_param.put("uid", mCom.getTokenUser().getId()+"");
					double lat = Double.parseDouble(mCom.getLocation().get("lat").toString());
					double lon = Double.parseDouble(mCom.getLocation().get("lon").toString());
					// Each fetch moves the reference point for refreshVenues to the location it
					// used.
					mLastPoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
					map_param.put("longitude", mCom.getLocation().get("lon").toString());
					map_param.put("latitude", mCom.getLocation().get("lat").toString());
					map_param.put("distance", 1000);
					map_param.put("type", "");
					map_param.put("keywords", "");
					map_param.put("start", mStart);
					map_param.put("count", mCount);
					// 本页随消息交给界面线程，不与另一次获取共用列表
					List<Map<String, Object>> page = venues.getNearVenues(map_param);
					message.obj = page;
					if(page!=null && page.size() > 0){
						message.what = 257;
					}else{
						message.what = 258;
					}
				}else{
					message.what = 258;
				}
				// Every branch sends one message, and both handler cases hide the progress dialog.
				mHandler.sendMessage(message);
			};
		}.start();
	}
	
	/**
	 * Created in init before the first fetch and null until then.
	 */
	private Handler mHandler = null;
	
	// 按返回键关闭应用程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation dialog instead of leaving. Confirming calls toggleGPS when
        // checkGPS returns true and then finishes the activity. Returning true for back stops the
        // default handling, while other keys return false without calling super.onKeyDown.
        boolean backKey = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog exitDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_more_exit))
					.setPositiveButton(getString(R.string.app_submit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mCom.checkGPS()){
								mCom.toggleGPS();
							}
							finish();
						}
					}).setNegativeButton(getString(R.string.app_cancel), null).create();
			exitDialog.show();
			backKey = true;
		}
		return backKey;
	}
	
	//语音搜索回调
	RecognizerDialogListener recoListener = new RecognizerDialogListener() {
		// Uses only the first result and removes the full-width period, and empty text does
		// nothing. Without a login, uid is sent as 0. The one-argument URLEncoder.encode encodes
		// with the platform's default charset.
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			String keywords = results.get(0).text.replace("。", "");
			if (keywords.length()>0) {
				mCom.msg(keywords);
				String params = "uid="+(mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());
				params += "&latitude="+mCom.getLocation().get("lat")+"&longitude="+mCom.getLocation().get("lon")+"&keyword_type=3&keywords="+URLEncoder.encode(keywords)+"&distance=1000&type=1";
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("params", params);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, SearchResultActivity.class);
				startActivity(intent);
			}
		}

		public void onEnd(SpeechError error) {

		}
	};
	
	//当当前位置变更的时候，重新刷新列表
	public void refreshVenues(Double lat, Double lon){
		GeoPoint currPoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
		if(mCom.getDistance(mLastPoint, currPoint) > 500){
			data_list.clear();
			mStart = 0;
			showVenueListView();
		}
	}
	
	//接口函数 与SixiangService通迅
	public void locationChanged(Location loc, int currentPugId, JSONObject currentPassingVenue, Double distance, Long startTime){
		// Only the location is used; the venue, distance and time arguments are ignored here.
		refreshVenues(loc.getLatitude(), loc.getLongitude());
	}
	
	//recycle资源
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting mCom to null makes the handler's null check drop any message from a fetch that
		// is still running.
		if(mCom!=null){
			if(mCom.mProgressDialog!=null){
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			mCom = null;
		}
		if(connection!=null){
			// Pairs with the bindService call in init. Setting connection to null afterwards means
			// a second pass through onDestroy will not unbind again.
			unbindService(connection);
			connection = null;
		}
		data_list = null;
		moreVenues = null;
	}

}
