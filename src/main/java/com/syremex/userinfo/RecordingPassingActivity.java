/*
 * Sets up the footprint layout with its more footer and wires only the new-land button. That
 * button starts NewLandActivity on top of this screen.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syremex.R;
import com.syremex.venue.NewLandActivity;

public class RecordingPassingActivity extends Activity {

	private ListView listView;
	private ImageButton btn_newland;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_passing);

		btn_newland = (ImageButton) findViewById(R.id.app_newland);
		listView = (ListView) findViewById(R.id.user_passing);
		// Adds the same more footer that PassingActivity uses, so this screen's list has the same
		// layout.
		listView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.complex_list_more_footer, null));
		
		btn_newland.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Opens NewLandActivity without finishing, so back returns here.
				startActivity(new Intent(RecordingPassingActivity.this,
						NewLandActivity.class));
			}
		});
	}
	
}
