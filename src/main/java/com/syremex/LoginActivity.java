/*
 * Validates a user name and password, then checks them on a background thread through
 * Common.checkLogin using the MD5 of the password. The result is posted as a message to a
 * main-thread Handler. On success it may save the user's details, records login type 0 and opens
 * MainActivity. On failure it reports either a network error or wrong credentials. Other buttons
 * open the about, register and password-recovery screens. onDestroy clears mCom, and the handler
 * checks this so that a result arriving after the screen has closed is ignored.
 */
package com.syremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syremex.domain.Common;
import com.syremex.domain.UserInfo;
import com.syremex.userinfo.GetPwdActivity;
import com.syremex.userinfo.RegisterActivity;

public class LoginActivity extends Activity {
	private EditText et_uname;
	private EditText et_upwd;
	private CheckBox cb_checkbox;
	private Button btn_login;
	private Button btn_register;
	private Button btn_getpwd;
	private Button btn_otherlogin;
	private ImageButton btn_aboutus;
	private TextView tv_title;

	private Common mCom;

	/**
	 * These are the what-codes the login thread sends to mHandler. They only need to differ from
	 * each other.
	 */
	private static final int LOGINSUCCESS = 0x0101;
	private static final int LOGINFAILURE = 0x0102;
	private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.login);

		mCom = new Common(LoginActivity.this);

		btn_login = (Button) findViewById(R.id.main_submit);
		btn_register = (Button) findViewById(R.id.main_register);
		btn_getpwd = (Button) findViewById(R.id.main_getpwd);
		btn_otherlogin = (Button) findViewById(R.id.main_otherlogin);
		btn_aboutus = (ImageButton) findViewById(R.id.main_about);
		et_uname = (EditText) findViewById(R.id.main_username);
		et_upwd = (EditText) findViewById(R.id.main_userpwd);
		cb_checkbox = (CheckBox) findViewById(R.id.main_save);
		tv_title = (TextView) findViewById(R.id.app_title);

		tv_title.setText(getString(R.string.app_welcome));

		

		// The handler is created on the UI thread, so handleMessage runs there. That lets it touch
		// views and start activities for the worker thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mCom == null) return;	// 界面已关闭
				switch (msg.what) {
				case LOGINSUCCESS:
					// 判断是否保存登录信息
					if (cb_checkbox.isChecked()) {
						UserInfo info = mCom.getTokenUser();
						// Each value is written with its own edit and commit, so each write
						// finishes before the next one starts. The numeric id is stored as a
						// string.
						SharedPreferences sp = getSharedPreferences("userinfo",
								MODE_PRIVATE);
						// 通过Key值保存一组信息到一个指定文件中
						sp.edit()
								.putString("user_id", String.valueOf(info.getId()))
								.commit();
						sp.edit().putString("user_name", info.getName())
								.commit();
						// 只保存密码的MD5，不保存明文
						sp.edit().putString("user_pwd",
								Common.getMD5(et_upwd.getText().toString())).commit();
					}
					mCom.hideProgressDiaglog();
					// 设置用户登录状态
					mCom.global.setLoginType(0);
					mCom.msg(getString(R.string.main_login_success));
					startActivity(new Intent(LoginActivity.this,
							MainActivity.class));
					// Finishing here means pressing back in MainActivity does not return to the
					// login form.
					LoginActivity.this.finish();
					break;
				case LOGINFAILURE:
					mCom.hideProgressDiaglog();
					// Both network problems and rejected credentials arrive as LOGINFAILURE. The
					// current network state is checked afterwards to pick the message, and the
					// user is sent to wireless settings only when there is no network.
					if (!mCom.checkNetwork()) {
						mCom.msg(getString(R.string.loading_network_error));
				        //跳转到网络设置页面
				        Intent myIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				        startActivity(myIntent);
					} else {
						mCom.msg(getString(R.string.main_login_error));
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CheckLoin()) {
					final String uname = et_uname.getText().toString();
					final String upwd = et_upwd.getText().toString();
					

					// The progress dialog is shown before the thread starts. Both handler branches
					// hide it, so every outcome closes it.
					mCom.showProgressDialog("登录中");
					// checkLogin runs off the UI thread. Its outcome reaches the screen only
					// through mHandler, never by touching views from this thread.
					new Thread() {
						public void run() {
							Message message = new Message();
							// The password is hashed before checking. The same MD5 form is what
							// gets saved on success.
							if (mCom.checkLogin(uname, Common.getMD5(upwd))) {// 检测登录信息是否正确
								message.what = LOGINSUCCESS;
							} else {
								message.what = LOGINFAILURE;
							}
							mHandler.sendMessage(message);
						}
					}.start();
				}
			}
		});

		btn_aboutus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, AboutActivity.class));
			}
		});

		btn_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,
						RegisterActivity.class));
			}
		});

		btn_getpwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,
						GetPwdActivity.class));
			}
		});

		btn_otherlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The state of the save checkbox is forwarded so OtherLoginActivity receives it.
				// This screen then finishes, as it does after a normal login.
				bundle.putBoolean("is_save_login_info", cb_checkbox.isChecked());
				intent.putExtras(bundle);
				intent.setClass(LoginActivity.this, OtherLoginActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}
		});

	}

	/**
	 * 做一些简单的登录判断
	 */
	private boolean CheckLoin() {
		// The name is checked first, so only one error shows at a time. Only an empty field fails:
		// a name of two spaces has length 2 and passes.
		if (et_uname.getText().toString().length() == 0) {
			et_uname.setError(getString(R.string.main_null_username));
			return false;
		}
		if (et_upwd.getText().toString().length() == 0) {
			et_upwd.setError(getString(R.string.main_null_userpwd));
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is consumed (returns true) and replaced by a confirmation dialog. Cancel simply
		// closes the dialog and leaves the screen open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog exitDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_more_exit))
					.setPositiveButton(getString(R.string.app_submit),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// toggleGPS is called only when checkGPS reports true.
									if(mCom.checkGPS()){
										// 关闭GPS功能
										mCom.toggleGPS();
									}
									LoginActivity.this.finish();
								}
							})
					.setNegativeButton(getString(R.string.app_cancel), null)
					.create();
			exitDialog.show();
			
			return true;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it is not left attached to a destroyed window. Setting mCom
		// to null is the signal that handleMessage checks to drop late login results.
		if (mCom != null) {
			if (mCom.mProgressDialog != null) {
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			mCom = null;
		}
	}
	
	
}
