/*
 * Shows the static provision text screen opened from registration. A back button finishes it to
 * return to the caller, and a search button hands off to Common.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syremex.R;
import com.syremex.domain.Common;

public class ProvisionActivity extends Activity {

	private TextView tv_title;
	private ImageButton btn_search;
	private Button btn_back;

	/**
	 * Held only so the search button can call adSearchVenue.
	 */
	private Common mCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.provision);

		mCom = new Common(this);

		btn_search = (ImageButton) findViewById(R.id.app_search);
		tv_title = (TextView) findViewById(R.id.app_title);
		btn_back = (Button) findViewById(R.id.app_back);

		tv_title.setText(getString(R.string.register_provision_title));

		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing pops this screen and returns to whichever activity started it.
				finish();
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});

	}

}
