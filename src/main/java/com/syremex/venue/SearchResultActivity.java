/*
 * Shows venue search results as a list that grows one page at a time. The "params" extra is split
 * into key=value pairs, and start/count are added to them. Venue.getNearVenues is then called on a
 * worker thread, and message 257 passes the page to the UI-thread handler, which appends it to
 * venueList and advances mStart. The footer button fetches the next page, a tap opens
 * VenueActivity, and a long tap opens a check-in box. onDestroy sets mCom to null, which tells a
 * late handler message that the screen is gone.
 */
package com.syremex.venue;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DialogListener;
import com.syremex.domain.Venue;
import com.syremex.domain.VenueListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends Activity {
	private String mParams;
    private Common mCom;
	private ListView listView;
	private TextView tv_title;
    private VenueListAdapter mAdapter;
    private Button btnDataMore;
    /**
     * Backing list of the adapter that every page is appended to; list position p shows entry p-1
     * because of the header.
     */
    private List<Map<String, Object>> venueList;
	/**
	 * Latest fetched page: the worker thread replaces it and the handler reads it, so it is only
	 * valid until the next fetch.
	 */
	private List<Map<String, Object>> moreVenues;
    private DialogListener dialogListener = new DialogListener(this);
    private Venue venues;
    /**
     * Offset of the next page to request; it only grows by mCount, in the handler.
     */
    private int mStart = 0;
    private int mCount = 10;
    private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.search_result);
	    
	    mCom = new Common(this);
		venues = new Venue(this);
		// Created on the UI thread, so handleMessage runs there and may touch the adapter.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				if (mCom == null) return;	// 界面已关闭
				switch(msg.what){
				case 257:
					// A null or empty page appends nothing and leaves mStart, but the adapter is
					// still refreshed and the dialog hidden.
					if(moreVenues != null) {
						for(int i = 0; i < moreVenues.size(); ++i) {
				        	venueList.add(moreVenues.get(i));
				        }     	
						if(!moreVenues.isEmpty()) mStart += mCount;	// 取到一页才前进
					}
					mAdapter.notifyDataSetChanged();
					mCom.hideProgressDiaglog();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
	    listView = (ListView)this.findViewById(R.id.checkin_list);
	    listView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.menu_top_simple, null));
		tv_title = (TextView)listView.findViewById(R.id.app_title);
		tv_title.setText(getString(R.string.search_result));
		listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.complex_list_more_footer, null));
		
		btnDataMore = (Button)listView.findViewById(R.id.app_more);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras with a "params" string, which showSearchResult
		// splits.
		mParams = extras.getString("params");
		
		moreVenues = new ArrayList<Map<String, Object>>();
		venueList = new ArrayList<Map<String, Object>>();
		mAdapter = new VenueListAdapter(this, venueList,
				R.layout.list_venue,
    			new String[] {"list_img", "list_title", 
    			"list_info", "list_other", "list_card", "list_menu", "list_level" },
                new int[] {R.id.list_img, R.id.list_title,
    	    	R.id.list_info, R.id.list_other, R.id.list_card, R.id.list_menu, R.id.list_level });
    	listView.setAdapter(mAdapter);
    	// The first page is requested right away with start 0 and count 10.
    	showSearchResult();
    	
    	// positions are offset by one because of the header view
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 跳过表头和表尾
				if (arg2 < 1 || arg2 > venueList.size()) {
					return;
				}
				Intent intent = new Intent();
				Bundle bundle=new Bundle();
				// Position 1 is the first venue, so arg2 1 reads venueList.get(0); the "list_id"
				// and "list_other" entries must be non-null or toString throws.
				bundle.putString("venue_id", venueList.get(arg2-1).get("list_id").toString());
				bundle.putString("distance", venueList.get(arg2-1).get("list_other").toString());
				intent.putExtras(bundle);
				intent.setClass(SearchResultActivity.this, VenueActivity.class);
				SearchResultActivity.this.startActivity(intent);
			}
    	   });
    	   listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// 跳过表头和表尾
					if (arg2 < 1 || arg2 > venueList.size()) {
						return false;
					}
					mCom.checkinBox(venueList.get(arg2-1).get("list_id").toString(),
							venueList.get(arg2-1).get("list_title").toString(), dialogListener);
					// Returning true consumes the long press, so no click is fired after it.
					return true;
				}
	       });
    	   
    	btnDataMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// mStart moved on when the last page came. After a first page the request is
				// start 10, count 10.
				showSearchResult();
			}
		});
	}
	
	public void showSearchResult() {
		mCom.showProgressDialog("正在获取搜索结果");
		new Thread() {
			public void run() {
				// Example: "q=cafe&city" gives {q=cafe}, because a piece without "=" is dropped;
				// "a=b=c" keeps only "b" as the value.
				String[] text = mParams.split("&");
				Map<String, Object> map_param = new HashMap<String, Object>();
				for(String str : text) {
					String[] text2 = str.split("=");
					String key = "";
					String value = "";
					
					if(text2.length>1){
						key = text2[0];
						value = text2[1];
						map_param.put(key, value);
					}
				}
				
				// Put after parsing, so these override any start or count given in params.
				map_param.put("start", mStart);
				map_param.put("count", mCount);
				
				// The old page was already copied into venueList, so clearing it removes nothing
				// from the screen.
				if (moreVenues != null) moreVenues.clear();
				moreVenues = venues.getNearVenues(map_param);
				Message message = new Message();
				message.what = 257;
				mHandler.sendMessage(message);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, a 257 message from a fetch still running returns at the mCom check.
		if (mCom != null) {
			if (mCom.mProgressDialog != null) {
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			mCom = null;
		}
	}
}
