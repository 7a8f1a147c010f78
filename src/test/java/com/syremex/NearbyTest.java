/*
 * Robolectric tests that drive the venue list, search, manual-position and check-in screens
 * against the CheckinApiServer held in the inherited server field. Helpers add uniquely named
 * venues near a point and remove them again in finally blocks, so the shared venue list ends each
 * test as it started. Every read or write of the server's lists happens inside
 * synchronized(server), because the server answers from its own thread. nearest recomputes, from
 * the same server data, the rows a screen should show, and titles and rows read what the adapter
 * actually shows. start and open build an activity and then call settle, so background fetches are
 * done before anything is asserted.
 */
package com.syremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.syremex.checkin.CheckinActivity;
import com.syremex.checkin.NearCheckinActivity;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.stubs.CheckinApiServer.Venue;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.SearchResultActivity;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8-11, 13 and 14: nearby venues, advanced and voice search, manual position, the check-in screens. */
public class NearbyTest extends AppTest {

	/**
	 * LAT/LON sits among the seeded venues, so seeded names appear on the first page. P_LAT/P_LON
	 * is far enough away that the expected lists equal exactly the venues a test adds there.
	 */
	private static final double LAT = 39.9095, LON = 116.4610;	//among the seed venues
	private static final double P_LAT = 36.6, P_LON = 101.8;		//far from them: this class's own venues
	/**
	 * The tests assert that choosing city 1, zone 0 in the manual-position dialog stores exactly
	 * these numbers, so they must agree with the app's zone table.
	 */
	private static final double SH_LAT = 31.2304, SH_LON = 121.4737;	//the zone 上海 人民广场

	/** The host: a GPS fix (none for NaN), taken as SplashActivity does on the way; the service bound. */
	private void startAt(double lat, double lon) {
		// NaN skips giveFix, so the app has no position reading and must fall back to its default
		// location and show the manual-position dialog.
		if (!Double.isNaN(lat)) {
			giveFix(lat, lon);
			// The request comes after giveFix so that it reads the reading just given.
			global.requestPosition(1);
		}
		// The service is bound on every call, including the NaN case, because the screens refresh
		// their lists through its binder.
		bindSyremexService();
	}

	/** n venues with unique names, 33 m apart going north from (lat, lon); the first has a menu. */
	private List<Venue> addVenues(double lat, double lon, int n) {
		List<Venue> added = new ArrayList<>();
		// The nanoTime tag keeps names unique across tests, so a title comparison can never match
		// a seeded venue or one left over from another test.
		String tag = "测试店" + System.nanoTime() + "-";
		synchronized (server) {
			// New ids continue from the current maximum (from 1 on an empty list), so they never
			// clash with seed ids.
			int id = server.venues.stream().mapToInt(v -> v.id).max().orElse(0);
			for (int i = 0; i < n; i++) {
				Venue v = new Venue();
				v.id = ++id; v.type = 1; v.name = tag + i; v.address = "测试路" + i + "号"; v.phone_number = "010-6000000" + i;
				// Venue i lies 0.0003° × (i + 1) north, about 33 m per step. For example, i = 0 is
				// about 33 m away and i = 21 about 733 m. Insertion order is therefore distance
				// order, and all 22 stay inside 1000 m.
				v.latitude = lat + 0.0003 * (i + 1); v.longitude = lon;
				added.add(v);
			}
			// n must be at least 1, or get(0) throws.
			added.get(0).menues.add(new CheckinApiServer.Menu());
			server.venues.addAll(added);
		}
		return added;
	}

	private void remove(List<Venue> added) {
		// This removes the very instances that were added, so a second call, as in nearbyVenues,
		// removes nothing.
		synchronized (server) { server.venues.removeAll(added); }
	}

	private static List<String> names(List<Venue> venues) {
		return venues.stream().map(v -> v.name).collect(Collectors.toList());
	}

	/** The server's venues within dist metres of (lat, lon) that pass the filter, sorted as it sorts them. */
	private List<String> nearest(double lat, double lon, int dist, Predicate<Venue> filter) {
		synchronized (server) {
			// Distances are truncated to whole metres before they are compared and sorted. Venues
			// at 120.3 m and 120.9 m both count as 120 and are then ordered by id.
			ToIntFunction<Venue> metres = v -> (int) CheckinApiServer.distance(lat, lon, v.latitude, v.longitude);
			return names(server.venues.stream().filter(v -> filter.test(v) && metres.applyAsInt(v) <= dist)
					.sorted(Comparator.comparingInt(metres).thenComparingInt(v -> v.id)).collect(Collectors.toList()));
		}
	}

