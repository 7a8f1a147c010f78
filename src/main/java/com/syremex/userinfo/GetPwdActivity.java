/*
 * Lets a user request a forgotten password by entering a user name and an email address. Submit
 * first runs CheckValue, which flags the first empty field. Only when both fields are filled does
 * it pass the two strings to Common.getPwd. On success it shows a message, opens MainActivity and
 * finishes; on failure it shows an error and stays on the form.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;

/**
 * 用户：找回密码
 */
public class GetPwdActivity extends Activity {
	
	private ImageButton btn_search, btn_passing;
	private Button btn_submit;
	private EditText et_uname, et_umail; 
	private TextView tv_title;
	private Common mCom;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏模式
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.getpwd);
		mCom = new Common(this);
		
		// 获取页面组件
		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_passing = (ImageButton) findViewById(R.id.app_passing);
		btn_submit = (Button) findViewById(R.id.getpwd_submit);
		et_uname = (EditText) findViewById(R.id.getpwd_name);
		et_umail = (EditText) findViewById(R.id.getpwd_mail);
		tv_title = (TextView) findViewById(R.id.app_title);
		
		// 设置标题
		tv_title.setText(getString(R.string.user_getpwd_title));
		
		// 添加事件
		btn_submit.setOnClickListener(new OnClickListener(){
			// getPwd is called directly inside the click, so the handler waits for its boolean
			// before choosing between the success and failure paths.
			@Override
			public void onClick(View v){
				//验证表单是否完整
				if (CheckValue()) {
					//验证是否存在
					boolean isSucc = mCom.getPwd(et_uname.getText().toString(), 
							et_umail.getText().toString());
					//如果成功，提示并返回主页；否则提示失败
					if(isSucc){
						mCom.msg(getResources().getString(R.string.user_getpwd_success));
						startActivity(new Intent( GetPwdActivity.this, MainActivity.class ));
						// Finishing after starting MainActivity removes this form from the back
						// stack, so Back does not return to it.
						GetPwdActivity.this.finish();
					}else{
						mCom.msg(getResources().getString(R.string.user_getpwd_error));
					}
				}
			}
		});
		
		btn_search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// The search button delegates entirely to the shared helper; this screen keeps no
				// search state of its own.
				mCom.adSearchVenue();
			}
		});
		
		btn_passing.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				startActivity(new Intent( GetPwdActivity.this, PassingActivity.class ));
			}
		});
	}
	
	/*
	 * 验证输入字段是否有效
	 */
	private boolean CheckValue () {
		// Fields are checked in order and the first empty one wins. With both fields empty, only
		// the name gets an error, and the mail error appears on the next submit.
		boolean is_ok = false;
		
		//用户名非空
		if(et_uname.getText().toString().length() == 0){
			et_uname.setError(getString(R.string.user_getpwd_null_name)); 
		}
		//邮箱非空
		else if(et_umail.getText().toString().length() == 0){
			et_umail.setError(getString(R.string.user_getpwd_null_mail)); 
		}else{
			// Only emptiness is tested, so any non-empty text, even a single space, passes.
			is_ok = true;
		}
		
		return is_ok;
	}
}
