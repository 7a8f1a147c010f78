/*
 * Collects helpers that each screen builds around itself: thin accessors over the Global
 * application object, toasts and a reusable progress dialog, device checks, coordinate and hash
 * utilities, and login calls that set the current user. It also holds dialogs whose buttons call
 * the server API and then dismiss, the tracking-line calls, and posting to the sharing platforms.
 * All state lives in Global, so any Common from any screen sees the same user, location, tokens
 * and current line; only the progress dialog belongs to one instance. Several submit handlers read
 * the current user's id, so they need a logged-in user.
 */
package com.syremex.domain;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.syremex.AboutActivity;
import com.syremex.LoginActivity;
import com.syremex.R;
import com.syremex.SuggestionActivity;
import com.syremex.UserGuideActivity;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.SearchResultActivity;
import com.syremex.venue.VenueActivity;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 各界面共用的功能：登录、定位、提示、对话框（更多、搜索、签到、手动定位、路过设置、留言、大图）与分享。
 * context为调用的界面，对话框依附于它。
 */
public class Common {

	/**
	 * Cast from the application context, so every Common in the process shares one Global.
	 */
	public Global global;							//全局变量
	/**
	 * Created on the first showProgressDialog and reused afterwards; hide and dismiss leave the
	 * field set, so the same object comes back on the next show.
	 */
	public ProgressDialog mProgressDialog;			//进度框
	private Context context;

	public Common(Context context){
		this.context = context;
		// context.getApplicationContext() must be the Global class, or this cast throws
		// ClassCastException.
		this.global = (Global) context.getApplicationContext();
	}

	/**************** 全局变量 ******************/

	public Map<String, Object> getLocation(){
		// The map carries "lat" and "lon" entries, read by adSearchVenue, checkinBox and
		// mapNavigation; manuallyPosition writes Double values under the same keys.
		return global.getLoattion();
	}

	public void setLocation(Map<String, Object> location){
		global.setLocation(location);
	}

	public UserInfo getTokenUser(){
		return global.getTokenUser();
	}

	public void setTokenUser(UserInfo info){
		global.setTokenUser(info);
	}

	public boolean isRecording(){
		return global.isRecording();
	}

	public void setRunReCording(boolean flag){
		global.setRunRecording(flag);
	}

	public int getCurrentLineId(){
		return global.getCurrentLineId();
	}

	/**
	 * checkinBox calls length() on these token getters, so they must return "" rather than null
	 * for an unauthorized platform; logout writes exactly that value.
	 */
	public String getSinaWeiboAccessToken(){
		return global.getSinaWeiboAccessToken();
	}

	public void setSinaWeiboAccessToken(String token){
		global.setSinaWeiboAccessToken(token);
	}

	public String getSinaWeiboAccessTokenSecret(){
		return global.getSinaWeiboAccessTokenSecret();
	}

	public void setSinaWeiboAccessTokenSecret(String secret){
		global.setSinaWeiboAccessTokenSecret(secret);
	}

	public String getQQWeiboAccessToken(){
		return global.getQQWeiboAccessToken();
	}

	public void setQQWeiboAccessToken(String token){
		global.setQQWeiboAccessToken(token);
	}

	public String getQQWeiboAccessTokenSecret(){
		return global.getQQWeiboAccessTokenSecret();
	}

	public void setQQWeiboAccessTokenSecret(String secret){
		global.setQQWeiboAccessTokenSecret(secret);
	}

	public String getRenrenAccessToken(){
		return global.getRenrenAccessToken();
	}

	public void setRenrenAccessToken(String token){
		global.setRenrenAccessToken(token);
	}

	/**************** 提示 ******************/

