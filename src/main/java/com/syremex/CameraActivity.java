/*
 * Lets the user take a picture or pick one from the media store, shows a reduced preview, then
 * acts on the launching intent's extras. Both buttons start an activity for result.
 * onActivityResult turns the reply into a file path through getPhotoFile or getPath. upload then
 * sends that path through the shared API object and gives back a URL or null.
 */
package com.syremex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.syremex.domain.API;
import com.syremex.domain.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 拍照或从相册选取照片并显示，然后按传入的参数处理：
 * source 为 register/update 时上传头像，返回 icon_url；
 * 有 share 时返回照片路径 source_file；
 * type 为 "1" 时（路过中某点拍照，value 为点id）上传到当前路过并关闭。
 */
public class CameraActivity extends Activity {

	/**
	 * Request codes let onActivityResult tell a camera reply from a gallery reply.
	 */
	private static final int CAMERA_REQ = 1;
	private static final int PICK_REQ = 2;

	private Common mCom;
	private ImageView imv_photo;
	private Bundle mExtras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.album_view);

		mCom = new Common(this);
		// After these lines mExtras is never null, so later getString calls need no check and a
		// missing key simply reads as null.
		mExtras = getIntent().getExtras();
		if (mExtras == null) {
			mExtras = new Bundle();
		}

		imv_photo = (ImageView) findViewById(R.id.imv_album_view);
		Button btn_camera = (Button) findViewById(R.id.app_photo);
		Button btn_album = (Button) findViewById(R.id.album_view_01);

		//拍照
		btn_camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes straight into getPhotoFile(); the name is fixed, so each
				// capture replaces the previous one.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
				startActivityForResult(intent, CAMERA_REQ);
			}
		});

		//从相册选取
		btn_album.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_REQ);
			}
		});
	}

	//拍照保存的文件
	private File getPhotoFile() {
		return new File(getExternalFilesDir(null), "photo.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or pick returns here with no message.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == CAMERA_REQ) {
			// For a capture the path is the file passed as EXTRA_OUTPUT, so the returned intent is
			// not needed and may be null.
			path = getPhotoFile().getAbsolutePath();
		} else if (requestCode == PICK_REQ && data != null && data.getData() != null) {
			path = getPath(data.getData());
		}
		if (path == null) {
			mCom.msg("获取照片失败");
			return;
		}

		//缩小显示
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of each side, which is a sixteenth of the pixels: a 2048x1536 photo
		// is shown as 512x384.
		options.inSampleSize = 4;
		imv_photo.setImageBitmap(BitmapFactory.decodeFile(path, options));

		// The extras are checked in this order, so source wins over share and share wins over
		// type. With none of them set, the preview stays and the activity remains open.
		String source = mExtras.getString("source");
		if ("register".equals(source) || "update".equals(source)) {
			//上传头像
			String url = upload(path, "0");
			if (url == null) {
				mCom.msg("头像上传失败");
				return;
			}
			Intent result = new Intent();
			result.putExtra("icon_url", url);
			setResult(RESULT_OK, result);
			finish();
		} else if (mExtras.getString("share") != null) {
			//分享的照片
			Intent result = new Intent();
			result.putExtra("source_file", path);
			setResult(RESULT_OK, result);
			finish();
		} else if ("1".equals(mExtras.getString("type"))) {
			//上传到当前路过
			String url = upload(path, String.valueOf(mCom.global.getCurrentPassInfoId()));
			if (url == null) {
				mCom.msg("照片上传失败");
			} else {
				mCom.msg(getString(R.string.app_upload_single_photo));
			}
			// Closes whether or not the upload worked, unlike the avatar case, which stays open on
			// failure.
			finish();
		}
	}

	//content Uri 从媒体库查文件路径，file Uri 直接取路径
	private String getPath(Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor c = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// A null cursor or a cursor with no row leaves path null, which the caller reports as a
		// failure.
		if (c != null) {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
			c.close();
		}
		return path;
	}

	//上传照片，返回照片的url，失败返回null
	private String upload(String path, String passInfoId) {
		Map<String, Object> map_param = new HashMap<String, Object>();
		// host_user_id falls back to 0 when no user is logged in.
		map_param.put("host_user_id", mCom.getTokenUser() == null ? 0 : mCom.getTokenUser().getId());
		map_param.put("pass_info_id", passInfoId);
		map_param.put("src_file_name", path);
		API api = mCom.global.getAPI(this);
		String url = api.uploadSinglePhoto(map_param);
		// A literal "error" reply is treated the same as no reply.
		if (url == null || url.equals("error")) {
			return null;
		}
		return url;
	}
}
