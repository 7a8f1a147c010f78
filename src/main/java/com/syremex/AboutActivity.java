/*
 * Shows a full-screen, title-less screen whose text view is filled with the "about" string from
 * the JSON object returned by the API's aboutus call. The search button hands off to the shared
 * Common helper. aboutus is called directly inside onCreate, so the text is set before the screen
 * first appears.
 */
package com.syremex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syremex.domain.API;
import com.syremex.domain.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
	private JSONObject about;
	private TextView tv_about;
	private TextView tv_title;

	private ImageButton btn_search;
	private Common mCom;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.about);
        mCom = new Common(this);
        tv_title = (TextView)findViewById(R.id.app_title);
        tv_about = (TextView)findViewById(R.id.about);
		btn_search = (ImageButton) findViewById(R.id.app_search);
        tv_title.setText(getString(R.string.app_about));
       
		API api = mCom.global.getAPI(AboutActivity.this);
        about = api.aboutus();
        
        // Any failure leaves the text empty instead of crashing the screen. A missing "about" key
        // raises JSONException, and a null result from aboutus raises a NullPointerException that
        // the general catch handles.
        try {
        	String content = about.getString("about");
        	tv_about.setText(content);
        }catch (JSONException e) {
        	e.printStackTrace();
        	tv_about.setText("");
		}catch (Exception e) {
			e.printStackTrace();
			tv_about.setText("");
		}
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});
    }

  
}
