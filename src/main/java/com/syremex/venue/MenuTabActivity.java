/*
 * Shows one venue's menu in two tabs, all dishes and the dishes picked so far, and lets the user
 * phone the venue to order, get directions to it, and rate or share it. onCreate reads the venue
 * extras and builds both tabs. Both adapters work over the same two lists. It then fetches the
 * menu on a worker thread and hands it to mHandler, which flattens it into the all-dishes list on
 * the main thread. Dialing starts a repeating notification loop and uploads the order, which
 * onRestart and onDestroy stop, and coming back from the dialer switches to the selected tab.
 */
package com.syremex.venue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syremex.CameraActivity;
import com.syremex.MainActivity;
import com.syremex.OtherLoginActivity;
import com.syremex.R;
import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.ExPhoneCallListener;
import com.syremex.domain.MenuListAllAdapter;
import com.syremex.domain.MenuListSelectedAdapter;
import com.syremex.domain.OrderInfo;
import com.syremex.domain.Venue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MenuTabActivity extends TabActivity {
	Map<String, Integer> selected_map = new HashMap<String, Integer>();
	/**
	 * Notification id that callNotify passes to both notify and cancel, so each tick acts on the
	 * same single notification.
	 */
	private static final int NOTIFY_1 = 0x1001;
	
	/**
	 * Venue coordinates from the launch extras; they are only passed on to map navigation and are
	 * not the user's own position, which uploadOrderInfo takes from mCom.
	 */
	private String mLatitude, mLongitude;
	/**
	 * Filled once in onCreate from the phone extra; mSubPhone stays null unless the extra split
	 * into exactly two parts.
	 */
	private String mMainPhone,mSubPhone;
	private TabHost mTabHost;
	private Common mCom;
	private ListView list_view_sel;
	private ListView list_view_all;	
	/**
	 * Both lists are handed to both adapters, so a dish added to or removed from the selection by
	 * one tab is seen by the other after a refresh.
	 */
	private List<Map<String, Object>> menu_list_sel;
	private List<Map<String, Object>> menu_list_all;
	/**
	 * Raw grouped menu written by the worker thread and read by mHandler after the 0x101 message;
	 * null when the fetch returned no menu.
	 */
	private ArrayList<HashMap<String,Object>> menues;
	private ImageButton btn_home,btn_mapshow,btn_call;
    private TextView tv_title,tv_distance,tv_phone,tv_title_selected,tv_distance_selected,tv_phone_selected;
    private Button venue_call;

    private Venue venues;
	private MenuListAllAdapter mAllAdapter;
	private MenuListSelectedAdapter mSelAdapter;
	private Map<String, Object> venue_menu;
	private int venue_id;
	private String venue_name;
	private Handler mHandler = null;
	/**
	 * Request codes told apart in onActivityResult: 1 returns from the dialer, 2 from the camera
	 * screen.
	 */
	final int INTENT_CAMERA_REQ = 2;
    final int INTENT_CALL_REQ = 1;    
    /**
     * Photo path returned by the camera screen; null until a photo is picked, and passed as the
     * attachment to every share.
     */
    private String mSrcFileName;
    /**
     * Main-thread handler that only drives the notification loop, kept apart from mHandler so
     * removeCallbacks touches just that loop.
     */
    private Handler handler = new Handler();
    
    /**
     * This reposts itself every 2 seconds, so callNotify keeps firing until onRestart or onDestroy
     * removes it.
     */
    private Runnable runnable = new Runnable() {
		@Override
        public void run() {
			 callNotify();
             handler.postDelayed(this, 2000);
        }
	};
	
	/**
	 * Its isCalling flag, updated by call-state events once onCreate registers it, decides whether
	 * the call buttons dial or hang up and which label onRestart shows.
	 */
	ExPhoneCallListener myPhoneCallListener = new ExPhoneCallListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView(R.layout.restaurant_menu_index);
		mTabHost = getTabHost();
		mCom = new Common(this);

	    Intent intent = this.getIntent();
	    Bundle bundle = intent.getExtras();
	    this.mLatitude = bundle.getString("latitude");
	    this.mLongitude = bundle.getString("longitude");
	    // With no extras at all the venue id falls back to 1; otherwise the string extra must
	    // parse as an integer or parseInt throws.
	    this.venue_id = bundle.isEmpty() ? 1 : Integer.parseInt(bundle.getString("venue_id"));
		
		// 所有菜单Tab
		this.createMineTab("所有菜单", R.drawable.btn_venue_menu, R.id.menu_all, "booking");

		// 已选择的菜单Tab
		this.createMineTab("已选择菜单", R.drawable.icon_menu_selected, R.id.menu_selected, "booked");
		
		// Tab 0 is the all-dishes tab because it was added first.
		mTabHost.setCurrentTab(0);
		
		TelephonyManager tm = (TelephonyManager)this.
				getSystemService(Context.TELEPHONY_SERVICE);
		// Registers for call-state changes; onDestroy unregisters with LISTEN_NONE, so the two
		// calls must stay paired.
		tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);    
		
		this.list_view_sel = (ListView) findViewById(R.id.menu_selected_list);
		this.list_view_all = (ListView) findViewById(R.id.menu_all_list_view);
		this.menu_list_sel = new ArrayList<Map<String, Object>>();
		this.menu_list_all = new ArrayList<Map<String, Object>>();
		
        //设置adapter
        this.mAllAdapter = new MenuListAllAdapter(this, this.menu_list_all, this.menu_list_sel,
        	R.layout.list_venue_menu,
            new String[] { "menu_type_name", "ibtn_dish_icon", "list_name",  "menu_select", "list_price", "menu_repeat_line", "list_url", "menu_is_checked"},
            new int[] {R.id.menu_type_name, R.id.ibtn_dish_icon, R.id.menu_name, R.id.menu_select, R.id.menu_price, R.id.menu_repeat_line },
            this.findViewById(R.id.total_sum)
            );
     	list_view_all.setAdapter(this.mAllAdapter);

     	// Same lists and total-sum view as the first adapter, but with the count controls and
     	// menu_position among the keys, so rows here can edit quantities.
     	this.mSelAdapter = new MenuListSelectedAdapter(this, this.menu_list_all, this.menu_list_sel,
     		R.layout.list_venue_menu,
            new String[] { "ibtn_dish_icon", "list_name", "menu_select", "list_price", "menu_repeat_line", "sub_order_num", "menu_order_num", "add_order_num", "list_url", "menu_position"},
            new int[] {R.id.ibtn_dish_icon, R.id.menu_name, R.id.menu_select, R.id.menu_price, R.id.menu_repeat_line, R.id.sub_order_num, R.id.order_num, R.id.add_order_num},
            this.findViewById(R.id.total_sum)
            );
		list_view_sel.setAdapter(this.mSelAdapter);
		
		// 菜单切换时候重新刷新列表
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {  
			// Switching tabs refreshes both lists, so count and selection changes made on the
			// other tab show up.
			public void onTabChanged(String tabId) {
				// updateData runs on the all-dishes adapter, while the selected adapter only needs
				// a redraw of the shared list.
				mAllAdapter.updateData();
				mSelAdapter.notifyDataSetChanged();
			}  
		}); 	
		
       	this.btn_home = (ImageButton) findViewById(R.id.app_home);
       	this.btn_mapshow = (ImageButton) findViewById(R.id.venue_map);
       	this.tv_title = (TextView) findViewById(R.id.app_title);
       	this.tv_distance = (TextView) findViewById(R.id.venue_distance);
       	this.tv_phone = (TextView) findViewById(R.id.app_phone);
       	this.tv_title_selected = (TextView) findViewById(R.id.app_title_selected);
       	this.tv_distance_selected = (TextView) findViewById(R.id.venue_distance_selected);
       	this.tv_phone_selected = (TextView) findViewById(R.id.app_phone_selected);
       	this.btn_call = (ImageButton) findViewById(R.id.app_call);
       	
       	this.venue_call = (Button) findViewById(R.id.venue_call);
       	
       	this.venue_name = bundle.get("venue_name").toString();
       	
       	// The venue_name, distance and phone extras are read with toString, so each must be
       	// present or this throws.
       	this.tv_title.setText(bundle.get("venue_name").toString());
       	this.tv_title_selected.setText(bundle.get("venue_name").toString());
       	this.tv_distance.setText(bundle.get("distance").toString());
       	this.tv_distance_selected.setText(bundle.get("distance").toString());
       	
       	// 号码
       	String[] fullPhone = bundle.get("phone").toString().split("转");
       	// Only an exact two-part split counts as main number plus extension, e.g. "A转B" gives main
       	// "A" and sub "B"; with an extension the plain phone text views are hidden.
       	if (fullPhone.length == 2) {
       		mMainPhone = fullPhone[0];
       		mSubPhone = fullPhone[1];
       		
       		tv_phone.setVisibility(View.GONE);
       		tv_phone_selected.setVisibility(View.GONE);
       	} else {
       		// Without an extension only the first of several numbers is kept: "A,B" or "A/B" both
       		// give "A", with the comma checked before the slash.
       		if (bundle.get("phone").toString().contains(",")) {
       			mMainPhone = bundle.get("phone").toString().split(",")[0];
       		} else if (bundle.get("phone").toString().contains("/")) {
       			mMainPhone = bundle.get("phone").toString().split("/")[0];
       		} else {
       			mMainPhone = bundle.get("phone").toString();
       		}
       		
       		tv_phone.setText(mMainPhone);
       		tv_phone.setVisibility(View.VISIBLE);
       		
       		tv_phone_selected.setText(mMainPhone);
       		tv_phone_selected.setVisibility(View.VISIBLE);
       	}
       	    	
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// onDestroy sets mCom to null, so a menu that arrives after the screen closed is
				// dropped here instead of touching dead views.
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
					case 0x101:
						if (menues != null) {
							// position counts every row added, type headers included, so it
							// matches each dish's index in menu_list_all because that list starts
							// empty; e.g. types with two and one dishes give header 0, dishes 1
							// and 2, header 3, dish 4.
							int position = -1;
							
				            for (int i = 0; i < menues.size(); i++) {
				            	// 菜单总类
				            	position ++;
				            	HashMap<String, Object> map_menu_type = new HashMap<String, Object>();
				            	// A type header is a row with only a type name and an empty url;
				            	// it gets no count, checked flag or position.
				            	map_menu_type.put("menu_type_name", menues.get(i).get("list_type").toString());
				            	map_menu_type.put("list_url", "");
				            	menu_list_all.add(map_menu_type);
				
				            	// 该类菜单详细
				            	ArrayList<HashMap<String,Object>> values = (ArrayList) menues.get(i).get("list_value");
				            	for (int j = 0; j < values.size(); j++) {
					            	position ++;
					            	// The dish map from the fetched menu is changed in place and
					            	// added as the row, so menues and menu_list_all hold the same
					            	// map objects.
					            	HashMap<String, Object> map_menu = values.get(j);
					            	map_menu.put("menu_type_name", "");
					            	
					            	// Every dish starts with count 1 and unchecked, so selecting a
					            	// dish orders one portion until changed.
					            	map_menu.put("menu_order_num", "1");	
					            	map_menu.put("menu_is_checked", "false");
					            	map_menu.put("menu_position", Integer.toString(position));					            	
					            	menu_list_all.add(map_menu);
				            	}
				             }
				            
				            mAllAdapter.notifyDataSetChanged();
			            }
						
			            // The progress dialog is hidden even when the fetch returned nothing, so
			            // the screen never stays blocked.
			            mCom.hideProgressDiaglog();

		            	break;
					}
					super.handleMessage(msg);
				}
		};
		
		mCom.showProgressDialog("正在获取详细菜单信息");
		
	    // The network fetch runs off the main thread; its results go into fields and only the
	    // 0x101 message, not the fields, tells the main thread they are ready.
	    new Thread() {
			public void run() {
			   Map<String, Object> map = new HashMap<String, Object>();
			   // The fetch sends the logged-in user id and the venue id, as uid and vid.
			   map.put("uid", mCom.getTokenUser().getId());
			   map.put("vid", venue_id);
			   
			   venues = new Venue(MenuTabActivity.this);
			   venue_menu = venues.getVenueMenu(map);
			   
			   // A null result leaves menues null, which the handler treats as an empty menu.
			   if (venue_menu != null) {
				   menues = (ArrayList<HashMap<String,Object>>) venue_menu.get("menues");
			   }

			   Message message = new Message();
			   message.what = 0x101;
			   mHandler.sendMessage(message);
			}
		}.start();
		
	    
	    this.btn_home.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	startActivity(new Intent(MenuTabActivity.this, MainActivity.class ));
	        }
	    });	
	    
	    this.btn_call.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // Dialing needs at least one selected dish; the same button hangs up while a call
	            // is in progress.
	            if (!menu_list_sel.isEmpty()) {	        	
		        	if (myPhoneCallListener.isCalling) {		        		
		        		endCall();
		        		venue_call.setText(R.string.venue_call);
		        	} else {
		        		call(); 
		        		// The notification loop starts two seconds later and keeps going until
		        		// onRestart or onDestroy removes it.
		        		handler.postDelayed(runnable, 2000);
		        		
		        		// 上传订单信息
		        		uploadOrderInfo();
		        	}
	            } else {
	            	mCom.msg(getString(R.string.app_nodata));
	            }
	        }
	    });	
	    
	    this.btn_mapshow.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				final CharSequence[] items = {"乘车",  "步行", "驾车"};
	            AlertDialog.Builder builder = new AlertDialog.Builder(MenuTabActivity.this);
	            builder.setTitle("选择交通方式");
	            builder.setItems(items, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	// The chosen travel mode becomes a dirflg parameter: 0 gives "&dirflg=r",
	                	// 1 gives "w", 2 gives "d".
	                	StringBuilder params = new StringBuilder()
						.append("&dirflg=");
	                	switch (item) {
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
	                	mCom.mapNavigation(params.toString(), mLatitude, mLongitude);
	                }
	            });
	            AlertDialog alert = builder.create();
	            alert.show();
	        }
	    });	
	   
	    Button comment = (Button) this.findViewById(R.id.venue_comment);
		comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rating and sharing are offered only once a venue is known and at least one dish
				// has been selected.
				if (venue_id > 0 && venue_name != null && !menu_list_sel.isEmpty()) {
					venueComment(String.valueOf(venue_id), venue_name);
				} else {
					mCom.msg(getString(R.string.venue_selected_menu_none));
				}
			}         	
		});
	       
	    // This is the same view held in venue_call, and its handler repeats the call button's
	    // logic, so a change to one should be made to both.
	    Button order = (Button) this.findViewById(R.id.venue_call);
	    order.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!menu_list_sel.isEmpty()) {
		        	if (myPhoneCallListener.isCalling) {		        		
		        		endCall();
		        		venue_call.setText(R.string.venue_call);
		        	} else {
		        		call(); 
		        		handler.postDelayed(runnable, 2000);	        		
		        		
		        		// 上传订单信息
		        		uploadOrderInfo();
		        	}
				} else {
					mCom.msg(getString(R.string.venue_selected_menu_none));
				}
			}         	
		});

		
	}

	/**
	 * call
	 */
	private void call() {
        // A DIAL intent opens the dialer with the number filled in; the user still has to press
        // call.
        Intent phoneIntent  = new Intent("android.intent.action.DIAL");
        // A main number ending in that digit string is replaced by a fixed number; this test runs
        // before the null and empty checks below.
        if (this.mMainPhone.endsWith("4000000000")) {
        	phoneIntent.setData(Uri.parse("tel:010-00000000"));
        } else {
            if (this.mSubPhone!= null && this.mSubPhone.length() > 0) {
            	// The extension is appended after a comma, which the dialer treats as a pause,
            	// e.g. main "A" and sub "B" dial "A,B".
            	phoneIntent.setData(Uri.parse("tel:" + mMainPhone.trim() +"," + mSubPhone.trim()));
               } else if (this.mMainPhone == null || this.mMainPhone.length() == 0){
        		// With no number the user gets a message and a suggestion naming this venue is
        		// sent to the server, then the method returns without opening the dialer.
        		mCom.msg("抱歉,暂无该商家的电话号码，系统将会尽快更新该电话信息，多谢您的支持");
				Map<String, Object> map_param = new HashMap<String, Object>();
				map_param.put("uid", mCom.getTokenUser().getId());
				map_param.put("title", "缺电话号码");
				map_param.put("content", "venue_id=" + this.venue_id + ",venue_name=" + this.venue_name);
				
				API api = mCom.global.getAPI(this);
		    	api.addUserSuggestion(map_param);
        		return; 
        	}
            	else phoneIntent.setData(Uri.parse("tel:" + mMainPhone.trim()));
        }
		// Started for a result so that coming back from the dialer lands in onActivityResult,
		// which switches to the selected tab.
		this.startActivityForResult(phoneIntent, INTENT_CALL_REQ);
	}

	/**
	 * end call
	 */	
	@SuppressWarnings("deprecation")
	private void endCall() {
		// The call is ended through the platform's public TelecomManager.
		((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
	}
	
	/**
	 * show notification
	 */	
    private void callNotify(){
    	// Run by the runnable about every two seconds while the loop is active.
    	NotificationManager notifier = 
    		(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	
    	Notification notify = new Notification();
    	notify.tickerText = "按返回键可以回到菜单";
    	notify.when = System.currentTimeMillis();
    	notify.icon = R.drawable.icon;
    	
    	Intent toLanunch = new Intent(this, MenuTabActivity.class);
    	toLanunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// FLAG_UPDATE_CURRENT with SINGLE_TOP makes tapping the notification bring back an
    	// existing top instance instead of stacking a new one.
    	PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLanunch, PendingIntent.FLAG_UPDATE_CURRENT);
    	
		// INSISTENT repeats the alert sound until the notification is cancelled, and ONGOING keeps
		// it from being swiped away.
		notify.flags |= Notification.FLAG_INSISTENT;  
		notify.flags |= Notification.FLAG_ONGOING_EVENT;  
		
    	notify.setLatestEventInfo(this, "Hi", "Hi", intentBack);
    	
    	// Posting and then at once cancelling the same id raises the ticker and alert for a moment
    	// without leaving an entry behind; the loop repeats this each tick.
    	notifier.notify(NOTIFY_1, notify);
    	notifier.cancel(NOTIFY_1);
    }
	
    private void uploadOrderInfo() {
    	OrderInfo order_info = new OrderInfo();
    	order_info.setUserId(mCom.getTokenUser().getId());
    	order_info.setVenueId(venue_id);
    	// The location map is read three times under the keys "lat" and "lon", and both must be
    	// present or toString throws.
    	order_info.setLatitude(mCom.getLocation().get("lat").toString());
    	order_info.setLongitude(mCom.getLocation().get("lon").toString());
    	
    	// Reverse lookup of the current position; the address and city keys of the result fill the
    	// order's address fields.
    	Map<String, String> address = mCom.getAddress(mCom.getLocation().get("lat").toString(), mCom.getLocation().get("lon").toString());
    	order_info.setAddress(address.get("address"));
    	order_info.setCity(address.get("city"));
 
        // Only selected rows with a non-empty list_id are sent; a dish selected twice would be
        // added twice.
        for(int i = 0; i < menu_list_sel.size(); i++) {
        	String menuId = (String) menu_list_sel.get(i).get("list_id");
        	if (menuId.length() != 0) {
        		order_info.addMenu(menuId);
        	}
        }
        
    	// The whole order is sent as one Gson JSON string.
    	Gson gson = new Gson();
    	String strjson_data = gson.toJson(order_info);
    	
	    API api = mCom.global.getAPI(this);
    	api.uploadOrderInfo(strjson_data);
    } 
    
	/**
	 * idSrc becomes the tab tag. The order the tabs are added in fixes their indexes, 0 for all and 1
	 * for selected, and onActivityResult relies on index 1.
	 */
	private void createMineTab(String title, int imgId, int contentId, String idSrc) {
		// The tag string, not the title, identifies the tab in the change listener.
		TabSpec spec = mTabHost.newTabSpec(idSrc)
		.setIndicator(createTabView(title, imgId))
		.setContent(contentId);
		mTabHost.addTab(spec);
	}
	
	private View createTabView(String text, int imgId) {
		// Inflating without a parent is fine here because the view becomes the tab indicator.
		View view = LayoutInflater.from(this).inflate(R.layout.tab_view,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tb_title);
		ImageView imageView = (ImageView) view.findViewById(R.id.tb_icon);
		tv.setText(text);
		imageView.setImageDrawable(getResources().getDrawable(imgId));
		return view;
	}
	
	public void venueComment(final String venue_id, final String venueName) {
		// Share
		final Dialog mDialog = new Dialog(MenuTabActivity.this, R.style.my_dialog);
		View view = LayoutInflater.from(MenuTabActivity.this).inflate(R.layout.dialog_share, null);

		// 评论和评级
		final RatingBar rt_rating = (RatingBar) view.findViewById(R.id.checkin_rating);
		final CheckBox cb_share_sina = (CheckBox) view.findViewById(R.id.checkin_share_sina);    	    
		final CheckBox cb_share_renren = (CheckBox) view.findViewById(R.id.checkin_share_renren);
		final CheckBox cb_share_qq = (CheckBox) view.findViewById(R.id.checkin_share_qq);
		final EditText et_comment = (EditText) view.findViewById(R.id.checkin_comment);
		final Button btn_submit = (Button) view.findViewById(R.id.checkin_submit);
		Button btn_cancel = (Button) view.findViewById(R.id.checkin_cancel);
		final Button btn_picture = (Button) view.findViewById(R.id.share_picture);
		
		// A share box starts checked only when that account already has a non-empty access token.
		if (mCom.getSinaWeiboAccessToken().length() > 0) {
			cb_share_sina.setChecked(true);
		} 
		if (mCom.getQQWeiboAccessToken().length() > 0) {
			cb_share_qq.setChecked(true);
		}
		if (mCom.getRenrenAccessToken().length() > 0) {
			cb_share_renren.setChecked(true);
		} 	    
		
		mDialog.setContentView(view);
		mDialog.setCancelable(true);
		mDialog.show();
    		
		btn_picture.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent intent = new Intent();
    				intent.setClass(MenuTabActivity.this, CameraActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putString("share", "share");
    				intent.putExtras(bundle);
    				// With request code INTENT_CAMERA_REQ the chosen photo path lands in
    				// mSrcFileName, which is attached when sharing.
    				startActivityForResult(intent,INTENT_CAMERA_REQ);
    			}
    		});		
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Disabled at once so a second tap cannot send the rating or the shares twice
	        	// before the dialog closes.
	        	btn_submit.setEnabled(false);
	        	
	        	// The float rating becomes text such as "3.5"; "0.0" means no star was set, so no
	        	// level is sent and the share text has no rating.
	        	String rating = rt_rating.getRating() + "";
	        	String comment = et_comment.getText().toString();
	        	String shareComment = "我开始用#食客#(www.app.example/app.apk)订餐了，很潮的订餐软件，大家有兴趣也来试试。这是我在#" + venueName + "#订餐。";
	        	
	        	if(rating.length() > 0 && !rating.equalsIgnoreCase("0.0")) {
	        		shareComment += " 我对它的评级是：" + rating + "星";
					API api = mCom.global.getAPI(MenuTabActivity.this);
					Map<String, Object> map_param = new HashMap<String, Object>();
					map_param.put("user_id", mCom.getTokenUser().getId());
	        		map_param.put("venue_id", venue_id);
					map_param.put("level", rating);
					api.updateVenueLevel(map_param);   
	        	}
	        	
	        	if(comment.length() > 0) {
	        		shareComment += " 我对它的评论是：" + comment;
	        	}

				if (cb_share_renren.isChecked()) {
					// With a token the comment is shared at once; without one a task of that type
					// is queued on the global list for a login screen to handle.
					if (mCom.getRenrenAccessToken() != null && mCom.getRenrenAccessToken().length() > 0) {
						mCom.shareComment("renren", shareComment, mSrcFileName);
					} else {
						mCom.global.tasks.add(new BasicNameValuePair("type", "renren"));
					}
				}	  		
				
				if (cb_share_sina.isChecked()) {
					if (mCom.getSinaWeiboAccessToken() != null && mCom.getSinaWeiboAccessToken().length() > 0) {
						mCom.shareComment("sina_weibo", shareComment, mSrcFileName);
					} else {
						mCom.global.tasks.add(new BasicNameValuePair("type", "sina_weibo"));						
					}
				}	
				
				if (cb_share_qq.isChecked()) {
					if (mCom.getQQWeiboAccessToken() != null && mCom.getQQWeiboAccessToken().length() > 0) {
						mCom.shareComment("tencent_weibo", shareComment, mSrcFileName);
					} else {
						mCom.global.tasks.add(new BasicNameValuePair("type", "tencent_weibo"));						
					}
				}	
				
				// The check counts every entry on the global task list, including any queued
				// earlier, and opens the login screen with the share text.
				if (mCom.global.tasks.size() > 0) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("share_comment", shareComment);
					intent.putExtras(bundle);
					intent.setClass(MenuTabActivity.this, OtherLoginActivity.class);
					startActivity(intent);
				}
				
				// The dialog is dismissed after all requests are started, without waiting for
				// their results.
				mDialog.dismiss();				
	        }
	     });	 
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				mDialog.cancel();
	        }
	     });	
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // resultCode is not checked, so both branches run whether the started screen finished
        // normally or was backed out of.
        switch (requestCode) {
	        case INTENT_CALL_REQ:
	        	// Index 1 is the selected-dishes tab, since it was added second in onCreate.
	        	getTabHost().setCurrentTab(1);       	
	            break;        
	        case INTENT_CAMERA_REQ:
	        	if(data != null) { 
	        		// Only a non-null source_file extra replaces the path, so backing out of the
	        		// camera keeps any earlier photo.
	        		if(data.getStringExtra("source_file") != null) { 
	        			mSrcFileName = data.getStringExtra("source_file"); 
	        		} 
	        	}

        		break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed before mCom is cleared, and clearing mCom is what makes mHandler
        // drop a late menu message.
        if (mCom != null) {
        	if (mCom.mProgressDialog != null) {
        		mCom.dismissProgressDiaglog();
        		mCom.mProgressDialog = null;
        	}
        	mCom = null;
        }
        // 释放来电监听和提醒循环
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneCallListener,
        		PhoneStateListener.LISTEN_NONE);
        // Removing the runnable here stops the notification loop from running after the activity
        // is gone.
        handler.removeCallbacks(runnable);
    }    
    
    @Override
    protected void onRestart() {
    	// Coming back to this screen ends the notification loop started when dialing.
    	handler.removeCallbacks(runnable);
    	
    	// The call button label follows the listener's call state, so it reads as a hang-up button
    	// while a call is in progress.
    	if (this.myPhoneCallListener.isCalling) {
    		venue_call.setText("挂断电话");
    	} else {
    		venue_call.setText(R.string.venue_call);
    	}
    	
    	super.onRestart();
    }
}
