/*
 * Shows a paged list of venues near the stored location, opens a venue on tap and offers a
 * check-in box on long press. onCreate makes sure SyremexService is running, binds to it and hands
 * the activity to the binder, then either shows a list passed in the intent or starts the first
 * fetch. Each fetch runs on a worker thread and posts its page back as message 257, which the
 * main-thread handler appends to data_list, the list the adapter renders. The footer button
 * advances mStart by mCount for the next page, and refreshVenues clears the list and starts over
 * from offset 0 once the position moves more than 500 away from the last fetch point.
 */
package com.syremex.checkin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.IGpsBinder;
import com.syremex.domain.SyremexService;
import com.syremex.domain.Venue;
import com.syremex.domain.VenueListAdapter;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 签到界面 */
public class CheckinActivity extends Activity { 
	
	private Common mCom;
	private Button btn_more_venue;
	private ImageButton btn_search,btn_home,imgBtnRefresh;
	private ImageButton btn_newland, btn_near_checkin, btn_more;
	private TextView tv_title;
	private ListView list_view; // Header View & Footer View
	private List<Map<String, Object>> data_list, moreVenues; // 列表数据

	private VenueListAdapter mAdapter; // List Adapter，使用自定义Adapter
	private Venue venues;
	
	/**
	 * Offset of the next page to request; it grows by mCount for each further page and is reset to
	 * 0 when the position moves far enough.
	 */
	private int mStart = 0;
	private int mCount = 10;
	
	/**
	 * Point of the most recent fetch, in microdegrees; refreshVenues measures new positions
	 * against it.
	 */
	public GeoPoint mLastPoint = null;
	