	/** A first page of ten. */
	private static List<String> page(List<String> all) {
		// The subList is copied, so the page does not change when the source list is sorted later.
		// A source shorter than ten is returned whole.
		return new ArrayList<>(all.subList(0, Math.min(10, all.size())));
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible; settle then lets
		// its first fetch finish.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return screen;
	}

	/** Clicks the button and starts the screen it asks for (by the manifest for an action). */
	private Activity open(Activity from, View button) throws Exception {
		button.performClick();
		settle();
		Intent next = nextStarted(from);
		// An intent without a component names only an action, and resolveActivity finds the
		// activity the manifest registers for it.
		String name = next.getComponent() != null ? next.getComponent().getClassName()
				: global.getPackageManager().resolveActivity(next, 0).activityInfo.name;
		// The new screen is built with the same intent, so extras such as params reach it.
		return start(Class.forName(name).asSubclass(Activity.class), next);
	}

	/** The screen's list. */
	private static ListView list(Activity screen) {
		// The ids are tried in this order, and the first view the screen has wins.
		for (int id : new int[] { R.id.main_list, R.id.venue_list, R.id.checkin_list }) {
			if (screen.findViewById(id) != null) {
				return (ListView) screen.findViewById(id);
			}
		}
		throw new AssertionError("no list");
	}

