/*
 * Shared JUnit base run by Robolectric. A static block starts CheckinApiServer and ShareServer
 * once per JVM and points the app's host properties at them, and each test begins with Global's
 * cached objects cleared and a token user set. The rest are helpers that play the device and the
 * user: settle and the touch helpers drive the main looper; find, text, row and dialogWith read
 * the screen; newUser, signIn, giveFix, offline, bindSyremexService and answerCamera set up the
 * server, location, network, service and camera sides.
 */
package com.syremex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syremex.domain.Global;
import com.syremex.domain.SyremexService;
import com.syremex.domain.UserInfo;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.stubs.ShareServer;
import com.syremex.venue.MenuTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the server stand-ins, started once with the three host settings pointing
 * at them, a logged-in token user, and a way to let the app's own threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so one pair of servers serves every test in the JVM; reads of their lists go through
	 * synchronized (server).
	 */
	protected static final CheckinApiServer server;
	protected static final ShareServer share;

	static {
		// A static initializer cannot throw a checked exception, so a failed start is wrapped and
		// the test class fails to load.
		try {
			server = CheckinApiServer.start(0);
			share = ShareServer.start(0);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// Set before any app class reads them; SystemConfig, for one, builds its addresses from
		// syremex.share.host when it first loads.
		System.setProperty("syremex.api.host", server.url());
		System.setProperty("syremex.share.host", share.url());
		System.setProperty("syremex.download.url", server.url() + "/downloads/4x.apk");
	}

	protected Global global;

	/**
	 * Runs before every test, so each test starts logged in as user 1, named tester, unless it
	 * signs in someone else.
	 */
	@Before
	public void logInTester() throws Exception {
		// each test is a fresh process: Global's static Pug and API belong to the earlier application
		for (String name : new String[] { "pug", "api" }) {
			// The names must match Global's declared fields; a rename there makes every test fail
			// here with NoSuchFieldException.
			java.lang.reflect.Field field = Global.class.getDeclaredField(name);
			field.setAccessible(true);
			// Static fields take null as the target object.
			field.set(null, null);
		}
		// The application Robolectric created for this test, cast to Global.
		global = (Global) RuntimeEnvironment.getApplication();
		UserInfo user = new UserInfo();
		user.setId(1);
		user.setName("tester");
		global.setTokenUser(user);
	}

	/** Idles the main looper while the screens' worker threads post their answers to it. */
	protected void settle() {
		// About one second in all: 20 rounds of idling followed by a 50 ms sleep, then a last idle
		// for anything posted during the final sleep. Work that takes longer than this still
		// arrives after settle returns.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How a venue row with a menu opens MenuTabActivity. */
	protected Intent menuIntent() {
		Intent intent = new Intent(global, MenuTabActivity.class);
		intent.putExtra("venue_id", "3");
		intent.putExtra("venue_name", "老北京涮肉");
		intent.putExtra("distance", "120米");
		intent.putExtra("phone", "010-65001234");
		intent.putExtra("latitude", "39.9090");
		intent.putExtra("longitude", "116.4630");
		return intent;
	}

	/** A row as the list's adapter makes it. */
	protected static View row(AdapterView<?> list, int position) {
		// A null convertView forces a new row on every call. The row is not attached to the list,
		// so it has no layout position.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the view in a screen, a dialog or a row. */
	protected static String text(Object in, int id) {
		// Anything that is neither an Activity nor a Dialog is cast to View. A missing id gives a
		// NullPointerException, and a view that is not a TextView gives a ClassCastException.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The venue as the server stand-in holds it. */
	protected CheckinApiServer.Venue venue(int id) {
		synchronized (server) {
			// get() throws NoSuchElementException when no venue has that id.
			return server.venues.stream().filter(v -> v.id == id).findFirst().get();
		}
	}

	/** The laid-out row of the list's position, the list scrolled to it as a finger would. */
	protected View onScreen(ListView list, int position) {
		// setSelection only asks for a scroll; the idle runs the layout so that the row exists as
		// a child.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row: position 5 with first visible position
		// 3 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger on the laid-out view's centre, as the device delivers it to the screen: down, up. */
	protected void tap(Activity screen, View view) {
		touch(screen, view, 0);
	}

	/** Down, held past the long-press timeout, up. */
	protected void longPress(Activity screen, View view) {
		// The hold covers the tap timeout and the long-press timeout together, so the long-press
		// check has fired before the up arrives.
		touch(screen, view, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
	}

	private void touch(Activity screen, View view, long held) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's centre. The view must be laid out; otherwise its width
		// and height are 0 and the touch lands on its corner.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Down and up share the same downTime, so they read as one gesture.
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the looper's clock by the hold, which runs the press and long-press callbacks
		// posted on down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
		screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs the work the up posted, including the click and the delayed unpress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
	}

	protected Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so each call yields the next started intent,
		// or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The latest dialog on screen that holds the view. */
	protected Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first and only among dialogs still showing, so a dismissed dialog
		// holding the same view is passed over.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no dialog with " + id);
	}

	/** The view of that type: a list footer may reuse an id of the screen's own bar. */
	protected View find(Activity activity, int id, Class<? extends View> type) {
		List<View> found = new ArrayList<View>();
		// Walks the whole window from the decor view, so views in list headers and footers are
		// found too.
		collect(activity.getWindow().getDecorView(), id, found);
		for (View v : found) {
			// The first match of the given type, in depth-first order, wins.
			if (type.isInstance(v)) {
				return v;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " with " + id);
	}

	private void collect(View view, int id, List<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** A user of the test's own on the server stand-in, so the seed users' counts, badges and lands stay. */
	protected CheckinApiServer.User newUser(String name) {
		CheckinApiServer.User u = new CheckinApiServer.User();
		synchronized (server) {
			// The next free id: with users 1 to 5 it is 6, and on an empty list it is 1.
			u.id = server.users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			// The nanoTime suffix keeps names distinct between tests that pass the same prefix.
			u.name = u.nick_name = name + System.nanoTime();
			server.users.add(u);
		}
		return u;
	}

	/** Makes a user of the server stand-in the token user. */
	protected void signIn(CheckinApiServer.User u) {
		// Only the id and the name are set on the token user.
		UserInfo user = new UserInfo();
		user.setId(u.id);
		user.setName(u.name);
		global.setTokenUser(user);
	}

	/** The host's part: GPS on, with a fix of 10 m at the given place. */
	protected void giveFix(double lat, double lon) {
		// Only sets the last known location; listeners already registered get no update from this.
		LocationManager lm = (LocationManager) global.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		// Uses the current time so the fix does not look old.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The host's part: the network fails while the action runs; no request of the app gets an answer. */
	protected void offline(Runnable action) throws Exception {
		java.lang.reflect.Field api = Global.class.getDeclaredField("api");
		api.setAccessible(true);
		try {
			// The property is changed before api is cleared, so the API object rebuilt during the
			// action uses the offline path.
			System.setProperty("syremex.api.host", server.url() + "/offline");
			api.set(null, null);
			action.run();
		} finally {
			// Restored even when the action throws, and api is cleared again so that its next use
			// rebuilds against the normal host.
			System.setProperty("syremex.api.host", server.url());
			api.set(null, null);
		}
	}

	/** The host's part: SyremexService created and started, its binder the answer to bindService. */
	protected SyremexService bindSyremexService() {
		// create and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
		// start id 1, as a startService would.
		SyremexService service = Robolectric.buildService(SyremexService.class).create().startCommand(0, 1).get();
		// Any later bindService for this component receives this service's binder, so screens
		// reach the same instance the test holds.
		shadowOf(global).setComponentNameAndServiceForBindService(new ComponentName(global, SyremexService.class),
				service.onBind(new Intent(global, SyremexService.class)));
		return service;
	}

	/**
	 * The host's camera: answers the capture intent that the screen started by writing a photo
	 * where it was asked to. Returns the photo.
	 */
	protected File answerCamera(Activity camera) throws IOException {
		// Expects the activity's most recent start to be the capture intent carrying EXTRA_OUTPUT;
		// otherwise this throws.
		Intent capture = nextStarted(camera);
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		// Writes fixed bytes so the photo has real content; tests compare its length with what the
		// servers received.
		out.write(java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
		out.close();
		// The result carries no data intent, so the screen has to find the photo at the path it
		// asked for.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		return photo;
	}

	/**
	 * The device's media scanner: the platform hands an SDK-10 app's file Uri for the camera to it.
	 * Register it with Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY).
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining members do nothing, so only call is served.
		 */
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
