package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.syremex.domain.LocalStorageDBHelper;
import com.syremex.domain.SystemConfig;
import com.syremex.game.GameActivity;
import com.syremex.venue.SearchResultActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dialogs of Common and the screens of the added classes open from their screens. */
public class DialogsTest extends AppTest {

	@Test
	public void moreDialogLogsOut() throws Exception {
		global.getSharedPreferences("userinfo", 0).edit().putString("user_name", "tester").putString("user_pwd", "pw").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		find(main, R.id.app_more, ImageButton.class).performClick();
		Dialog more = dialogWith(R.id.app_more_logout);
		for (int id : new int[] { R.id.app_more_about, R.id.app_more_suggestion, R.id.app_help, R.id.app_cancel }) {
			assertNotNull(more.findViewById(id));
		}
		more.findViewById(R.id.app_more_logout).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertNull(global.getTokenUser());
		assertEquals("", global.getSharedPreferences("userinfo", 0).getString("user_name", ""));
	}

	@Test
	public void searchDialogSendsItsChoices() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		main.findViewById(R.id.app_search).performClick();
		Dialog search = dialogWith(R.id.search_submit);
		((EditText) search.findViewById(R.id.search_keywork)).setText("火锅");
		((Spinner) search.findViewById(R.id.search_distance)).setSelection(0);
		((Spinner) search.findViewById(R.id.search_card)).setSelection(2);
		search.findViewById(R.id.search_submit).performClick();
		Intent intent = nextStarted(main);
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		String params = intent.getStringExtra("params");
		assertTrue(params, params.startsWith("uid=1&latitude=39.90843&longitude=116.46237&distance=500&keyword_type=1"));
		assertTrue(params, params.contains("&keywords=%E7%81%AB%E9%94%85"));
		assertTrue(params, params.endsWith("&card_type=2"));
		assertTrue(!params.contains("&type="));
	}

	@Test
	public void manualPositionSetsTheZone() throws Exception {
		LocalStorageDBHelper cache = new LocalStorageDBHelper(RuntimeEnvironment.getApplication());
		cache.SaveCity(new JSONArray("[{id:1,name:'北京',pinyin:'beijing',abbr:'bj'}]"));
		cache.SaveZone(new JSONArray("[{id:7,city_id:1,name:'国贸',latitude:'39.9087',longitude:'116.4605'}]"));
		cache.close();
		// at the default location the screen asks for a manual position
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Dialog position = dialogWith(R.id.sp_city);
		Spinner city = (Spinner) position.findViewById(R.id.sp_city);
		assertEquals("北京", city.getSelectedItem());
		city.getOnItemSelectedListener().onItemSelected(city, null, 0, 0);
		position.findViewById(R.id.app_submit).performClick();
		assertEquals("39.9087", global.getLoattion().get("lat").toString());
		assertEquals("116.4605", global.getLoattion().get("lon").toString());
	}

	private Activity checkinScreen() {
		Map<String, Object> venue = new HashMap<String, Object>();
		venue.put("list_img", R.drawable.v_3);
		venue.put("list_id", 5);
		venue.put("list_title", "老北京涮肉");
		venue.put("list_info", "建国门外大街1号");
		venue.put("list_other", "120米");
		venue.put("list_card", null);
		venue.put("list_menu", null);
		venue.put("list_level", "等级：0");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(venue);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.syremex.checkin.CheckinActivity.class);
		intent.putExtra("data_list", (Serializable) list);
		return Robolectric.buildActivity(com.syremex.checkin.CheckinActivity.class, intent).setup().get();
	}

	@Test
	public void checkinDialogSaysWhenTheServerFails() {
		Activity checkin = checkinScreen();
		ListView list = (ListView) checkin.findViewById(R.id.venue_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Dialog box = dialogWith(R.id.checkin_submit);
		assertEquals("老北京涮肉", ((TextView) box.findViewById(R.id.app_title)).getText().toString());
		assertTrue(!((CheckBox) box.findViewById(R.id.checkin_share_sina)).isChecked());
		((EditText) box.findViewById(R.id.checkin_comment)).setText("好吃");
		box.findViewById(R.id.checkin_submit).performClick();
		assertEquals(checkin.getString(R.string.app_checkin_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!box.isShowing());
	}

	@Test
	public void refreshTakesTheDevicesFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.915);
		fix.setLongitude(116.404);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		Activity checkin = checkinScreen();
		checkin.findViewById(R.id.app_refresh).performClick();
		settle();
		assertEquals(39.915, Double.parseDouble(global.getLoattion().get("lat").toString()), 1e-9);
	}

	private com.syremex.passing.PassingActivity passingScreen() {
		com.syremex.passing.PassingActivity passing = Robolectric
				.buildActivity(com.syremex.passing.PassingActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return passing;
	}

	@Test
	public void personalSettingIsKeptBeforeTheRouteStarts() {
		com.syremex.passing.PassingActivity passing = passingScreen();
		((CheckBox) passing.findViewById(R.id.checkin_personal)).setChecked(true);
		passing.findViewById(R.id.passing_control).performClick();
		Dialog setting = dialogWith(R.id.tv_passing_personal);
		((EditText) setting.findViewById(R.id.tv_passing_personal)).setText("只记录午饭");
		setting.findViewById(R.id.passing_setting_submit).performClick();
		assertEquals("只记录午饭", global.getPug(passing).getPassingSetting(new String[] { "1" }));
		// dismissing it starts the line
		settle();
		assertTrue(global.getCurrentLineId() > 0);
	}

	@Test
	public void tapOnTheRouteMarkerOpensTheMessageDialog() {
		com.syremex.passing.PassingActivity passing = passingScreen();
		passing.findViewById(R.id.passing_control).performClick();
		MapView map = (MapView) passing.findViewById(R.id.app_map);
		// the start marker sits on the current (default) location
		android.graphics.Point p = map.getProjection().toPixels(new GeoPoint(39908430, 116462370), null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		View message = map.findViewById(R.id.map_bubble_message);
		assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());
		message.performClick();
		dialogWith(R.id.passing_comment);
	}

	@Test
	public void otherLoginOpensTheProvidersPageAndStaysWhenItFails() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherLoginActivity.class);
		intent.putExtra("is_save_login_info", true);
		OtherLoginActivity login = Robolectric.buildActivity(OtherLoginActivity.class, intent).setup().get();
		login.findViewById(R.id.other_login_sina).performClick();
		WebView web = (WebView) login.findViewById(R.id.other_login_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SystemConfig.SINA_AUTHORIZE_URL + "?client_id="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				SystemConfig.CALLBACK_URL + "#access_token=t1&uid=42&name=weibo_user");
		// no server here: the login fails, says so and shows the providers again
		assertEquals("第三方账号登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.other_login_renren));
	}

	@Test
	public void cameraHandsTheSharedPhotoBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
		intent.putExtra("share", "share");
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		camera.findViewById(R.id.app_photo).performClick();
		Intent capture = nextStarted(camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the host's camera writes the photo where it was asked to
		File photo = new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(photo.getAbsolutePath(), shadowOf(camera).getResultIntent().getStringExtra("source_file"));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void gameSaysItIsNotReady() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra("venue_id", "5");
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		assertEquals("游戏模块尚未全部完成，敬请关注！", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
	}

	/**
	 * The device's media scanner: the platform hands an SDK-10 app's file Uri for the camera to it.
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(android.net.Uri u) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(android.net.Uri u, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
