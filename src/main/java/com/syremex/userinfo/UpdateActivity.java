/*
 * Edits the profile of the user named in the launch intent. onCreate loads that user's UserInfo
 * through User and fills the nickname, email and phone fields. Submit validates the new-password
 * pair with CheckData, sends the fields through Common.userUpdate, shows a message for the reply
 * and moves on to InfoActivity. The camera flow mirrors registration: CameraActivity returns an
 * icon_url, which is kept in mFaceIconUrl, shown in the image view and sent with the next submit.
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
import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.AsyncImageLoader;
import com.syremex.domain.AsyncImageLoader.ImageCallback;
import com.syremex.domain.Common;
import com.syremex.domain.User;
import com.syremex.domain.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends Activity {

	private ImageButton btn_search;
	private ImageButton btn_home;

	private Button btn_submit;
	private Button btnUploadIcon;

	private EditText et_nick;
	private EditText et_email;
	private EditText et_phone;
	private EditText tv_pwd_o;
	private EditText tv_pwd_n;
	private EditText tv_pwd_r;

	private TextView tv_title;

	private ImageView imgViewUserIcon;

	private Common mCom;

	private User user;
	private int user_id;
	private UserInfo info;
	/**
	 * Starts empty rather than null, so a submit without a new photo sends an empty icon_url.
	 */
	private String mFaceIconUrl = "";

	final static private int INTENT_CAMERA_REQ = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.update);

		mCom = new Common(this);
		user = new User(this);

		// 获得传递过来的参数
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// No extras means user id 1; otherwise the "user_id" string extra is parsed as an int.
		user_id = (bunde == null || bunde.isEmpty()) ? 1 : Integer.parseInt(bunde.getString(
				"user_id").toString());

		// The same id is passed for both arguments, loading the user's own record. The fields
		// filled below read from it.
		info = user.getUserInfo(user_id, user_id);

		btn_search = (ImageButton) findViewById(R.id.app_search);
		btn_home = (ImageButton) findViewById(R.id.app_home);
		btn_submit = (Button) findViewById(R.id.update_submit);
		btnUploadIcon = (Button) findViewById(R.id.update_upload_icon);

		imgViewUserIcon = (ImageView) findViewById(R.id.update_user_icon);

		et_nick = (EditText) findViewById(R.id.update_nick);
		et_email = (EditText) findViewById(R.id.update_mail);
		et_phone = (EditText) findViewById(R.id.update_phone);

		tv_pwd_o = (EditText) findViewById(R.id.update_pwd_o);
		tv_pwd_n = (EditText) findViewById(R.id.update_pwd_n);
		tv_pwd_r = (EditText) findViewById(R.id.update_pwd_r);

		tv_title = (TextView) findViewById(R.id.app_title);

		tv_title.setText(getString(R.string.user_update_title));
		et_nick.setText(info.getNick());
		et_email.setText(info.getMail());
		et_phone.setText(info.getPhone());

		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CheckData()) {
					String response;
					Map<String, Object> map_param = new HashMap<String, Object>();
					// The id is held as an int but sent as a string.
					map_param.put("user_id", String.valueOf(user_id));
					map_param.put("nick_name", et_nick.getText().toString());
					map_param.put("email", et_email.getText().toString());
					map_param
							.put("phone_number", et_phone.getText().toString());
					map_param.put("icon_url", mFaceIconUrl);
					// Only the repeat field is hashed, and CheckData has already matched it
					// against the new-password field. When both fields are empty, an empty
					// crypted_password is sent instead.
					if (tv_pwd_r.getText().toString().length() > 0)
						map_param.put("crypted_password", Common.getMD5(tv_pwd_r.getText()
								.toString()));
					else
						map_param.put("crypted_password", "");

					response = mCom.userUpdate(map_param);

					if (response != null) {
						// "OK" reports success. Any other non-null reply is shown as the
						// already-existing message, and null as the error message.
						if (response.equals("OK"))
							mCom
									.msg(getString(R.string.user_update_success));
						else
							mCom
									.msg(getString(R.string.user_update_existed));
					} else {
						mCom.msg(getString(R.string.user_update_error));
					}

					// Runs whatever the reply was, so the user always lands on InfoActivity and
					// this screen is finished.
					startActivity(new Intent(UpdateActivity.this, InfoActivity.class));
					finish();
				}
			}
		});

		btnUploadIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 打开拍照界面上传头像
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("source", "update");
				intent.putExtras(bunde);
				intent.setClass(UpdateActivity.this, CameraActivity.class);
				startActivityForResult(intent, INTENT_CAMERA_REQ);
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mCom.adSearchVenue();

			}

		});

		btn_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(UpdateActivity.this,
						MainActivity.class));
			}
		});
	}

	/**
	 * Passes when both new-password fields are empty or both are equal. Example: new "abc" with an
	 * empty repeat fails and marks the new field. Two empty fields pass and lead to an empty
	 * crypted_password.
	 */
	private boolean CheckData() {
		boolean flag = true;

		if (tv_pwd_n.getText().toString().length() > 0 || tv_pwd_r.getText().toString().length() > 0) {
			if (!tv_pwd_n.getText().toString().equals(
					tv_pwd_r.getText().toString())) {
				tv_pwd_n.setError(getString(R.string.user_update_pwd_error));
				flag = false;
			}
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_CAMERA_REQ:
			// Same handling as registration: only a returned intent carrying icon_url changes the
			// stored URL and the shown image.
			if (data != null && data.getStringExtra("icon_url") != null) {
				mFaceIconUrl = data.getStringExtra("icon_url");
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				// A non-null return is an image available at once and is shown directly. Otherwise
				// the callback sets the view when loading completes.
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
