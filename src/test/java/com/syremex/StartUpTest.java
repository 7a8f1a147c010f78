/*
 * Drives start-up, login, registration, password retrieval, third-party login, the guide, the more
 * dialog and exit, against the HTTP servers and app object that AppTest provides. Each test builds
 * screens with start(), lets worker results land, then checks toasts, field errors, the next
 * started intent, the server's user list and the "userinfo" preferences. Server data is read under
 * the server's monitor. closedWhileWaiting holds that same lock to keep answers back. Counts are
 * taken relative to the start of a test because the user list grows across tests. A change to the
 * server's newest version is undone in finally.
 */
package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syremex.domain.OtherUserDBHelper;
import com.syremex.domain.OtherUserInfo;
import com.syremex.domain.SystemConfig;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.userinfo.GetPwdActivity;
import com.syremex.userinfo.PassingActivity;
import com.syremex.userinfo.ProvisionActivity;
import com.syremex.userinfo.RegisterActivity;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.VenueActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start-up, update offer, log in, register, password, third-party login, guide, more dialog and exit. */
public class StartUpTest extends AppTest {

	/**
	 * setup() drives the activity to resumed. settle() then lets work started in its lifecycle
	 * report back before the caller asserts anything.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** SplashActivity as the launcher starts it, with the host's service and a fix off the default point. */
	private SplashActivity splash() {
		// The binding and the fix must exist before the build, because SplashActivity starts
		// working as soon as it is set up.
		bindSyremexService();
		giveFix(39.9095, 116.4610);
		return start(SplashActivity.class, null);
	}