	public void msg(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void showProgressDialog(String message){
		if (mProgressDialog == null){
			mProgressDialog = new ProgressDialog(context);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * hide keeps the dialog for reuse by the next showProgressDialog, while dismiss takes it off
	 * the screen; both do nothing before the first show.
	 */
	public void hideProgressDiaglog(){
		if (mProgressDialog != null){
			mProgressDialog.hide();
		}
	}

	public void dismissProgressDiaglog(){
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}

	/**************** 系统状态 ******************/

	//网络是否已连接
	public boolean checkNetwork(){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no active network, which counts as not
		// connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//GPS是否已打开
	public boolean checkGPS(){
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is tested; network location being enabled does not make this true.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	//打开位置设置界面，由用户开关GPS
	public void toggleGPS(){
		// Only opens the settings screen; the user's choice is not reported back, so checkGPS has
		// to be called again to see the new state.
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public boolean isServiceRunning(String className){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the fully qualified class name of each running service; Integer.MAX_VALUE asks
		// for the whole list.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)){
			if (info.service.getClassName().equals(className)){
				return true;
			}
		}
		return false;
	}

	/**************** 工具 ******************/

	/**
	 * 两点之间的距离（米）
	 */
	public double getDistance(GeoPoint p1, GeoPoint p2){
		float[] results = new float[1];
		// GeoPoint holds microdegrees, so each value is divided by 1E6; for example 39904200
		// becomes 39.9042. distanceBetween writes the distance in meters into results[0].
		Location.distanceBetween(p1.getLatitudeE6() / 1E6, p1.getLongitudeE6() / 1E6,
				p2.getLatitudeE6() / 1E6, p2.getLongitudeE6() / 1E6, results);
		return results[0];
	}

	public GeoPoint getGeoByLocation(Location location){
		// The reverse conversion truncates toward zero, so 39.90421239 becomes 39904212 and
		// anything finer than a microdegree is lost.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * 坐标对应的地址与城市，查不到时为空字符串
	 */
	public Map<String, String> getAddress(String lat, String lon){
		Map<String, String> map = new HashMap<String, String>();
		map.put("address", "");
		map.put("city", "");
		try {
			// A NumberFormatException from parsing or any geocoder error lands in the catch, so
			// the caller gets the defaults put above.
			List<Address> list = new Geocoder(context).getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
			if (list != null && list.size() > 0){
				Address address = list.get(0);
				// Only the first address line and the locality are used, each copied only when
				// present.
				if (address.getAddressLine(0) != null){
					map.put("address", address.getAddressLine(0));
				}
				if (address.getLocality() != null){
					map.put("city", address.getLocality());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public String getCurrentTime(){
		// Uses the device's default time zone and a 24-hour clock, so the time part reads like
		// 14:05:09.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 小写十六进制的MD5
	 */
	public static String getMD5(String str){
		StringBuilder sb = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			for (byte b : digest){
				// Masking with 0xff turns the signed byte into 0..255 and %02x pads it. A byte of
				// -1 becomes "ff" and 10 becomes "0a", giving 32 characters for the 16-byte
				// digest.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			// A failure in getInstance or getBytes happens before any append, so the result is
			// then an empty string.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**************** 用户 ******************/

	public boolean isLogin(){
		// No user and a user whose id is 0 or less both count as logged out.
		return getTokenUser() != null && getTokenUser().getId() > 0;
	}

	//pwd为密码的MD5，服务器只收MD5
	public boolean checkLogin(String name, String pwd){
		// The API returns the account id, and login treats any id above 0 as success.
		return login(global.getAPI(context).checkLogin(name, pwd), name);
	}

	//服务器认可的账号成为当前用户
	private boolean login(int id, String name){
		// An id of 0 or below returns false and leaves the current user unchanged.
		if (id > 0){
			// Prefers the full profile. If getUserInfo returns null, a minimal UserInfo holding
			// only the id and the typed name becomes the current user, so the login still
			// succeeds.
			UserInfo info = new User(context).getUserInfo(id, id);
			if (info == null){
				info = new UserInfo();
				info.setId(id);
				info.setName(name);
			}
			setTokenUser(info);
			return true;
		}
		return false;
	}

	public boolean checkOtherLogin(String userId, String userName, String source){
		int id = global.getAPI(context).checkOtherLogin(userId, userName, source);
		// Unlike login, never fetches the profile: the current user gets only the server id, the
		// third-party name and the platform as source.
		if (id > 0){
			UserInfo info = new UserInfo();
			info.setId(id);
			info.setName(userName);
			info.setSource(source);
			setTokenUser(info);
			return true;
		}
		return false;
	}

	public JSONObject autoRegister(){
		Map<String, Object> map_param = new HashMap<String, Object>();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String phone = tm.getLine1Number();
			// A null or empty number, like a missing permission, sends the request with no
			// phone_number key at all.
			if (phone != null && phone.length() > 0){
				map_param.put("phone_number", phone);
			}
		} catch (SecurityException e) {
			//没有读取手机号的权限
			e.printStackTrace();
		}
		return global.getAPI(context).autoRegister(map_param);
	}

	public String userRegister(Map<String, Object> map_param){
		return global.getAPI(context).userRegister(map_param);
	}

	public String userUpdate(Map<String, Object> map_param){
		return global.getAPI(context).userUpdate(map_param);
	}

	//找回密码的账号随即登录
	public boolean getPwd(String name, String mail){
		// Uses the same rule as checkLogin: a positive id from the API makes that account the
		// current user.
		return login(global.getAPI(context).getPwd(name, mail), name);
	}

	/**
	 * 回答的message.text为"OK"时添加成功，其余的回答表示已是好友
	 */
	public boolean addFriend(int uid, int fid){
		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("uid", uid);
		map_param.put("friend_id", fid);
		JSONObject answer = global.getAPI(context).addUserFriend(map_param);
		// A null answer is reported as a plain error, kept apart from the already-friends message
		// below.
		if (answer == null){
			msg(context.getString(R.string.user_add_friend_error));
			return false;
		}
		JSONObject message = answer.optJSONObject("message");
		if (message != null && "OK".equals(message.optString("text"))){
			msg(context.getString(R.string.user_add_friend_success));
			return true;
		}
		msg(context.getString(R.string.user_add_friend_error_hasdone));
		return false;
	}

	/**************** 对话框 ******************/

	private Dialog createDialog(int layout){
		// Every dialog uses the my_dialog style and can be closed with back, which skips submit
		// handlers but still fires any dismiss listener.
		Dialog dialog = new Dialog(context, R.style.my_dialog);
		dialog.setContentView(LayoutInflater.from(context).inflate(layout, null));
		dialog.setCancelable(true);
		return dialog;
	}

	//点击后关闭对话框
	private void closeOnClick(final Dialog dialog, int id){
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	//打开界面并关闭对话框
	private void openOnClick(final Dialog dialog, int id, final Class<?> cls, final String flag){
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, cls);
				if (flag != null){
					// The "flag" extra is added only when flag is non-null; the help entry passes
					// "help" this way.
					intent.putExtra("flag", flag);
				}
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
	}

	//更多
	public void moreDialog(){
		final Dialog dialog = createDialog(R.layout.dialog_more);
		openOnClick(dialog, R.id.app_more_about, AboutActivity.class, null);
		openOnClick(dialog, R.id.app_more_suggestion, SuggestionActivity.class, null);
		openOnClick(dialog, R.id.app_help, UserGuideActivity.class, "help");
		dialog.findViewById(R.id.app_more_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//注销：清除保存的账号、第三方账号及其token与当前用户
				SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				sp.edit().remove("user_id").remove("user_name").remove("user_pwd").commit();
				OtherUserDBHelper helper = new OtherUserDBHelper(context);
				for (OtherUserInfo other : helper.GetUserList()){
					helper.DeleteOtherUserInfo(other.getUserId());
				}
				helper.close();
				setSinaWeiboAccessToken("");
				setSinaWeiboAccessTokenSecret("");
				setRenrenAccessToken("");
				setQQWeiboAccessToken("");
				setQQWeiboAccessTokenSecret("");
				global.setOtherUserInfo(null);
				setTokenUser(null);
				dialog.dismiss();
				//只留下登录界面
				context.startActivity(new Intent(context, LoginActivity.class));
				// Runs after LoginActivity has been started.
				global.finishScreens();
			}
		});
		closeOnClick(dialog, R.id.app_cancel);
		dialog.show();
	}

	//高级搜索
	public void adSearchVenue(){
		final Dialog dialog = createDialog(R.layout.dialog_adsearch);
		final EditText et_keywords = (EditText) dialog.findViewById(R.id.search_keywork);
		final Spinner sp_keyword_type = (Spinner) dialog.findViewById(R.id.search_keyword_type);
		final Spinner sp_distance = (Spinner) dialog.findViewById(R.id.search_distance);
		final Spinner sp_type = (Spinner) dialog.findViewById(R.id.search_tyle);
		final Spinner sp_card = (Spinner) dialog.findViewById(R.id.search_card);
		final CheckBox cb_current = (CheckBox) dialog.findViewById(R.id.search_current_location);

		Venue venue = new Venue(context);
		List<String> types = venue.getVenueType();
		// A null type list leaves that spinner empty, while card types are set unconditionally.
		if (types != null){
			sp_type.setAdapter(spinnerAdapter(types));
		}
		sp_card.setAdapter(spinnerAdapter(venue.getVenueCardType()));

		//在地图上选择搜索位置
		dialog.findViewById(R.id.btn_choose_ocation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unchecking current location makes submit read global.getSearchLocation() instead
				// of the current position.
				cb_current.setChecked(false);
				context.startActivity(new Intent(NewLandActivity.INTENT_SELECT_LOCATION));
			}
		});

		dialog.findViewById(R.id.search_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String, Object> location = global.getSearchLocation();
				// Falls back to the current location when the box is checked or no search location
				// is stored, whether null or an empty map.
				if (cb_current.isChecked() || location == null || location.size() == 0){
					location = getLocation();
				}
				// Reads the current user's id, so the search needs a logged-in user.
				String params = "uid=" + getTokenUser().getId()
						+ "&latitude=" + location.get("lat")
						+ "&longitude=" + location.get("lon")
						+ "&distance=" + sp_distance.getSelectedItem()
						//关键字类型从1开始编号
						+ "&keyword_type=" + (sp_keyword_type.getSelectedItemPosition() + 1);
				String keywords = et_keywords.getText().toString().trim();
				if (keywords.length() > 0){
					params += "&keywords=" + URLEncoder.encode(keywords);
				}
				//第0项为标题，不作为条件
				if (sp_type.getSelectedItemPosition() > 0){
					// The spinner position itself is sent, so type position 3 sends type=3 and
					// card position 2 sends card_type=2.
					params += "&type=" + sp_type.getSelectedItemPosition();
				}
				if (sp_card.getSelectedItemPosition() > 0){
					params += "&card_type=" + sp_card.getSelectedItemPosition();
				}
				Intent intent = new Intent(context, SearchResultActivity.class);
				intent.putExtra("params", params);
				context.startActivity(intent);
				// Cleared after use, so the next search starts from the current location unless a
				// new point is chosen.
				global.clearSearchLoation();
				dialog.dismiss();
			}
		});
		closeOnClick(dialog, R.id.search_cancel);
		dialog.show();
	}

	private ArrayAdapter<String> spinnerAdapter(List<String> list){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	//签到
	public void checkinBox(final String venueId, final String venueName, final DialogListener listener){
		final Dialog dialog = createDialog(R.layout.dialog_checkin);
		final EditText et_comment = (EditText) dialog.findViewById(R.id.checkin_comment);
		final RatingBar rt_rating = (RatingBar) dialog.findViewById(R.id.checkin_rating);
		final CheckBox cb_sina = (CheckBox) dialog.findViewById(R.id.checkin_share_sina);
		final CheckBox cb_renren = (CheckBox) dialog.findViewById(R.id.checkin_share_renren);
		final CheckBox cb_qq = (CheckBox) dialog.findViewById(R.id.checkin_share_qq);
		((TextView) dialog.findViewById(R.id.app_title)).setText(venueName);
		//只有获得徽章的签到才在关闭后打开徽章页
		if (listener != null){
			listener.setFlag(-1);
		}

		//已授权的平台默认勾选
		cb_sina.setChecked(getSinaWeiboAccessToken().length() > 0);
		cb_renren.setChecked(getRenrenAccessToken().length() > 0);
		cb_qq.setChecked(getQQWeiboAccessToken().length() > 0);

		dialog.findViewById(R.id.checkin_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the current user on submit, so a check-in needs a logged-in user.
				String uid = String.valueOf(getTokenUser().getId());
				String comment = et_comment.getText().toString();
				Map<String, Object> map_param = new HashMap<String, Object>();
				map_param.put("uid", uid);
				map_param.put("vid", venueId);
				map_param.put("longitude", getLocation().get("lon"));
				map_param.put("latitude", getLocation().get("lat"));
				map_param.put("comment", comment);
				// The rating is truncated, so 3.5 stars is sent as 3.
				map_param.put("rating", (int) rt_rating.getRating());
				JSONObject answer = global.getAPI(context).doCheckin(map_param);
				if (answer == null){
					msg(context.getString(R.string.app_checkin_error));
				} else {
					msg(context.getString(R.string.app_checkin_success));
					// Only a VenueDialogListener gets the check-in count bump and, when is_host is
					// 1, the host change; other listeners can only receive badge data.
					if (listener instanceof VenueActivity.VenueDialogListener){
						VenueActivity.VenueDialogListener venueListener = (VenueActivity.VenueDialogListener) listener;
						venueListener.addNumCheckin();
						if (answer.optInt("is_host") == 1){
							venueListener.setTokenUserAsHost();
						}
					}
					//获得徽章，关闭对话框后显示
					JSONObject badge = answer.optJSONObject("badge");
					if (badge != null && listener != null){
						// The badge fields are stored before setFlag(1), so when dismiss() fires
						// the listener both data and flag are in place.
						listener.setBadgeInfo(uid, badge.optString("id"), badge.optString("badge_url"), badge.optString("name"));
						listener.setFlag(1);
					}
					// Shares go out only after a successful check-in and only to ticked platforms;
					// the text wraps the venue name in # marks and appends the comment as typed.
					String text = "我在#" + venueName + "#签到了。" + comment;
					if (cb_sina.isChecked()){
						shareComment(SystemConfig.SINA_WEIBO, text, null);
					}
					if (cb_renren.isChecked()){
						shareComment(SystemConfig.RENREN, text, null);
					}
					if (cb_qq.isChecked()){
						shareComment(SystemConfig.TENCENT_WEIBO, text, null);
					}
				}
				// Dismissed on both success and failure; the listener attached below is what sees
				// the final flag.
				dialog.dismiss();
			}
		});
		closeOnClick(dialog, R.id.checkin_cancel);
		// Attached before show, so the listener runs for submit, cancel and back alike.
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	//手动定位：选择城市与区域
	public void manuallyPosition(final IGpsBinder binder){
		final Dialog dialog = createDialog(R.layout.dialog_manually_position);
		final Spinner sp_city = (Spinner) dialog.findViewById(R.id.sp_city);
		final Spinner sp_zone = (Spinner) dialog.findViewById(R.id.sp_city_zone);

		LocalStorageDBHelper dbhelper = new LocalStorageDBHelper(context);
		JSONArray city = dbhelper.GetCity();
		// Cities come from the local database; when it has none they are fetched and saved, so
		// later dialogs read the stored copy.
		if (city.length() == 0){
			city = global.getAPI(context).getCity();
			dbhelper.SaveCity(city);
		}
		dbhelper.close();

		List<String> cityNames = new ArrayList<String>();
		final List<Integer> cityIds = new ArrayList<Integer>();
		for (int i = 0; city != null && i < city.length(); i++){
			JSONObject obj = city.optJSONObject(i);
			cityNames.add(obj.optString("name"));
			//本地保存的城市没有id，按顺序从1编号
			cityIds.add(obj.optInt("id", i + 1));
		}
		sp_city.setAdapter(spinnerAdapter(cityNames));
		sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each city selection rebuilds the zone spinner. Every row is a Map, which is why
				// submit casts the selected item back to Map<String, String>.
				sp_zone.setAdapter(new SimpleAdapter(context, getZones(cityIds.get(position)), R.layout.list_city_zone,
						new String[] { "id", "name", "latitude", "longitude" },
						new int[] { R.id.tv_city_zone_id, R.id.tv_city_zone_name, R.id.tv_city_zone_latitude, R.id.tv_city_zone_longitude }));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dialog.findViewById(R.id.app_submit).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View v) {
				Map<String, String> zone = (Map<String, String>) sp_zone.getSelectedItem();
				// With no zone selected, only the dialog closes and the location is left as it
				// was.
				if (zone != null){
					Map<String, Object> location = new HashMap<String, Object>();
					// Stored as Double under "lat" and "lon", the keys that getLocation readers
					// expect.
					location.put("lat", Double.valueOf(zone.get("latitude")));
					location.put("lon", Double.valueOf(zone.get("longitude")));
					setLocation(location);
					if (binder != null){
						binder.refreshLocation(context);
					} else {
						//首次启动时服务尚未绑定，绑定后再刷新
						context.bindService(new Intent(context, SyremexService.class), new ServiceConnection() {
							public void onServiceConnected(ComponentName name, IBinder service) {
								((IGpsBinder) service).refreshLocation(context);
								// Unbinds right after the single refresh, so the binding lasts
								// only as long as needed to push the new location.
								context.unbindService(this);
							}

							public void onServiceDisconnected(ComponentName name) {
							}
						}, Context.BIND_AUTO_CREATE);
					}
				}
				dialog.dismiss();
			}
		});
		closeOnClick(dialog, R.id.app_cancel);
		dialog.show();
	}

	//城市的区域，先取本地保存的
	private List<Map<String, String>> getZones(int cityId){
		LocalStorageDBHelper dbhelper = new LocalStorageDBHelper(context);
		// Zones are cached per city id the same way cities are: fetched and saved only when the
		// stored list is empty.
		JSONArray zone = dbhelper.GetZone(cityId);
		if (zone.length() == 0){
			zone = global.getAPI(context).getCityZone(cityId);
			dbhelper.SaveZone(zone);
		}
		dbhelper.close();

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; zone != null && i < zone.length(); i++){
			JSONObject obj = zone.optJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			// optString turns missing fields into "", so every row keeps all four keys that the
			// SimpleAdapter maps.
			map.put("id", obj.optString("id"));
			map.put("name", obj.optString("name"));
			map.put("latitude", obj.optString("latitude"));
			map.put("longitude", obj.optString("longitude"));
			list.add(map);
		}
		return list;
	}

	//重新定位，LocationManager需要在主线程调用
	public void requestPosition(final IGpsBinder binder){
		// Shown now and hidden by the posted task, so it stays up until requestPosition(0) and the
		// optional binder refresh have run on the main thread.
		showProgressDialog(context.getString(R.string.app_request_position));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				global.requestPosition(0);
				if (binder != null){
					binder.refreshLocation(context);
				}
				hideProgressDiaglog();
			}
		});
	}

	//路过个人设置
	public void passingSetting(OnDismissListener listener){
		final Dialog dialog = createDialog(R.layout.dialog_passing_setting);
		final EditText et_setting = (EditText) dialog.findViewById(R.id.tv_passing_personal);
		final Pug pug = global.getPug(context);
		final String uid = String.valueOf(getTokenUser().getId());
		// The saved setting for this uid fills the box, and submit writes the edited text back
		// under the same uid.
		et_setting.setText(pug.getPassingSetting(new String[] { uid }));

		dialog.findViewById(R.id.passing_setting_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pug.addPassingSetting(new String[] { uid, et_setting.getText().toString() });
				dialog.dismiss();
			}
		});
		closeOnClick(dialog, R.id.passing_setting_cancel);
		// The caller's listener runs on every close, whether or not the text was saved.
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	/**************** 路过 ******************/

	/**
	 * 新建一条路过线路并开始上传，返回附近的商家
	 */
	public JSONObject setCurrentLineId(){
		Pug pug = global.getPug(context);
		int id = pug.getAddLineId();
		String time = getCurrentTime();
		// The new line gets the current user's id and the same timestamp twice; a logged-in user
		// is required.
		pug.createLine(new String[] { String.valueOf(id), "1", String.valueOf(getTokenUser().getId()), time, time });
		// Must be set before doPassing, which reads the current line id from global to pick the
		// points and line_id.
		global.setCurrentLineId(id);
		// The first upload sends zero elapsed time, distance and speed with status "start".
		return doPassing("0", "0", "0", "start");
	}

	//结束当前线路
	public void initCurrentLineId(){
		global.getPug(context).updateLineStatus(new String[] { "0", String.valueOf(global.getCurrentLineId()) });
		global.setCurrentLineId(0);
	}

	/**
	 * 上传当前线路的点，返回回答中的商家 {name, address, distance}，没有时为null
	 */
	public JSONObject doPassing(String elapsed, String distance, String speed, String status){
		Pug pug = global.getPug(context);
		String uid = String.valueOf(getTokenUser().getId());
		String lineId = String.valueOf(global.getCurrentLineId());
		Map<String, Object> line = pug.getLineInfo(new String[] { lineId });
		// Serializes the line's "points" entry to JSON; with no stored line the payload is "[]".
		String data = new Gson().toJson(line == null ? new ArrayList<Object>() : line.get("points"));
		String pass_params = "user_id=" + uid + "&line_id=" + lineId + "&elapse_time=" + elapsed
				+ "&distance=" + distance + "&speed=" + speed + "&status=" + status
				+ "&setting=" + URLEncoder.encode(pug.getPassingSetting(new String[] { uid }));

		JSONObject answer = global.getAPI(context).uploadRealtimeRoute(data, pass_params);
		if (answer == null){
			return null;
		}
		if (answer.has("pass_info_id")){
			// addMessageToPug and CameraActivity's passing upload both send the pass_info_id kept
			// here, so they use the last answer that carried one.
			global.setCurrentPassInfoId(answer.optString("pass_info_id"));
		}
		return answer.optJSONObject("venue");
	}

	//给路过点留言
	public void addMessageToPug(final int uid, int pointId){
		final Dialog dialog = createDialog(R.layout.dialog_addmessage);
		final EditText et_comment = (EditText) dialog.findViewById(R.id.passing_comment);
		dialog.findViewById(R.id.app_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String, Object> map_param = new HashMap<String, Object>();
				map_param.put("user_id", uid);
				// The comment is attached to the pass_info_id stored by the last doPassing answer.
				map_param.put("pass_info_id", String.valueOf(global.getCurrentPassInfoId()));
				map_param.put("comment", URLEncoder.encode(et_comment.getText().toString()));
				// Any non-null answer counts as success.
				if (global.getAPI(context).addPassComment(map_param) != null){
					msg(context.getString(R.string.app_comment_success));
				} else {
					msg(context.getString(R.string.app_comment_error));
				}
				dialog.dismiss();
			}
		});
		closeOnClick(dialog, R.id.app_cancel);
		dialog.show();
	}

	//显示大图
	public void showBigPhoto(String url){
		final Dialog dialog = createDialog(R.layout.dialog_show_photo);
		dialog.setCanceledOnTouchOutside(true);
		final ImageView img = (ImageView) dialog.findViewById(R.id.dialog_img);
		// Tapping the image closes the dialog, and so does tapping outside it.
		closeOnClick(dialog, R.id.dialog_img);
		Drawable cachedImage = new AsyncImageLoader().loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				img.setImageDrawable(imageDrawable);
			}
		});
		// A cached image is shown at once; otherwise the callback fills the view when the download
		// ends, or sets null if it fails.
		if (cachedImage != null){
			img.setImageDrawable(cachedImage);
		}
		dialog.show();
	}

	/**
	 * 地图导航，params为"&dirflg=..."
	 */
	public void mapNavigation(String params, String lat, String lon){
		// The route starts from the stored current location; lat and lon go into the URL
		// unencoded, so they need to be plain decimal strings.
		String url = "http://maps.google.com/maps?saddr=" + getLocation().get("lat") + "," + getLocation().get("lon")
				+ "&daddr=" + lat + "," + lon + params;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**************** 分享 ******************/

	/**
	 * 分享到新浪微博、腾讯微博或人人网；file为图片路径，只有人人网会上传
	 */
	public void shareComment(String type, String text, String file){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Types compare case-insensitively and an unknown type sends nothing. Each post uses the
		// stored token for its platform, which is "" when not authorized.
		if (SystemConfig.SINA_WEIBO.equalsIgnoreCase(type)){
			params.add(new BasicNameValuePair("access_token", getSinaWeiboAccessToken()));
			params.add(new BasicNameValuePair("status", text));
			new PostConnectService(SystemConfig.SINA_UPDATE_URL, params, null).responce();
		} else if (SystemConfig.TENCENT_WEIBO.equalsIgnoreCase(type)){
			params.add(new BasicNameValuePair("access_token", getQQWeiboAccessToken()));
			params.add(new BasicNameValuePair("oauth_consumer_key", SystemConfig.QQ_APP_KEY));
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("content", text));
			new PostConnectService(SystemConfig.QQ_UPDATE_URL, params, null).responce();
		} else if (SystemConfig.RENREN.equalsIgnoreCase(type)){
			String token = getRenrenAccessToken();
			Map<String, String> status = new TreeMap<String, String>();
			status.put("method", "status.set");
			status.put("v", "1.0");
			status.put("format", "JSON");
			status.put("access_token", token);
			status.put("status", text);
			// The signature covers the five status fields before "sig" itself is added; the fields
			// then go out in the TreeMap's sorted key order.
			String sig = renrenSig(status);
			for (Map.Entry<String, String> e : status.entrySet()){
				params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			params.add(new BasicNameValuePair("sig", sig));
			new PostConnectService(SystemConfig.RENREN_API_URL, params, null).responce();

			// The photo goes out as a second, separate request after the status post, and only
			// when a non-empty path is given.
			if (file != null && file.length() > 0){
				//签名只含uploadPicture发送的参数
				Map<String, String> photo = new TreeMap<String, String>();
				photo.put("method", "photos.upload");
				photo.put("v", "1.0");
				photo.put("format", "JSON");
				photo.put("access_token", token);
				new PostConnectService(SystemConfig.RENREN_API_URL, new ArrayList<NameValuePair>(), null)
						.uploadPicture(SystemConfig.RENREN_API_KEY, token, "JSON", "photos.upload", file, "1.0", renrenSig(photo));
			}
		}
	}

	//人人网签名：按参数名排序的"k=v"依次连接，加上secret后取MD5
	private static String renrenSig(Map<String, String> params){
		StringBuilder sb = new StringBuilder();
		// Copying into a TreeMap sorts the keys even for unsorted input. For example {v=1.0,
		// format=JSON} joins as "format=JSONv=1.0", with no separators, before the secret is
		// appended and hashed.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()){
			sb.append(e.getKey()).append("=").append(e.getValue());
		}
		return getMD5(sb.append(SystemConfig.RENREN_SECRET).toString());
	}
}
