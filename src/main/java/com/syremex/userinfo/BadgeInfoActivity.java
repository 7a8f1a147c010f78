/*
 * Shows one badge's title, channel text and image, taken from the extras image_url, image_title
 * and badge_channel plus an optional title. A supplied title replaces the default heading and
 * hides the badge ad block; otherwise the default heading shows along with the ad. The image comes
 * from AsyncImageLoader: a drawable returned at once is shown directly, else a placeholder shows
 * until the callback sets the loaded one.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.AsyncImageLoader;
import com.syremex.domain.AsyncImageLoader.ImageCallback;
import com.syremex.domain.Common;

/**
 * @Description 徽章详细页
 * 
 * */
public class BadgeInfoActivity extends Activity {

	private TextView tv_title, tv_badge_title, tv_badge_channel;
	private ImageButton btn_search,btn_home;
	private ImageView iv_img;
	/**
	 * Both are assigned in onCreate from the launching intent: "" when there are no extras,
	 * otherwise whatever getString returns.
	 */
	private String image_title, image_url;
	/**
	 * The "" initializer is always overwritten in onCreate, which stores null when a non-empty
	 * bundle lacks badge_channel.
	 */
	private String badge_channel = "";
	

	private Common mCom;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.badge_info);
		mCom = new Common(this);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// A missing or empty bundle gives "" for all three strings. A non-empty bundle that lacks one
		// of the keys gives null from getString for that key.
		image_url = (bundle == null || bundle.isEmpty()) ? "" : bundle.getString("image_url");
		image_title = (bundle == null || bundle.isEmpty()) ? "" : bundle.getString("image_title");
		badge_channel = (bundle == null || bundle.isEmpty()) ? "" : bundle
				.getString("badge_channel");

		tv_title = (TextView) findViewById(R.id.app_title);
		tv_badge_title = (TextView) findViewById(R.id.badge_title);
		tv_badge_channel = (TextView) findViewById(R.id.badge_channel);
		iv_img = (ImageView) findViewById(R.id.badge_img);
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		LinearLayout layBadgeAd=(LinearLayout)findViewById(R.id.badge_ad);
		//传入标题时使用该标题并隐藏徽章广告
		if(bundle.containsKey("title")){
			tv_title.setText(bundle.getString("title"));
			layBadgeAd.setVisibility(View.GONE);
		}else{
			tv_title.setText(getString(R.string.user_badge_info_title));
			layBadgeAd.setVisibility(View.VISIBLE);
		}
		tv_badge_title.setText(image_title);
		tv_badge_channel.setText(badge_channel);
		// 异步加载图片
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		// The return value decides the first picture: null shows the b_null placeholder, anything
		// else is shown at once; the callback also sets iv_img whenever it fires.
		Drawable cacheImg = asyncImageLoader.loadDrawable(image_url,
				new ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						iv_img.setImageDrawable(imageDrawable);
					}
				});
		if (cacheImg == null) {
			iv_img.setImageResource(R.drawable.b_null);
		} else {
			iv_img.setImageDrawable(cacheImg);
		}
		btn_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Unlike the badge switch buttons, home does not finish this page, so back returns
				// here.
				startActivity(new Intent(BadgeInfoActivity.this,MainActivity.class));
			}
		});
		btn_search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}

}