	/**
	 * Set in onServiceConnected and passed to the refresh button's position request.
	 */
	private IGpsBinder mBinder;
	private ServiceConnection connection;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.checkin);
		mCom = new Common(this);
		
		double lat = Double.parseDouble(mCom.getLocation().get("lat").toString());
		double lon = Double.parseDouble(mCom.getLocation().get("lon").toString());
		// GeoPoint takes integer microdegrees, so a latitude of 39.9 becomes 39900000; the cast
		// truncates any further decimals.
		mLastPoint = new GeoPoint((int) (lat * 1000000), (int) (lon * 1000000));
		
		// 没有启动Service要启动
		if(!mCom.isServiceRunning("com.syremex.domain.SyremexService")){
			Intent intents = new Intent(this,SyremexService.class);
			intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startService(intents);
		}
		
		//Service通信
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service's binder is cast to IGpsBinder, and this activity is handed to its
				// bindService method.
				mBinder = (IGpsBinder)service;
				if(mBinder != null){
					mBinder.bindService(CheckinActivity.this);
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
		}; 
		// 启动服务并获得绑定的connection
		Intent i = new Intent(this,SyremexService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; the connection is
		// released in onDestroy.
		bindService(i, connection, BIND_AUTO_CREATE);
		
		// Handler处理
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
				// 接贴瓦列表
				case 257:
					// The fetch's page comes with the message. A null page leaves the list
					// unchanged, but the progress dialog is still hidden.
					moreVenues = (List<Map<String, Object>>) msg.obj;
					if(moreVenues != null){
						for(int i=0,m=moreVenues.size();i<m;i++){
							data_list.add(moreVenues.get(i));
						}
					}
					mAdapter.notifyDataSetChanged();
					mCom.hideProgressDiaglog();
					break;
				}
				super.handleMessage(msg);
			}
		};

		venues = new Venue(this);
		
		list_view = (ListView) findViewById(R.id.venue_list);
		// The header takes list position 0, so data row k sits at position k+1 and the click
		// handlers subtract one.
		list_view.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.menu_top_common, null),null, true);
		btn_search = (ImageButton) list_view.findViewById(R.id.app_search);
		btn_home = (ImageButton) list_view.findViewById(R.id.app_home);
		imgBtnRefresh = (ImageButton) this.findViewById(R.id.app_refresh);		
		btn_newland = (ImageButton) findViewById(R.id.app_newland);
		btn_near_checkin = (ImageButton) findViewById(R.id.app_near_checkin);
		btn_more = (ImageButton) findViewById(R.id.app_more);
		// The footer sits at position data_list.size()+1 and carries the button that loads the
		// next page.
		list_view.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null),null, true);
		btn_more_venue = (Button) list_view.findViewById(R.id.app_more); 
		tv_title = (TextView) list_view.findViewById(R.id.app_title);
		tv_title.setText(getString(R.string.checkin_title_venue)); 
		
		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("uid", mCom.getTokenUser().getId()+"");  
		map_param.put("longitude", mCom.getLocation().get("lon").toString());
		map_param.put("latitude", mCom.getLocation().get("lat").toString());
		map_param.put("distance", "1000");  
		map_param.put("type", "");  
		map_param.put("keywords", "");   
		map_param.put("start", mStart);    
		map_param.put("count", mCount);  
		moreVenues = new ArrayList<Map<String, Object>>();
		data_list = new ArrayList<Map<String, Object>>();
		
		mAdapter = new VenueListAdapter(this, data_list,
				R.layout.list_venue, 
				new String[] { "list_img", "list_title", "list_info", 
					"list_other", "list_card", "list_menu","list_level"},
				new int[] { R.id.list_img, R.id.list_title, R.id.list_info, 
					R.id.list_other, R.id.list_card, R.id.list_menu,R.id.list_level }); 
		list_view.setAdapter(mAdapter);
		
		// A list passed by the caller under data_list becomes the first page and no fetch is made;
		// mStart stays 0, so the footer button then asks for offset 10.
		List<Map<String, Object>>main_data_List = (List<Map<String, Object>>)this.getIntent().getSerializableExtra("data_list");
        
		if (main_data_List == null){
			showVenueListView();          
	    } else {
	    	for(int inx=0;inx<main_data_List.size();inx++) {
	    		data_list.add(main_data_List.get(inx));
	    	}
	    }   
		
		if (data_list != null) {
			list_view.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Rejects the header and the footer, as the long press does.
					if (arg2 < 1 || arg2 > data_list.size()) {
						return;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// With 10 rows, position 3 maps to data_list index 2; the venue id and its
					// distance text are passed to VenueActivity.
					bundle.putString("venue_id",data_list.get(arg2-1).get("list_id").toString());
					bundle.putString("distance", data_list.get(arg2-1).get("list_other").toString());
					intent.putExtras(bundle);
					intent.setClass(CheckinActivity.this,VenueActivity.class);
					startActivity(intent);
				}
			});
			
			// 长按 签到 操作
			list_view.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, 
						int arg2, long arg3) {
					// 列表位置包含头部视图
					int index = arg2 - 1;
					if (index < 0 || index >= data_list.size()) {
						return false;
					}
					// The venue id and title go to the check-in box, whose result is handled by
					// dialogListener.
					mCom.checkinBox(data_list.get(index).get("list_id").toString(),
							data_list.get(index).get("list_title").toString(),
							dialogListener);
					return true;
				}		
			});
		
		} else {
			mCom.msg(getString(R.string.app_nodata));
		}
			
		btn_search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCom.adSearchVenue();    // 搜索商家
			} 
		});
		
		btn_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CheckinActivity.this, MainActivity.class));
			}
		});
		
		imgBtnRefresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uses the binder set when the service connection came up.
				mCom.requestPosition(mBinder);			
			}
			
		});
		
		btn_newland.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CheckinActivity.this, NewLandActivity.class));
			}
		});

		btn_near_checkin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CheckinActivity.this, NearCheckinActivity.class));
			}
		});

		btn_more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCom.moreDialog();
			}
		});
		
		btn_more_venue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Pages move forward by the page size: offsets 0, 10, 20 and so on, each fetch
				// appending its rows.
				mStart += mCount;
				showVenueListView();
			}
		});
	}
	
	
    /**
     * Built when the activity object is constructed, before onCreate runs.
     */
    private DialogListener dialogListener = new DialogListener(this);
	private Handler mHandler = null;
	
    /**
	 * 初始化列表
	 */
    public void showVenueListView(){
    	// The dialog stays up until the handler receives message 257.
    	mCom.showProgressDialog("正在获取附近商家信息");
    	// The venue query runs on a worker thread. It returns its page with message 257, so a
    	// second fetch does not share it.
    	new Thread(){
    		public void run() {
    			Map<String, Object> map_param = new HashMap<String, Object>();
        		map_param.put("uid", mCom.getTokenUser().getId()+"");  
        		map_param.put("longitude", mCom.getLocation().get("lon").toString());
        		map_param.put("latitude", mCom.getLocation().get("lat").toString());
        		
        		double lat = Double.parseDouble(mCom.getLocation().get("lat").toString());
        		double lon = Double.parseDouble(mCom.getLocation().get("lon").toString());
        		// Recording the fetch point here means refreshVenues compares later positions with
        		// where the latest list was requested.
        		mLastPoint = new GeoPoint((int) (lat * 1000000), (int) (lon * 1000000));
        		
        		map_param.put("distance", "1000");  
        		map_param.put("type", "");  
        		map_param.put("keywords", "");   
        		map_param.put("start", mStart);    
        		map_param.put("count", mCount); 
        		
        		Message message = new Message();
        		// The page, or null, travels in message.obj so the worker thread never touches
        		// data_list.
        		message.obj = venues.getNearVenues(map_param);
        		message.what = 257;
        		mHandler.sendMessage(message);
    		};
    	}.start();  	
    }
    
    public void refreshVenues(Double latitude,Double longitude){
    	// Same microdegree conversion as in onCreate.
    	GeoPoint currPoint = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
    	double distance = mCom.getDistance(mLastPoint, currPoint);
    	// Only a move of more than 500, as measured by mCom.getDistance, clears the list and
    	// restarts paging at offset 0; smaller moves keep the current rows.
    	if(distance > 500){
    		data_list.clear();
    		mStart = 0;
    		showVenueListView();
    	}	
    }
    
    
    /**
     * Listener 位置变化移动500米以上的刷新列表接口
     */
    public void locationChanged(Location loc,int currentPugId,
			JSONObject currentPassingVenue,Double distance,Long startTime){
		// Passes only the new latitude and longitude on to refreshVenues.
		refreshVenues(loc.getLatitude(), loc.getLongitude());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCom != null){
			// A progress dialog still shown by an unfinished fetch is dismissed here, since the
			// handler will no longer hide it.
			if(mCom.mProgressDialog != null){
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			// With mCom null the handler ignores any page that arrives after the activity is gone.
			mCom = null;
		}
		if(connection != null){
			// Releases the binding made in onCreate.
			unbindService(connection);
			connection = null;
		}
		data_list = null;
		moreVenues = null;
	}
}
