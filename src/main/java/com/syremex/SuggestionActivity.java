/*
 * Shows a form for a suggestion title and content. On submit it checks both fields, sends them
 * with the token user's id through API.addUserSuggestion, and then either closes on success or
 * shows an error and stays open.
 */
package com.syremex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syremex.domain.API;
import com.syremex.domain.Common;

import java.util.HashMap;
import java.util.Map;

public class SuggestionActivity extends Activity {


	private TextView tv_title; 
	private Button btn_submit;
	private EditText et_title,et_content;
	private Common mCom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.suggestion);
		mCom=new Common(this);
		tv_title=(TextView)findViewById(R.id.app_title);
		btn_submit=(Button)findViewById(R.id.suggestion_submit);
		et_title=(EditText)findViewById(R.id.suggestion_title);
		et_content=(EditText)findViewById(R.id.suggestion_content);
		tv_title.setText(getString(R.string.app_suggestion));
		// The click handler waits for the boolean result of addUserSuggestion before choosing
		// between the success and error message.
		btn_submit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(CheckInput()){
					Map<String,Object>  map_param=new HashMap<String, Object>();
					map_param.put("uid",mCom.getTokenUser().getId());
					map_param.put("title",et_title.getText().toString());
					map_param.put("content",et_content.getText().toString());
					API api=new API(SuggestionActivity.this);
					boolean suggestionSuccess=api.addUserSuggestion(map_param);
					if(suggestionSuccess){
						mCom.msg(getString(R.string.suggestion_submit_success));
						finish();
					}
					else{
						mCom.msg(getString(R.string.suggestion_submit_error));
					}
				}
			}
		});
	}
	/**
	 * Tests the title before the content, so only the first empty field gets an error; for
	 * example, with both empty, only the title is marked. Whitespace-only text counts as filled.
	 */
	private boolean CheckInput(){
		boolean is_ok_submit=false;
		if(et_title.getText().toString().length()==0){
			et_title.setError(getString(R.string.suggestion_null_title));
		}
		else if(et_content.getText().toString().length()==0){
			et_content.setError(getString(R.string.suggestion_null_content));
		}
		else{
			is_ok_submit=true;
		}
		return is_ok_submit;
	}
}
