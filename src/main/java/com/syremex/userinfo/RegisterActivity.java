/*
 * Collects registration details, checks them locally, then submits them through Common and reacts
 * to the reply. The upload button starts CameraActivity for a result. onActivityResult stores the
 * returned icon URL in mFaceIconUrl and shows the image, and submit later sends that URL with the
 * other fields. The provision button opens ProvisionActivity for the terms text.
 */
package com.syremex.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syremex.CameraActivity;
import com.syremex.LoginActivity;
import com.syremex.R;
import com.syremex.domain.AsyncImageLoader;
import com.syremex.domain.AsyncImageLoader.ImageCallback;
import com.syremex.domain.Common;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends Activity {

	private TextView tv_title;

	private ImageButton btn_search;

	private Button btn_submit;
	private Button btn_provision;
	private Button btnUploadIcon;

	private ImageView imgViewUserIcon;

	private EditText et_email;
	private EditText et_name;
	private EditText et_pwd;
	private EditText et_pwd_repeate;

	/**
	 * Null until the camera screen returns an icon_url, so a registration without a photo sends a
	 * null icon_url.
	 */
	private String mFaceIconUrl;

	private Common mCom;

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	final static private int INTENT_CAMERA_REQ = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.register);

		mCom = new Common(this);

		btn_search = (ImageButton) findViewById(R.id.app_search);
		tv_title = (TextView) findViewById(R.id.app_title);

		et_email = (EditText) findViewById(R.id.register_email);
		et_name = (EditText) findViewById(R.id.register_name);
		et_pwd = (EditText) findViewById(R.id.register_pwd);

		et_pwd_repeate = (EditText) findViewById(R.id.register_pwd_r);

		btn_submit = (Button) findViewById(R.id.register_submit);
		btn_provision = (Button) findViewById(R.id.register_provision);
		btnUploadIcon = (Button) findViewById(R.id.register_upload_icon);
		imgViewUserIcon = (ImageView) findViewById(R.id.register_user_icon);

		tv_title.setText(getString(R.string.register_title));

		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent unless CheckParam passes; its field errors stay visible on the
				// form.
				if (CheckParam()) {
					Map<String, Object> map_param = new HashMap<String, Object>();
					map_param.put("name", et_name.getText().toString());
					// The entered name is sent as both name and nick_name.
					map_param.put("nick_name", et_name.getText().toString());
					map_param.put("email", et_email.getText().toString());
					// Only the MD5 of the password is sent. The repeat field is used just for the
					// match check.
					map_param.put("crypted_password",
							Common.getMD5(et_pwd.getText().toString()));
					map_param.put("icon_url", mFaceIconUrl);

					// Called directly in the click handler, so the reply is handled before the
					// click returns.
					String response = mCom.userRegister(map_param);

					if (response != null) {
						// "OK" moves to LoginActivity and finishes this screen, so back does not
						// return to the form. "exist this user" gets its own message, and any
						// other reply or null shows the generic error.
						if (response.equals("OK")) {
							mCom
									.msg(getString(R.string.register_success));
							startActivity(new Intent(RegisterActivity.this,
									LoginActivity.class));
							finish();
						} else if (response.equals("exist this user")) {
							mCom.msg(getString(R.string.register_error_exist));
						} else {
							mCom.msg(getString(R.string.register_error));
						}
					} else {
						mCom.msg(getString(R.string.register_error));
					}

				}
			}
		});

		btn_provision.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this,
						ProvisionActivity.class));
			}
		});

		btnUploadIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 打开拍照界面上传头像
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("source", "register");
				intent.putExtras(bunde);
				intent.setClass(RegisterActivity.this, CameraActivity.class);
				startActivityForResult(intent, INTENT_CAMERA_REQ);
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mCom.adSearchVenue();
			}

		});

	}

	/**
	 * Runs every check rather than stopping at the first, so all failing fields are marked at
	 * once. For example, an empty name and mismatched passwords both get errors, and the result is
	 * false.
	 */
	private boolean CheckParam() {
		boolean flag = true;

		if (et_name.getText().toString().length() == 0) {
			et_name.setError(getString(R.string.register_null_name));
			flag = false;
		}

		if (et_pwd.getText().toString().length() == 0) {
			et_pwd.setError(getString(R.string.register_null_pwd));
			flag = false;
		} else {
			// The match is only compared when a password was entered, so an empty password reports
			// the empty error rather than a mismatch.
			if (!et_pwd.getText().toString().equals(
					et_pwd_repeate.getText().toString())) {
				et_pwd.setError(getString(R.string.register_error_pwd));
				flag = false;
			}

		}

		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_CAMERA_REQ:
			// Acts only when the returned intent carries icon_url. A return without it leaves the
			// previous URL and image in place.
			if (data != null && data.getStringExtra("icon_url") != null) {
				mFaceIconUrl = data.getStringExtra("icon_url");
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				// loadDrawable may hand back an image at once, which is shown directly below.
				// Otherwise the callback sets the view when loading finishes.
				Drawable cachedImage = asyncImageLoader.loadDrawable(
						mFaceIconUrl, new ImageCallback() {
							public void imageLoaded(Drawable imageDrawable) {
								imgViewUserIcon.setImageDrawable(imageDrawable);
							}
						});
				if (cachedImage != null) {
					imgViewUserIcon.setImageDrawable(cachedImage);
				}

			}

			break;
		default:
			break;
		}
	}
}
