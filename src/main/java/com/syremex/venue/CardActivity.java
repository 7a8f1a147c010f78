/*
 * Shows one venue's membership-card discounts. It reads the venue id from the launching intent and
 * asks Venue.getVenueCards for that venue on behalf of the token user, then fills two sections
 * from the result. The "yagao" entry fills a single text, and the "yacol" entry is a map of price
 * fields. Either section is hidden when its key is absent. The header offers venue search and a
 * home button that returns to MainActivity and closes this screen.
 */
package com.syremex.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.Venue;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员卡折扣
 */
public class CardActivity extends Activity {
	private TextView tv_title;
	private ImageButton btn_home, btn_search;
	private LinearLayout lay_yagao,lay_yacol;
	private TextView tv_yagao,
	tv_yacol_public_price,tv_yacol_consumption_type,
	tv_yacol_card_price,
	tv_yacol_silver_price,
	tv_yacol_gold_price,
	tv_yacol_vip_price;
	private int venue_id;
	private Venue venue;
	private Common mCom;
	/**
	 * Result of the card query. It is replaced by an empty map when the query gives null, so the
	 * lookups below return null instead of throwing.
	 */
	private Map<String, Object> discount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.venue_discount);

		// 接收页面传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// Venue 1 is used when there are no extras or no "venue_id". A "venue_id" that is not
		// numeric makes this line throw.
		this.venue_id = bunde != null && bunde.getString("venue_id") != null ? Integer.parseInt(bunde
				.getString("venue_id")) : 1;

		mCom = new Common(CardActivity.this);
		venue = new Venue(CardActivity.this);

		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);

		// 优惠列表
		tv_yagao=(TextView) findViewById(R.id.discount_yagao);
		tv_yacol_public_price=(TextView) findViewById(R.id.discount_yacol_public_price);
		tv_yacol_card_price=(TextView) findViewById(R.id.discount_yacol_card_price);
		tv_yacol_silver_price=(TextView) findViewById(R.id.discount_yacol_silver_price);
		tv_yacol_gold_price=(TextView) findViewById(R.id.discount_yacol_gold_price);
		tv_yacol_vip_price=(TextView) findViewById(R.id.discount_yacol_vip_price);
		tv_yacol_consumption_type=(TextView) findViewById(R.id.discount_yacol_consumption_type);
		
		lay_yacol=(LinearLayout) findViewById(R.id.discount_yacol_wraper);
		lay_yagao=(LinearLayout) findViewById(R.id.discount_yagao_wraper);
		
		tv_title.setText(getString(R.string.venue_card_title));
		
		// 查询场馆折扣
		Map<String, Object> query = new HashMap<String, Object>();
		// The query carries the token user's id under "uid" and the venue id under "vid".
		query.put("uid", mCom.getTokenUser().getId());
		query.put("vid", venue_id);
		
		discount = venue.getVenueCards(query);
		if (discount == null) {	// 获取失败：两种优惠都隐藏
			discount = new HashMap<String, Object>();
		}
		// Read before the checks below. It stays null when the key is missing and is only used
		// inside the non-null branch.
		Map<String,Object> yacol=(Map<String,Object>)discount.get("yacol");
		if(discount.get("yagao")==null){
			lay_yagao.setVisibility(View.GONE);
		}else{
			tv_yagao.setText(discount.get("yagao").toString());
		}
		if(discount.get("yacol")!=null){
			// Each of these six keys must be in the yacol map, since calling toString on a missing
			// one throws.
			tv_yacol_public_price.setText(yacol.get("public_price").toString());
			tv_yacol_card_price.setText(yacol.get("cq_card_price").toString());
			tv_yacol_silver_price.setText(yacol.get("silver_card_price").toString());
			tv_yacol_gold_price.setText(yacol.get("gold_card_price").toString());
			tv_yacol_vip_price.setText(yacol.get("vip_card_price").toString());
			tv_yacol_consumption_type.setText(yacol.get("consumption_type").toString());
		}else{
			lay_yacol.setVisibility(View.GONE);
		}
		
		btn_search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

		btn_home.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CardActivity.this, MainActivity.class);
				startActivity(intent);
				// finish() drops this screen, so pressing back from MainActivity does not land
				// here.
				finish();
			}
		});
	}
}
