package com.syremex.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.syremex.domain.Venue;
import com.syremex.domain.VenueCommentListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the replies to one pass-info record, fetched in pages, with a footer button that appends
 * the next page.
 */
public class VenueCommentActivity extends Activity{
	private int pass_info_id;				//路过信息ID
	private Venue venues;						//场所类
	private TextView tv_title;
	private Button btnMore;
	private ListView list_view;
	private List<Map<String, Object>> data_list;
	private VenueCommentListAdapter mAdapter;
	private Common mCom;
	/**
	 * mStart is the offset of the next page and mCount is the page size. It moves on only when a
	 * page came: after the first page and two more, mStart is 30.
	 */
	private int mStart = 0,mCount = 10;
	private ImageButton btn_home,btn_search;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.venue_comment);
        
        Intent intent = this.getIntent();					//接收Bundle
        Bundle bunde = intent.getExtras();
        // pass_info_id arrives as a decimal string. Without extras or without the key it falls
        // back to 1.
        if( bunde != null && bunde.getString("pass_info_id") != null ){
        	pass_info_id = Integer.parseInt(bunde.getString("pass_info_id"));
        } else {
        	pass_info_id = 1;
        }
        
        mCom = new Common(this);
		venues = new Venue(this);								//创建场所类
        
        btn_home = (ImageButton)findViewById(R.id.app_home);					//主页
        btn_search = (ImageButton)findViewById(R.id.app_search);				//搜索
        
        tv_title = (TextView)findViewById(R.id.app_title);
        tv_title.setText(getString(R.string.venue_comment_title));
        
        /***************** 列表编辑 *****************/
        list_view = (ListView)findViewById(R.id.venue_comment);		//先添加底部控件，再绑定Adapter
        list_view.addFooterView(LayoutInflater.from(this).inflate(R.layout.complex_list_more_footer, null));
        // The button lives in the footer, so it is looked up through the list view.
        btnMore = (Button)list_view.findViewById(R.id.app_more);
        
        data_list = new ArrayList<Map<String, Object>>();
        mAdapter = new VenueCommentListAdapter(this, data_list);
        list_view.setAdapter(mAdapter);
        
        // This runs on the calling thread, so the screen waits for the first page.
        getPassInfoReply();		//获取数据
        
        if( data_list != null ){
        	//图片点击处理
        	list_view.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
					// 跳过表尾
					if (index >= data_list.size()) {
						return;
					}
					// A reply without a photo carries "null" or an empty string. Either one skips
					// the enlarged view.
					String data_url = data_list.get(index).get("list_photo_url").toString();
					if( !data_url.equals("null") && !data_url.equals("") ){
						mCom.showBigPhoto(data_url);
					}
				}
        	});
        }
        
        /**************** 按钮点击监听器 ******************/
        btn_home.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				startActivity(new Intent( VenueCommentActivity.this, MainActivity.class));
				finish();
			}
        });
    	
        btn_search.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
        });
        
        /******** 底部更多器 *********/
        btnMore.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// getPassInfoReply moves the offset on once a page came. The first tap asks for
				// items 10 to 19.
				getPassInfoReply();
			}
        });
    }
    
    /********************** 获取回复列表 ******************************/
    public void getPassInfoReply() {
    	// New replies are appended to the list instead of replacing it. A null result leaves the
    	// list, adapter and offset unchanged.
    	List<Map<String, Object>> moreReplies = venues.getVenuePassInfoReply(pass_info_id, mStart, mCount);
		if(moreReplies != null){
			for (int i = 0; i < moreReplies.size(); i++) {
				data_list.add(moreReplies.get(i));
			}
			mAdapter.notifyDataSetChanged();			// 通知listView刷新
			mStart += mCount;					// 开始序号累加
		}
	}
    
    /********************* 回收资源 ******************************/
    protected void onDestroy() {
    	super.onDestroy();
    	if( mCom != null ){
    		mCom = null;
    	}
    	// The list reference is cleared once the screen is destroyed.
    	data_list = null;
    }
}