	/**
	 * Returns null both when nothing was started and when the intent has only an action. A
	 * settings intent therefore never equals a class name.
	 */
	private static String target(Intent intent) {
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	private int userCount() {
		// Locked because server threads add users while the test reads the list.
		synchronized (server) {
			return server.users.size();
		}
	}

	private CheckinApiServer.User user(String name) {
		synchronized (server) {
			// Returns the first user with that name, or null; register relies on null to show that
			// no account was made.
			return server.users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
		}
	}

	private SharedPreferences account() {
		// Mode 0 is private mode, and the file is the one the app writes its saved account to.
		return global.getSharedPreferences("userinfo", 0);
	}

	private void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private String error(Activity screen, int id) {
		// String.valueOf turns a missing error into "null", so a failed check shows that value
		// instead of throwing.
		return String.valueOf(((EditText) screen.findViewById(id)).getError());
	}

	@Test
	public void startUp() {
		// Taken first because earlier tests on the same server have already added users.
		int users = userCount();
		// no saved account: one is registered for this phone and the guide comes first
		SplashActivity first = splash();
		assertEquals(UserGuideActivity.class.getName(), target(nextStarted(first)));
		assertEquals(users + 1, userCount());
		// The name is read from what start-up saved, then looked up on the server. The saved
		// password must equal the server's stored crypted_password, not a typed one.
		String name = account().getString("user_name", "");
		CheckinApiServer.User made = user(name);
		assertEquals(made.crypted_password, account().getString("user_pwd", ""));
		assertEquals(made.id, global.getTokenUser().getId());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());
		// the saved account logs in at the next start and lands on the main screen
		global.setTokenUser(null);
		SplashActivity second = start(SplashActivity.class, null);
		assertEquals(MainActivity.class.getName(), target(nextStarted(second)));
		assertEquals(made.id, global.getTokenUser().getId());
		assertEquals(0, global.getLoginType());
		assertEquals(users + 1, userCount());
		// The latitude is the one splash() gave as the fix, now stored by the app as its position.
		assertEquals(39.9095, Double.parseDouble(global.getLoattion().get("lat").toString()), 1e-9);

		// no network: a message and the network settings; back from them with the network on, start-up goes on
		ConnectivityManager cm = (ConnectivityManager) global.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later in the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity offline = start(SplashActivity.class, null);
		assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// Two intents are queued: wireless settings first, then wifi. nextStarted takes them in
		// order, so the second is the one answered below.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(offline).getAction());
		Intent wifi = nextStarted(offline);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
		// it waits for the user there (it exits only if the server is out of reach too)
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertNull(nextStarted(offline));
		shadowOf(cm).setActiveNetworkInfo(network);
		// Even a cancelled result makes the screen check the network again and carry on with
		// start-up.
		shadowOf(offline).receiveResult(wifi, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(MainActivity.class.getName(), target(nextStarted(offline)));
	}

	/** A Sina account as OtherLoginActivity saves it, its token "t" + id got at that time. */
	private OtherUserInfo saveWeibo(int id, String name, long got) {
		// The token time is stored as a millisecond count in text. The token secret is empty for
		// this provider.
		OtherUserInfo info = new OtherUserInfo();
		info.setUserId(String.valueOf(id));
		info.setUserName(name);
		info.setWeiboId(SystemConfig.SINA_WEIBO);
		info.setToken("t" + id);
		info.setTokenSecret("");
		info.setGetTokenTime(String.valueOf(got));
		OtherUserDBHelper helper = new OtherUserDBHelper(global);
		helper.SaveOtherUserInfo(info);
		helper.close();
		return info;
	}

	@Test
	public void savedThirdPartyAccountLogsInOnlyWhileItsTokenIsFresh() throws Exception {
		// nanoTime keeps names unique across runs against the same server.
		String name = "weibo" + System.nanoTime();
		// The remainder keeps the id to at most nine digits.
		Map<String, Object> param = new HashMap<String, Object>(Map.of("other_user_id", System.nanoTime() % 1000000000,
				"name", name, "nick_name", name, "source", SystemConfig.SINA_WEIBO));
		// Registered through the app's own API; the id the server assigns is the one saved
		// locally.
		int id = global.getAPI(global).registerOtherUser(param).getJSONObject("user").getInt("id");
		// signed in yesterday: the token lasts a week
		OtherUserInfo info = saveWeibo(id, name, System.currentTimeMillis() - 24L * 3600 * 1000);
		int users = userCount();
		global.setTokenUser(null);
		SplashActivity fresh = splash();
		assertEquals(MainActivity.class.getName(), target(nextStarted(fresh)));
		assertEquals(id, global.getTokenUser().getId());
		assertEquals(SystemConfig.SINA_WEIBO, global.getTokenUser().getSource());
		assertEquals("t" + id, global.getSinaWeiboAccessToken());
		assertEquals(1, global.getLoginType());
		// No registration happened, so the count is unchanged.
		assertEquals(users, userCount());
		// eight days on the token has expired: a new account is registered instead
		info.setGetTokenTime(String.valueOf(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		OtherUserDBHelper helper = new OtherUserDBHelper(global);
		helper.UpdateOtherUserInfo(info);
		helper.close();
		// Cleared so the last check shows that the expired record did not set the token again.
		global.setSinaWeiboAccessToken("");
		SplashActivity expired = start(SplashActivity.class, null);
		assertEquals(UserGuideActivity.class.getName(), target(nextStarted(expired)));
		assertEquals(users + 1, userCount());
		assertTrue(global.getTokenUser().getId() != id);
		assertEquals("", global.getSinaWeiboAccessToken());
	}

	@Test
	public void updateOffer() {
		File apk = new File(Environment.getExternalStorageDirectory(), "4x.apk");
		synchronized (server) {
			// Raising the newest version to 2 makes the app's version 1 older, so every start
			// offers an update until finally resets it.
			server.newest.version_code = 2;
		}
		try {
			int users = userCount();
			SplashActivity later = splash();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(offer.isShowing());
			String text = shadowOf(offer).getMessage().toString();
			// The message names both the installed code and the offered one.
			assertTrue(text, text.contains("Code:1") && text.contains("Code:2"));
			// Declining lets start-up continue, and with no saved account it registers one.
			offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			settle();
			assertEquals(UserGuideActivity.class.getName(), target(nextStarted(later)));
			assertEquals(users + 1, userCount());
			// update: the stand-in's package is not signed like the app, so it is deleted and start-up goes on
			SplashActivity now = start(SplashActivity.class, null);
			offer = ShadowAlertDialog.getLatestAlertDialog();
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			// The downloaded package file does not remain on external storage.
			assertFalse(apk.exists());
			// no install intent: the saved account logs in
			assertEquals(MainActivity.class.getName(), target(nextStarted(now)));
			// Exactly one intent was started, so no install intent was queued before or after the
			// main screen.
			assertNull(nextStarted(now));
		} finally {
			synchronized (server) {
				server.newest.version_code = 1;
			}
		}
	}

	@Test
	public void logIn() {
		global.setTokenUser(null);
		LoginActivity login = start(LoginActivity.class, null);
		// Fields are checked in order: the password error appears only once a name is typed.
		login.findViewById(R.id.main_submit).performClick();
		assertEquals("用户名不能为空", error(login, R.id.main_username));
		type(login, R.id.main_username, "tester");
		login.findViewById(R.id.main_submit).performClick();
		assertEquals("密码不能为空", error(login, R.id.main_userpwd));
		type(login, R.id.main_userpwd, "654321");
		// A wrong password gives a toast, no signed-in user and no new screen.
		login.findViewById(R.id.main_submit).performClick();
		settle();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(global.getTokenUser());
		assertNull(nextStarted(login));
		// back asks before leaving; cancel stays
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(login.isFinishing());
		type(login, R.id.main_userpwd, "123456");
		((CheckBox) login.findViewById(R.id.main_save)).setChecked(true);
		login.findViewById(R.id.main_submit).performClick();
		settle();
		// The server's user "tester" has id 1.
		assertEquals(1, global.getTokenUser().getId());
		assertEquals("tester", account().getString("user_name", ""));
		assertEquals(CheckinApiServer.md5("123456"), account().getString("user_pwd", ""));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), target(nextStarted(login)));
		assertTrue(login.isFinishing());
	}

	/** Screens closed (say, turned) while their worker waits on the server: the late answer is dropped. */
	@Test
	public void closedWhileWaiting() throws Exception {
		// The controller is kept so the lifecycle can be driven later, while requests are pending.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		type(login.get(), R.id.main_username, "tester");
		type(login.get(), R.id.main_userpwd, "123456");
		ActivityController<SplashActivity> splash;
		// Both builds and the click happen while the server's monitor is held, so their requests
		// wait on it.
		synchronized (server) {	// the server answers once both are closed
			splash = Robolectric.buildActivity(SplashActivity.class).setup();
			login.get().findViewById(R.id.main_submit).performClick();
			// Gives the workers time to send their requests before the screens close.
			Thread.sleep(100);
			// Both screens are destroyed before the lock is released; every answer arrives after
			// that.
			splash.pause().stop().destroy();
			login.pause().stop().destroy();
		}
		// Whatever the workers post now runs, and none of it may start an activity.
		settle();
		assertNull(nextStarted(splash.get()));
		assertNull(nextStarted(login.get()));
	}

	@Test
	public void register() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.main_register).performClick();
		// The intent the login screen started is passed on, as the system would pass it.
		RegisterActivity register = start(RegisterActivity.class, nextStarted(login));
		// the terms, and back to the form
		register.findViewById(R.id.register_provision).performClick();
		ProvisionActivity provision = start(ProvisionActivity.class, nextStarted(register));
		provision.findViewById(R.id.app_back).performClick();
		// Back from the terms only finishes that screen and starts nothing.
		assertNull(nextStarted(provision));
		assertTrue(provision.isFinishing());
		// an icon from the camera
		register.findViewById(R.id.register_upload_icon).performClick();
		Intent toCamera = nextStarted(register);
		// Registered under the MediaStore authority before the camera screen is built, so that
		// screen's MediaStore calls reach it.
		Robolectric.setupContentProvider(AppTest.MediaScanner.class, MediaStore.AUTHORITY);
		CameraActivity camera = start(CameraActivity.class, toCamera);
		camera.findViewById(R.id.app_photo).performClick();
		answerCamera(camera);
		Intent icon = shadowOf(camera).getResultIntent();
		assertTrue(icon.getStringExtra("icon_url").startsWith(server.url() + "/photos/"));
		// The camera's result is fed back to the form as if that screen had returned.
		shadowOf(register).receiveResult(toCamera, Activity.RESULT_OK, icon);
		String name = "newbie" + System.nanoTime();
		type(register, R.id.register_name, name);
		type(register, R.id.register_email, name + "@example.com");
		type(register, R.id.register_pwd, "abc123");
		// A confirmation that differs puts the error on the password field and sends nothing to
		// the server.
		type(register, R.id.register_pwd_r, "abc124");
		register.findViewById(R.id.register_submit).performClick();
		assertEquals("两次输入的密码不一致", error(register, R.id.register_pwd));
		assertNull(user(name));
		type(register, R.id.register_pwd_r, "abc123");
		register.findViewById(R.id.register_submit).performClick();
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), target(nextStarted(register)));
		CheckinApiServer.User made = user(name);
		assertEquals(CheckinApiServer.md5("abc123"), made.crypted_password);
		assertEquals(name + "@example.com", made.email);
		// The icon URL from the camera is stored with the new user.
		assertEquals(icon.getStringExtra("icon_url"), made.icon_url);
		// a taken name
		RegisterActivity again = start(RegisterActivity.class, null);
		// "tester" already exists on the server, so registration is refused and nothing is
		// started.
		type(again, R.id.register_name, "tester");
		type(again, R.id.register_pwd, "abc123");
		type(again, R.id.register_pwd_r, "abc123");
		again.findViewById(R.id.register_submit).performClick();
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(again));
	}

	@Test
	public void retrievePassword() {
		// reached from the login screen: nobody is signed in
		global.setTokenUser(null);
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.main_getpwd).performClick();
		GetPwdActivity form = start(GetPwdActivity.class, nextStarted(login));
		// its 路过 button: the footprints screen, started without a user
		tap(form, form.findViewById(R.id.app_passing));
		Intent toPassing = nextStarted(form);
		assertEquals(PassingActivity.class.getName(), target(toPassing));
		assertEquals("我的足迹", text(start(PassingActivity.class, toPassing), R.id.app_title));
		form.findViewById(R.id.getpwd_submit).performClick();
		assertEquals("用户名不能为空", error(form, R.id.getpwd_name));
		type(form, R.id.getpwd_name, "tester");
		form.findViewById(R.id.getpwd_submit).performClick();
		assertEquals("邮箱不能为空", error(form, R.id.getpwd_mail));
		// An unknown name with a known email must fail with a toast and start nothing.
		type(form, R.id.getpwd_name, "nobody" + System.nanoTime());
		type(form, R.id.getpwd_mail, "tester@example.com");
		form.findViewById(R.id.getpwd_submit).performClick();
		assertEquals("找回密码失败，请检查用户名和邮箱", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(form));
		// The right name and email sign that account in, start the main screen and finish the
		// form.
		type(form, R.id.getpwd_name, "tester");
		form.findViewById(R.id.getpwd_submit).performClick();
		assertEquals("新密码已发送到您的邮箱", ShadowToast.getTextOfLatestToast());
		Intent toMain = nextStarted(form);
		assertEquals(MainActivity.class.getName(), target(toMain));
		assertTrue(form.isFinishing());
		// the retrieved account is signed in: the main screen lists the venues near it
		assertEquals(1, global.getTokenUser().getId());
		// A fix, a position request and the service binding all come before the main screen is
		// built, so its list can load venues.
		giveFix(39.9095, 116.4610);
		global.requestPosition(1);
		bindSyremexService();
		ListView venues = (ListView) start(MainActivity.class, toMain).findViewById(R.id.main_list);
		// More rows than headers and footers together means at least one venue row was loaded.
		assertTrue(venues.getAdapter().getCount() > venues.getHeaderViewsCount() + venues.getFooterViewsCount());
	}

	/** Picks the provider; the host's part: its page signs the name in and the WebView gets the redirect. */
	private String signIn(OtherLoginActivity other, int provider, String authorize, String name) throws Exception {
		// The click loads the provider's authorize page into the WebView. Its URL must be the
		// share server's path with a client_id query.
		other.findViewById(provider).performClick();
		WebView web = (WebView) other.findViewById(R.id.other_login_webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(share.url() + authorize + "?client_id="));
		// The test acts as the browser: it requests the page with a name and does not follow the
		// redirect, so the Location header holds the callback.
		HttpURLConnection http = (HttpURLConnection) new URL(page + "&name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
		http.setInstanceFollowRedirects(false);
		String callback = http.getHeaderField("Location");
		http.disconnect();
		// true means the app's client takes the callback itself instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		settle();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), target(nextStarted(other)));
		assertTrue(other.isFinishing());
		// Pulls out the access_token value: "…#access_token=abc&x=1" gives "abc". With no match,
		// replaceAll returns the whole callback unchanged.
		return callback.replaceAll(".*access_token=([^&]*).*", "$1");
	}

	@Test
	public void thirdPartyLogin() throws Exception {
		global.setTokenUser(null);
		LoginActivity login = start(LoginActivity.class, null);
		((CheckBox) login.findViewById(R.id.main_save)).setChecked(true);
		login.findViewById(R.id.main_otherlogin).performClick();
		// The login screen finishes as soon as third-party login is chosen.
		assertTrue(login.isFinishing());
		String name = "微博" + System.nanoTime();
		OtherLoginActivity other = start(OtherLoginActivity.class, nextStarted(login));
		String token = signIn(other, R.id.other_login_sina, "/oauth2/authorize", name);
		CheckinApiServer.User made = user(name);
		assertEquals(SystemConfig.SINA_WEIBO, made.source);
		assertEquals(made.id, global.getTokenUser().getId());
		assertEquals(1, global.getLoginType());
		assertEquals(token, global.getSinaWeiboAccessToken());
		OtherUserDBHelper helper = new OtherUserDBHelper(global);
		// The first record is taken as the one just saved.
		OtherUserInfo saved = helper.GetUserList().get(0);
		helper.close();
		assertEquals(String.valueOf(made.id), saved.getUserId());
		assertEquals(name, saved.getUserName());
		assertEquals(token, saved.getToken());
		// a comment on an order shared to Renren without its token: signing in sends it
		MenuTabActivity menu = start(MenuTabActivity.class, menuIntent());
		ListView dishes = (ListView) menu.findViewById(R.id.menu_all_list_view);
		// Row 1 of the dish list is selected, so the order has something in it.
		dishes.getAdapter().getView(1, null, dishes).findViewById(R.id.menu_select).performClick();
		menu.findViewById(R.id.venue_comment).performClick();
		android.app.Dialog comment = dialogWith(R.id.checkin_submit);
		((CheckBox) comment.findViewById(R.id.checkin_share_renren)).setChecked(true);
		comment.findViewById(R.id.checkin_submit).performClick();
		name = "人人" + System.nanoTime();
		signIn(start(OtherLoginActivity.class, nextStarted(menu)), R.id.other_login_renren, "/oauth/authorize", name);
		assertEquals(SystemConfig.RENREN, user(name).source);
		// Signing in sends the pending share, and its text is expected among the share server's
		// posts.
		assertTrue(share.posts.toString(), share.posts.contains("renren " + name + ": 我开始用#食客#(www.app.example/app.apk)订餐了，很潮的订餐软件，大家有兴趣也来试试。这是我在#老北京涮肉#订餐。"));
		// No pending task remains after the share was sent.
		assertTrue(global.tasks.isEmpty());
	}

	/**
	 * Down at fromX and up at toX 50 ms later, at the same height. Right to left (300 to 100)
	 * moves to the next page, left to right to the previous one.
	 */
	private void swipe(UserGuideActivity guide, int fromX, int toX) {
		View switcher = guide.findViewById(R.id.switcher);
		switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void userGuide() {
		// as start-up opens it after registering: the go-home button only on the last of three pages
		UserGuideActivity guide = start(UserGuideActivity.class, null);
		View home = guide.findViewById(R.id.guide_gohomepage);
		// On the first page a swipe back stays there. The next swipe reaches page two, where the
		// button is hidden.
		swipe(guide, 100, 300);
		swipe(guide, 300, 100);
		assertEquals(View.GONE, home.getVisibility());
		swipe(guide, 300, 100);
		assertEquals(View.VISIBLE, home.getVisibility());
		swipe(guide, 100, 300);
		assertEquals(View.GONE, home.getVisibility());
		// Two swipes from page two reach page three, and one more on the last page stays there.
		// The guide does not close.
		swipe(guide, 300, 100);
		swipe(guide, 300, 100);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertFalse(guide.isFinishing());
		home.performClick();
		assertEquals(MainActivity.class.getName(), target(nextStarted(guide)));
		assertTrue(guide.isFinishing());
		// help: no button, and a swipe on from the last page closes the screen
		UserGuideActivity help = start(UserGuideActivity.class, new Intent(global, UserGuideActivity.class).putExtra("flag", "help"));
		swipe(help, 300, 100);
		swipe(help, 300, 100);
		swipe(help, 100, 300);
		swipe(help, 300, 100);
		assertFalse(help.isFinishing());
		swipe(help, 300, 100);
		assertEquals(View.GONE, help.findViewById(R.id.guide_gohomepage).getVisibility());
		assertTrue(help.isFinishing());
	}

	private Intent fromMore(Activity screen, int button) {
		// Opens the more dialog from the screen's button, presses one item, and returns whatever
		// that item started. The dialog must be closed afterwards.
		find(screen, R.id.app_more, ImageButton.class).performClick();
		android.app.Dialog more = dialogWith(R.id.app_more_logout);
		more.findViewById(button).performClick();
		settle();
		assertFalse(more.isShowing());
		return nextStarted(screen);
	}

	@Test
	public void moreDialog() {
		// A saved account is preset, so the main screen starts as signed in.
		account().edit().putString("user_id", "1").putString("user_name", "tester").putString("user_pwd", "123456").commit();
		MainActivity main = start(MainActivity.class, null);
		while (nextStarted(main) != null);
		assertEquals(AboutActivity.class.getName(), target(fromMore(main, R.id.app_more_about)));
		assertEquals(SuggestionActivity.class.getName(), target(fromMore(main, R.id.app_more_suggestion)));
		Intent help = fromMore(main, R.id.app_help);
		assertEquals(UserGuideActivity.class.getName(), target(help));
		assertEquals("help", help.getStringExtra("flag"));
		// Cancel closes the dialog and starts nothing; the saved account stays.
		assertNull(fromMore(main, R.id.app_cancel));
		assertEquals("tester", account().getString("user_name", ""));
		// a Sina account saved by OtherLoginActivity, and its token
		CheckinApiServer.User weibo = newUser("weibo");
		saveWeibo(weibo.id, weibo.name, System.currentTimeMillis());
		global.setSinaWeiboAccessToken("t" + weibo.id);
		// log out from a venue opened above the main screen: no screen of the user is left
		VenueActivity venue = start(VenueActivity.class, new Intent(global, VenueActivity.class).putExtra("venue_id", "3").putExtra("distance", "83米"));
		// Logout clears the signed-in user, the three saved preference keys, the third-party
		// accounts and the Sina token, then opens the login screen.
		assertEquals(LoginActivity.class.getName(), target(fromMore(venue, R.id.app_more_logout)));
		assertTrue(venue.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(global.getTokenUser());
		assertFalse(account().contains("user_name"));
		assertFalse(account().contains("user_pwd"));
		assertFalse(account().contains("user_id"));
		OtherUserDBHelper helper = new OtherUserDBHelper(global);
		assertTrue(helper.GetUserList().isEmpty());
		helper.close();
		assertEquals("", global.getSinaWeiboAccessToken());
		// the next start does not sign that account in: a new one is registered
		SplashActivity next = splash();
		assertEquals(UserGuideActivity.class.getName(), target(nextStarted(next)));
		assertTrue(global.getTokenUser().getId() != weibo.id);
	}

	private void back(Activity screen) {
		// Back must be consumed and show the exit confirmation. Pressing the positive button
		// confirms leaving.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void exit() {
		LocationManager lm = (LocationManager) global.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on here, as the test's comments say.
		giveFix(39.9095, 116.4610);
		MainActivity main = start(MainActivity.class, null);
		while (nextStarted(main) != null);
		// GPS on: the location settings open so the user can switch it off
		back(main);
		// Leaving with GPS on also opens the location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
		assertTrue(main.isFinishing());
		// GPS off: the screen just closes
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LoginActivity login = start(LoginActivity.class, null);
		back(login);
		assertNull(nextStarted(login));
		assertTrue(login.isFinishing());
	}
}