	/** The texts of view id in the list's rows between header and footer. */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// With one header, ten venues and one footer, the count is 12 and positions 1 to 10 are
		// read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// getView with a null convertView inflates a fresh row, so rows scrolled off screen
			// are read too.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static List<String> titles(ListView list) {
		return rows(list, R.id.list_title);
	}

	/** A tap on the list's row at position (0 is the header), scrolled to the top, that shows its card button; what it starts. */
	private Intent tapRow(Activity screen, ListView list, int position) {
		View row = onScreen(list, position);
		// Checking the card button first makes a row without one fail here, not later on the
		// intent checks.
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_card).getVisibility());
		tap(screen, row);
		Intent started = nextStarted(screen);
		assertNotNull("the tap opened nothing", started);
		return started;
	}

	/** Clicks the load-more button in the list's footer (maybe below the screen). */
	private void more(ListView list) {
		// The footer is the adapter's last position. Inflating it through getView reaches its
		// load-more button even when the footer lies below the screen.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.app_more).performClick();
		settle();
	}

	/** The manual-position dialog, or null when it does not show. */
	private static Dialog positionDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in the shown list, so isShowing filters them out; the sp_city
			// view marks the manual-position dialog.
			if (d.isShowing() && d.findViewById(R.id.sp_city) != null) {
				return d;
			}
		}
		return null;
	}

	/** Picks the city, then the zone, in the manual-position dialog and confirms. */
	private void position(int city, int zone) {
		Dialog dialog = positionDialog();
		pick(dialog, R.id.sp_city, city);
		// The city choice is settled before the zone is picked, so the zone index applies to the
		// chosen city's zones.
		settle();
		pick(dialog, R.id.sp_city_zone, zone);
		dialog.findViewById(R.id.app_submit).performClick();
		settle();
	}

	private String at() {
		// getLoattion is the app's name as it stands. The result looks like "39.9149,116.4108".
		return global.getLoattion().get("lat") + "," + global.getLoattion().get("lon");
	}

	@Test
	public void nearbyVenues() {
		// an empty first page, far from every venue: a notice, and a suggestion sent
		startAt(-45.0, -130.0);
		int sent;
		synchronized (server) {
			// The count is read before the screen starts, so exactly one suggestion sent by the
			// empty first page can be detected.
			sent = server.suggestions.size();
		}
		MainActivity main = start(MainActivity.class, null);
		ListView list = list(main);
		assertEquals(main.getString(R.string.checkin_title_venue), ((TextView) main.findViewById(R.id.app_title)).getText());
		// The header and footer stay even when there are no venue rows.
		assertEquals(2, list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertEquals(0, titles(list).size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抱歉,本软件尚未在您当前所在地区开通"));
		synchronized (server) {
			assertEquals(sent + 1, server.suggestions.size());
			// The suggestion embeds the coordinates as Java double strings, hence -45.0 rather
			// than -45.
			assertTrue(server.suggestions.get(sent).content.startsWith("latitude=-45.0,longitude=-130.0"));
		}

		// among the seed venues: a tap on a row showing its card button opens the menu tabs for a venue
		// with a menu, the venue page for one without
		startAt(LAT, LON);
		main = start(MainActivity.class, null);
		list = list(main);
		// Adding 1 turns a title index into a list position past the header: title 0 is position
		// 1.
		Intent menu = tapRow(main, list, titles(list).indexOf("老北京涮肉") + 1);
		assertEquals(MenuTabActivity.class.getName(), menu.getComponent().getClassName());
		// The expected extras come from menuIntent() rather than literals.
		assertEquals(menuIntent().getStringExtra("venue_name"), menu.getStringExtra("venue_name"));
		assertEquals(menuIntent().getStringExtra("phone"), menu.getStringExtra("phone"));
		int hotel = titles(list).indexOf("金台宾馆") + 1;
		Intent venue = tapRow(main, list, hotel);
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals("5", venue.getStringExtra("venue_id"));
		// hotel - 1 turns the list position back into the row index, so the distance extra must
		// equal the text shown on that row.
		assertEquals(rows(list, R.id.list_other).get(hotel - 1), venue.getStringExtra("distance"));

		// 22 venues make pages of 10, 10 and 2, so the third load shows them all.
		List<Venue> added = addVenues(P_LAT, P_LON, 22);
		try {
			startAt(P_LAT, P_LON);
			SensorManager sensors = (SensorManager) global.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			// The accelerometer is added before the screen starts, so the screen finds a sensor to
			// listen to.
			shadowOf(sensors).addSensor(accelerometer);
			main = start(MainActivity.class, null);
			// A reading exists, so no manual-position dialog may show.
			assertNull(positionDialog());
			list = list(main);
			assertEquals(names(added.subList(0, 10)), titles(list));
			// The distance text is whole metres followed by 米, computed with the server's own
			// distance function.
			assertEquals((int) CheckinApiServer.distance(P_LAT, P_LON, added.get(0).latitude, P_LON) + "米",
					rows(list, R.id.list_other).get(0));
			more(list);
			assertEquals(names(added.subList(0, 20)), titles(list));
			// a shake, two readings far apart; the host's media player plays its sound
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
			// The first reading is at rest, with gravity on z, and the second jumps far from it.
			// That change counts as a shake and loads the third page, so all 22 are listed.
			for (float[] values : new float[][] { { 0, 0, 9.8f }, { 12, 8, 2 } }) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(values).setTimestamp(1).build());
			}
			settle();
			assertEquals(names(added), titles(list));
			// the next start takes its first page from the local cache: the server no longer has these
			remove(added);
			list = list(start(MainActivity.class, null));
			// Only the first ten rows are compared; rows after them are not checked.
			assertEquals(names(added.subList(0, 10)), titles(list).subList(0, 10));
		} finally {
			remove(added);
		}
	}

	private static void pick(Dialog dialog, int spinner, int item) {
		((Spinner) dialog.findViewById(spinner)).setSelection(item);
	}

	private Dialog searchDialog(Activity screen) {
		screen.findViewById(R.id.app_search).performClick();
		return dialogWith(R.id.search_submit);
	}

	@Test
	public void advancedSearch() throws Exception {
		startAt(LAT, LON);
		MainActivity main = start(MainActivity.class, null);
		// 北京市朝阳区 in the address, within 500 m of here, with the yacol card
		Dialog search = searchDialog(main);
		((EditText) search.findViewById(R.id.search_keywork)).setText("北京市朝阳区");
		// The spinner indexes map to parameters as the asserts below show: keyword type index 1
		// becomes keyword_type=2, distance index 0 becomes 500, and card index 2 becomes
		// card_type=2.
		pick(search, R.id.search_keyword_type, 1);
		pick(search, R.id.search_distance, 0);
		pick(search, R.id.search_card, 2);
		Activity found = open(main, search.findViewById(R.id.search_submit));
		String params = found.getIntent().getStringExtra("params");
		// The prefix pins the parameter order: uid first, then the current position, distance and
		// keyword type.
		assertTrue(params, params.startsWith("uid=1&latitude=" + LAT + "&longitude=" + LON + "&distance=500&keyword_type=2"));
		// The keyword travels UTF-8 percent-encoded, followed by card_type.
		assertTrue(params, params.endsWith("&keywords=%E5%8C%97%E4%BA%AC%E5%B8%82%E6%9C%9D%E9%98%B3%E5%8C%BA&card_type=2"));
		ListView list = list(found);
		// The expectation filters on a non-null yacol and the keyword in the address, within 500
		// m.
		List<String> expected = nearest(LAT, LON, 500, v -> v.yacol != null && v.address.contains("北京市朝阳区"));
		assertEquals(2, expected.size());
		assertEquals(expected, titles(list));
		more(list);
		// When the first page already held every match, loading more adds nothing and repeats
		// nothing.
		assertEquals(expected, titles(list));
		// a long press checks in, and its release opens nothing
		longPress(found, onScreen(list, 2));
		assertEquals(expected.get(1), ((TextView) dialogWith(R.id.checkin_submit).findViewById(R.id.app_title)).getText());
		// The release that follows the long press must not count as a tap.
		assertNull(nextStarted(found));
		dialogWith(R.id.checkin_submit).findViewById(R.id.checkin_cancel).performClick();
		tap(found, onScreen(list, 0));	// the title row opens nothing
		assertNull(nextStarted(found));

		// anything within 5000 m of a place chosen on the map: two pages
		search = searchDialog(main);
		pick(search, R.id.search_keyword_type, 2);
		pick(search, R.id.search_distance, 3);
		Activity select = open(main, search.findViewById(R.id.btn_choose_ocation));
		// Choosing a place on the map leaves the current-location box unticked.
		assertFalse(((CheckBox) search.findViewById(R.id.search_current_location)).isChecked());
		// The touch lands 100 px below the height of the app_location bar, so it hits the map
		// rather than the bar. The expected point is read from the same projection before the
		// touch.
		int y = select.findViewById(R.id.app_location).getHeight() + 100;
		GeoPoint picked = ((MapView) select.findViewById(R.id.app_map)).getProjection().fromPixels(40, y);
		select.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, y, 0));
		select.findViewById(R.id.app_location).performClick();
		// Clicking app_location confirms the point and finishes the map screen. The point then
		// shows up in the search params below.
		assertTrue(select.isFinishing());
		found = open(main, search.findViewById(R.id.search_submit));
		// GeoPoint holds microdegrees, so 39909500 / 1E6 gives 39.9095.
		double pLat = picked.getLatitudeE6() / 1E6, pLon = picked.getLongitudeE6() / 1E6;
		assertTrue(found.getIntent().getStringExtra("params").startsWith("uid=1&latitude=" + pLat + "&longitude=" + pLon
				+ "&distance=5000&keyword_type=3"));
		expected = nearest(pLat, pLon, 5000, v -> true);
		// More than ten matches guarantee that a second page exists.
		assertTrue(expected.size() > 10);
		list = list(found);
		assertEquals(page(expected), titles(list));
		ListView first = list;
		// The load that fails while offline must not move the start offset, so the next more()
		// still brings page two, not page three.
		offline(() -> more(first));	// a failed page skips none
		more(list);
		// min(20, size) allows for a partial second page.
		assertEquals(expected.subList(0, Math.min(20, expected.size())), titles(list));

		// 星光 is a café, not a restaurant: an empty page (from the current location again)
		assertFalse(nearest(LAT, LON, 500, v -> v.name.contains("星光")).isEmpty());
		search = searchDialog(main);
		((EditText) search.findViewById(R.id.search_keywork)).setText("星光");
		// Type spinner index 1 becomes type=1 in the params.
		pick(search, R.id.search_tyle, 1);
		found = open(main, search.findViewById(R.id.search_submit));
		// No place was chosen this time, so the search uses the current position again.
		assertTrue(found.getIntent().getStringExtra("params").contains("&latitude=" + LAT + "&"));
		assertTrue(found.getIntent().getStringExtra("params").endsWith("&type=1"));
		assertEquals(0, titles(list(found)).size());
	}

	@Test
	public void voiceSearch() {
		startAt(LAT, LON);
		MainActivity main = start(MainActivity.class, null);
		// the stand-in's text box is the microphone; nothing but the full stop starts no search
		for (String said : new String[] { "。", "朝阳区。" }) {
			main.findViewById(R.id.app_voice_search).performClick();
			AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(voice).getView()).setText(said);
			voice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		Intent intent = nextStarted(main);
		// A second null shows that only one search was started.
		assertNull(nextStarted(main));
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		// The one-argument URLEncoder.encode uses the platform default charset.
		assertTrue(intent.getStringExtra("params").contains("&keyword_type=3&keywords=" + java.net.URLEncoder.encode("朝阳区") + "&"));
		ListView list = list(start(SearchResultActivity.class, intent));
		// A voice search finds type-1 venues within 1000 m whose name or address contains the
		// words.
		List<String> expected = page(nearest(LAT, LON, 1000, v -> v.type == 1 && (v.name + v.address).contains("朝阳区")));
		assertTrue(expected.size() >= 2);
		assertEquals(expected, titles(list));
	}

	@Test
	public void manualPosition() {
		List<Venue> added = addVenues(SH_LAT, SH_LON, 2);
		try {
			// no fix: the first start is at the default location and asks
			startAt(Double.NaN, 0);
			MainActivity main = start(MainActivity.class, null);
			Spinner city = (Spinner) positionDialog().findViewById(R.id.sp_city);
			// Two cities are offered, and 北京 is selected by default.
			assertEquals(2, city.getCount());
			assertEquals("北京", city.getSelectedItem());
			// City 0, zone 1 must store 39.9149,116.4108, as the assert after it shows.
			position(0, 1);
			assertNull(positionDialog());
			assertEquals("39.9149,116.4108", at());
			// the position button: 上海, 人民广场; the list refreshes through the service's binder
			main.findViewById(R.id.app_change_position).performClick();
			position(1, 0);
			assertEquals(SH_LAT + "," + SH_LON, at());
			// The list now holds exactly the two venues added near that zone, in distance order.
			assertEquals(names(added), titles(list(main)));
		} finally {
			remove(added);
		}
	}

	@Test
	public void checkinScreen() throws Exception {
		List<Venue> added = addVenues(P_LAT, P_LON, 12);
		try {
			startAt(P_LAT, P_LON);
			MainActivity main = start(MainActivity.class, null);
			// the main screen hands its list over
			Activity checkin = open(main, main.findViewById(R.id.app_checkin));
			assertTrue(checkin instanceof CheckinActivity);
			ListView list = list(checkin);
			assertEquals(names(added.subList(0, 10)), titles(list));
			more(list);
			// Twelve venues: ten on the first page, all twelve after one more load.
			assertEquals(names(added), titles(list));
			// refresh: the device is among the seed venues now, and the list follows through the binder
			giveFix(LAT, LON);
			checkin.findViewById(R.id.app_refresh).performClick();
			settle();
			assertEquals(LAT + "," + LON, at());
			// The expected page is the first ten venues within 1000 m of the new position.
			List<String> expected = page(nearest(LAT, LON, 1000, v -> true));
			assertEquals(expected, titles(list));
			checkin.findViewById(R.id.app_newland).performClick();
			assertEquals(NewLandActivity.class.getName(), nextStarted(checkin).getComponent().getClassName());
			// near check-ins, and from there the venue list with none handed over: fetched
			Activity near = open(checkin, checkin.findViewById(R.id.app_near_checkin));
			assertTrue(near instanceof NearCheckinActivity);
			Activity fetched = open(near, near.findViewById(R.id.app_near_venue));
			assertTrue(fetched instanceof CheckinActivity);
			List<String> shown = titles(list(fetched));
			// Both lists are sorted, because the order of the fetched list is not asserted.
			// Sorting mutates expected, which is not used after this.
			Collections.sort(shown);
			Collections.sort(expected);
			assertEquals(expected, shown);
		} finally {
			remove(added);
		}
	}

	@Test
	public void nearCheckins() throws Exception {
		// Accessibility is turned on so that rows handle performAccessibilityAction.
		shadowOf((AccessibilityManager) global.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
		startAt(LAT, LON);
		MainActivity main = start(MainActivity.class, null);
		Activity checkin = open(main, main.findViewById(R.id.app_checkin));
		Activity near = open(checkin, checkin.findViewById(R.id.app_near_checkin));
		assertEquals(near.getString(R.string.checkin_title_near), ((TextView) near.findViewById(R.id.app_title)).getText());
		// the newest check-ins (anyone's) at venues within 5 km, ten a page
		List<String> venues = new ArrayList<>(), ids = new ArrayList<>();
		synchronized (server) {
			// The check-ins are walked from the end, newest first, collecting up to 20 venues. A
			// check-in at a venue farther than 5000 m adds nothing.
			for (int i = server.checkins.size() - 1; i >= 0 && venues.size() < 20; i--) {
				CheckinApiServer.Checkin c = server.checkins.get(i);
				server.venues.stream().filter(v -> v.id == c.venue_id && CheckinApiServer.distance(LAT, LON, v.latitude, v.longitude) <= 5000)
						.forEach(v -> { venues.add(v.name); ids.add(String.valueOf(v.id)); });
			}
		}
		assertTrue(venues.size() >= 2);
		ListView list = list(near);
		assertEquals(page(venues), rows(list, R.id.list_venue));
		// TalkBack's long press on the header or the footer row (a touch never reaches them): no check-in
		for (int row : new int[] { 0, list.getAdapter().getCount() - 1 }) {
			// false means no long click was handled, so no check-in dialog opens.
			assertFalse(onScreen(list, row).performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
		}
		// a click opens the venue, a long press the check-in dialog
		shadowOf(list).performItemClick(2);
		Intent venue = nextStarted(near);
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals(ids.get(1), venue.getStringExtra("venue_id"));
		assertEquals(rows(list, R.id.list_distance).get(1), venue.getStringExtra("distance"));
		longPress(near, onScreen(list, 2));
		assertEquals(venues.get(1), ((TextView) dialogWith(R.id.checkin_submit).findViewById(R.id.app_title)).getText());
		assertNull(nextStarted(near));
		// more: the next page, no row twice
		more(list);
		// After the second page, the rows equal all collected venues in order, with no repeats or
		// gaps.
		assertEquals(venues, rows(list, R.id.list_venue));
	}

	// The rules these jobs rest on

	/** At first start the service is not bound yet when the zone is chosen: the list still refreshes. */
	@Test
	public void firstStartPositionRefreshesTheList() {
		List<Venue> added = addVenues(SH_LAT, SH_LON, 2);
		try {
			startAt(Double.NaN, 0);
			MainActivity main = start(MainActivity.class, null);
			// The zone is chosen right after the first start, before the binder is available.
			position(1, 0);
			assertEquals(names(added), titles(list(main)));
		} finally {
			remove(added);
		}
	}

	/** Closed while their fetch runs, the screens take no late answer; nobody signed in: no fetch, no order history, voice search as uid 0. */
	@Test
	public void mainScreenClosedOrWithoutUser() throws Exception {
		startAt(LAT, LON);
		// The screens are built and destroyed while this thread holds the server's lock. The 100
		// ms sleep lets their requests reach the server, so the answers arrive only after destroy.
		synchronized (server) {	// the server answers once the screens are closed
			ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
			ActivityController<CheckinActivity> checkin = Robolectric.buildActivity(CheckinActivity.class).setup();
			Thread.sleep(100);
			closed.pause().stop().destroy();
			checkin.pause().stop().destroy();
		}
		// settle delivers the late answers to the destroyed screens.
		settle();
		// A null token user means nobody is signed in.
		global.setTokenUser(null);
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.app_order_history).performClick();
		assertEquals(main.getString(R.string.app_need_login), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));
		main.findViewById(R.id.app_voice_search).performClick();
		AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(voice).getView()).setText("朝阳区");
		voice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// With nobody signed in, the search params carry uid=0.
		assertTrue(nextStarted(main).getStringExtra("params").startsWith("uid=0&"));
	}

	/** Shakes load pages only while the list is on screen. */
	@Test
	public void shakeStopsWhenTheListIsHidden() {
		SensorManager sensors = (SensorManager) global.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Paused right after setup, the screen must already have unregistered its shake listener.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
