/*
 * Checks the venue screens through Robolectric against the stub `server`: a venue's page, its
 * check-in and passing lists, the card discounts, adding a venue and showing one on the map.
 * Expected values come from the server's lists read under its lock. Helpers add check-ins and
 * passings with ids one past the current maximum, list check-ins newest first by reversing the
 * server's order, and turn venue ids into list positions. Distances in intents and expectations
 * come from metres(int), measured from one fixed point. The last two tests cover "more" paging
 * after a failed request and answers that arrive after a screen is gone.
 */
package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.userinfo.InfoActivity;
import com.syremex.venue.CardActivity;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.SearchResultActivity;
import com.syremex.venue.SelectLocationActivity;
import com.syremex.venue.ShowVenueInMapActivity;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-18, 20 and 21: a venue's page, its check-ins and passings, its cards, a new venue and the venue on the map. */
public class VenueTest extends AppTest {

	@Test
	public void venuePage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// a row without a menu opens the venue page
		shadowOf(list).performItemClick(rowOf(list, 5));
		Intent open = nextStarted(main);
		assertEquals(VenueActivity.class.getName(), open.getComponent().getClassName());
		VenueActivity hotel = Robolectric.buildActivity(VenueActivity.class, open).setup().get();
		settle();
		assertPage(hotel, 5, metres(5) + "米");
		assertEquals(View.GONE, hotel.findViewById(R.id.venue_menu).getVisibility());
		hotel.findViewById(R.id.menu_booking).performClick();
		assertEquals("该商家暂无菜单", ShadowToast.getTextOfLatestToast());

		// a long press opens the page of a venue with a menu
		int row = rowOf(list, 3);
		// The long-click listener is called directly, with a null view and with both the position
		// and the id set to the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		VenueActivity page = Robolectric.buildActivity(VenueActivity.class, nextStarted(main)).setup().get();
		settle();
		assertPage(page, 3, metres(3) + "米");
		assertEquals(View.VISIBLE, page.findViewById(R.id.venue_menu).getVisibility());
		// The menu count is the number of sub-menus across all of venue 3's menus.
		assertEquals("(" + dishesAt(3) + "张)", text(page, R.id.venue_menu_num));

		// navigation: walking opens the maps directions from here to the venue
		page.findViewById(R.id.venue_map).performClick();
		// Item 1 of the navigation dialog is the walking choice. The maps intent must start at the
		// fixed point and end at the venue, with dirflg=w.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent maps = nextStarted(page);
		CheckinApiServer.Venue v = venue(3);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?saddr=39.90843,116.46237&daddr=" + v.latitude + "," + v.longitude
				+ "&dirflg=w", maps.getDataString());

		// refresh: the server gained a check-in meanwhile
		int before = checkinsAt(3);
		checkIn(newUser("场所测试").id, 3);
		page.findViewById(R.id.app_refresh).performClick();
		settle();
		assertEquals((before + 1) + "次", text(page, R.id.venue_allcheckin_num));
		assertPage(page, 3, metres(3) + "米");
	}

	@Test
	public void venueCheckins() {
		VenueActivity page = Robolectric.buildActivity(VenueActivity.class, venueIntent(3)).setup().get();
		settle();
		page.findViewById(R.id.venue_allcheckin).performClick();
		Intent open = nextStarted(page);
		assertEquals(com.syremex.venue.CheckinActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("venue_id"));
		com.syremex.venue.CheckinActivity screen = Robolectric.buildActivity(com.syremex.venue.CheckinActivity.class, open)
				.setup().get();
		ListView list = (ListView) screen.findViewById(R.id.checkin_list);
		// The list is newest first, while the server keeps check-ins in the order they were added.
		List<CheckinApiServer.Checkin> all = newestCheckinsAt(3);
		// newest first, with their users (the seed's 小红 and tester among them)
		assertRows(list, all.subList(0, Math.min(10, all.size())));

		// more: the next page (empty while the venue has ten check-ins or fewer)
		list.findViewById(R.id.app_more).performClick();
		assertRows(list, all.subList(0, Math.min(20, all.size())));
		// the footer row is no check-in
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(nextStarted(screen));

		shadowOf(list).performItemClick(0);
		Intent info = nextStarted(screen);
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(String.valueOf(all.get(0).user_id), info.getStringExtra("user_id"));
	}

	@Test
	public void venuePassings() {
		// The count is taken before the passing is added, so the page must show one more.
		int before = passesAt(2), user = newUser("场所测试").id;
		addPass(user, 2);
		VenueActivity page = Robolectric.buildActivity(VenueActivity.class, venueIntent(2)).setup().get();
		settle();
		assertEquals((before + 1) + "次", text(page, R.id.venue_allpassing_num));
		page.findViewById(R.id.venue_allpassing).performClick();
		Intent open = nextStarted(page);
		assertEquals(com.syremex.venue.PassingActivity.class.getName(), open.getComponent().getClassName());
		com.syremex.venue.PassingActivity screen = Robolectric.buildActivity(com.syremex.venue.PassingActivity.class, open)
				.setup().get();
		ListView list = (ListView) screen.findViewById(R.id.passing_list);
		// newest first: the one just added, and the seed's pass of 小红
		assertEquals(before + 1 + 1, list.getCount());
		assertEquals(nameOf(user), rowText(list, 0, R.id.list_user));
		assertTrue(rowText(list, 0, R.id.list_overtime).length() > 0);
		List<String> users = new ArrayList<String>();
		// The loop stops before the footer row.
		for (int i = 0; i < list.getCount() - 1; i++) {
			users.add(rowText(list, i, R.id.list_user));
		}
		assertTrue(users.toString(), users.contains("小红"));

		// more (getVenuePassInfo): an empty page adds nothing
		list.findViewById(R.id.app_more).performClick();
		assertEquals(before + 1 + 1, list.getCount());

		shadowOf(list).performItemClick(0);
		Intent info = nextStarted(screen);
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(String.valueOf(user), info.getStringExtra("user_id"));
	}

	@Test
	public void cardDiscounts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// a venue without cards has no card button
		assertEquals(View.GONE, rowView(list, 6).findViewById(R.id.list_card).getVisibility());

		CardActivity both = openCard(main, list, 1);
		CheckinApiServer.Venue v = venue(1);
		assertEquals(View.VISIBLE, both.findViewById(R.id.discount_yagao_wraper).getVisibility());
		assertEquals(v.yagao, text(both, R.id.discount_yagao));
		assertEquals(View.VISIBLE, both.findViewById(R.id.discount_yacol_wraper).getVisibility());
		// Each yacol JSON field is compared with the view at the same index in `views`.
		String[] fields = { "public_price", "cq_card_price", "silver_card_price", "gold_card_price", "vip_card_price",
				"consumption_type" };
		int[] views = { R.id.discount_yacol_public_price, R.id.discount_yacol_card_price, R.id.discount_yacol_silver_price,
				R.id.discount_yacol_gold_price, R.id.discount_yacol_vip_price, R.id.discount_yacol_consumption_type };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(v.yacol.get(fields[i]).getAsString(), text(both, views[i]));
		}

		// Venue 3 has only yagao, so the yacol block is hidden. Venue 2 has only yacol, so the
		// yagao block is hidden.
		CardActivity yagao = openCard(main, list, 3);
		assertEquals(venue(3).yagao, text(yagao, R.id.discount_yagao));
		assertEquals(View.GONE, yagao.findViewById(R.id.discount_yacol_wraper).getVisibility());

		CardActivity yacol = openCard(main, list, 2);
		assertEquals(View.GONE, yacol.findViewById(R.id.discount_yagao_wraper).getVisibility());
		assertEquals(View.VISIBLE, yacol.findViewById(R.id.discount_yacol_wraper).getVisibility());
		assertEquals(venue(2).yacol.get("gold_card_price").getAsString(), text(yacol, R.id.discount_yacol_gold_price));
	}

	@Test
	public void newVenue() {
		// here, far from the seed's venues, so the new one stays out of the other tests' lists
		Map<String, Object> here = new HashMap<String, Object>();
		// The coordinates are stored as strings, the form the app's location map holds them in.
		here.put("lat", "29.65");
		here.put("lon", "91.1");
		global.setLocation(here);
		VenueActivity page = Robolectric.buildActivity(VenueActivity.class, venueIntent(3)).setup().get();
		settle();
		page.findViewById(R.id.app_newland).performClick();
		Intent open = nextStarted(page);
		assertEquals(NewLandActivity.class.getName(), open.getComponent().getClassName());
		Locale locale = Locale.getDefault();
		// Under this locale numbers take a decimal comma, so the fields must still read "29.65"
		// and "91.1". The finally block restores the locale even if the build throws.
		Locale.setDefault(Locale.GERMANY);	// its numbers take a decimal comma
		NewLandActivity land;
		try {
			land = Robolectric.buildActivity(NewLandActivity.class, open).setup().get();
		} finally {
			Locale.setDefault(locale);
		}
		Spinner types = (Spinner) land.findViewById(R.id.newland_type);
		// Nine types, with the first selected by default. Index 2 is chosen later, and the server
		// must store type 2.
		assertEquals(9, types.getAdapter().getCount());
		assertEquals("餐饮", types.getSelectedItem());
		assertEquals("娱乐", types.getAdapter().getItem(2));
		assertEquals("29.65", text(land, R.id.newland_lat));
		assertEquals("91.1", text(land, R.id.newland_lon));

		// pick a point on the map, away from its centre (here)
		land.findViewById(R.id.select_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(land).getNextStartedActivityForResult();
		assertEquals(NewLandActivity.INTENT_SELECT_LOCATION, pick.intent.getAction());
		// The picker is started with a copy of the requested intent, keeping its action.
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, new Intent(pick.intent)).setup().get();
		// a finger below the button picks the point under it, in the map's own pixels
		MapView map = (MapView) select.findViewById(R.id.app_map);
		// The expected point is under a finger at window x 40, 100 pixels below the location
		// button. The map's window offset is subtracted to get map pixels. Its longitude must
		// differ from 91.1 (91100000 in E6) so that the pick is observable.
		int[] at = new int[2];
		map.getLocationInWindow(at);
		int y = select.findViewById(R.id.app_location).getHeight() + 100;
		GeoPoint picked = map.getProjection().fromPixels(40 - at[0], y - at[1]);
		assertTrue(picked.getLongitudeE6() != 91100000);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 50 ms apart, form a tap.
		select.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, y, 0));
		select.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 40, y, 0));
		select.findViewById(R.id.app_location).performClick();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Confirming stores the picked longitude in the app's search location and returns
		// RESULT_OK.
		assertEquals(picked.getLongitudeE6() / 1E6, Double.parseDouble(global.getSearchLocation().get("lon").toString()), 1e-9);
		// Handing the picker's result back fills the form's coordinates with the E6 values divided
		// by 1E6.
		shadowOf(land).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(String.valueOf(picked.getLatitudeE6() / 1E6), text(land, R.id.newland_lat));
		assertEquals(String.valueOf(picked.getLongitudeE6() / 1E6), text(land, R.id.newland_lon));

		// the name is required
		land.findViewById(R.id.newland_submit).performClick();
		EditText name = (EditText) land.findViewById(R.id.newland_name);
		assertEquals("名称不能为空", String.valueOf(name.getError()));
		assertTrue(!land.isFinishing());

		// The nanoTime suffix makes the name unique, so the last venue on the server can be
		// matched against it.
		String unique = "拉萨新茶馆" + System.nanoTime();
		name.setText(unique);
		((EditText) land.findViewById(R.id.newland_address)).setText("北京中路1号 & 2号");
		((EditText) land.findViewById(R.id.newland_phone)).setText("0891-6321234");
		types.setSelection(2);
		land.findViewById(R.id.newland_submit).performClick();
		settle();
		assertEquals("新地点添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(land.isFinishing());
		CheckinApiServer.Venue added;
		synchronized (server) {
			// The new venue is expected to be the last one in the server's list.
			added = server.venues.get(server.venues.size() - 1);
		}
		assertEquals(unique, added.name);
		assertEquals("北京中路1号 & 2号", added.address);
		assertEquals("0891-6321234", added.phone_number);
		assertEquals(2, added.type);
		assertEquals(picked.getLatitudeE6() / 1E6, added.latitude, 1e-9);
		assertEquals(picked.getLongitudeE6() / 1E6, added.longitude, 1e-9);
	}

	@Test
	public void venueOnMap() {
		for (int id : new int[] { 3, 1 }) {
			Intent intent = new Intent(global, ShowVenueInMapActivity.class);
			intent.putExtra("venue_id", String.valueOf(id));
			ShowVenueInMapActivity screen = Robolectric.buildActivity(ShowVenueInMapActivity.class, intent).setup().get();
			assertEquals("商家位置", text(screen, R.id.app_title));
			MapView map = (MapView) screen.findViewById(R.id.app_map);
			CheckinApiServer.Venue v = venue(id);
			// The pixel at the map's centre must map to the venue's coordinates, with the E6
			// values cut down by the int cast.
			GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
			assertEquals((int) (v.latitude * 1E6), centre.getLatitudeE6());
			assertEquals((int) (v.longitude * 1E6), centre.getLongitudeE6());
			assertEquals(1, map.getOverlays().size());
			// the marker is drawn with its point at the venue, the map's centre
			final List<float[]> drawn = new ArrayList<float[]>();
			// This canvas records where each bitmap would be drawn, without drawing it.
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
					drawn.add(new float[] { left, top });
				}
			};
			map.draw(canvas);
			// The single overlay draws the marker once, at fixed offsets from the centre pixel.
			assertEquals(1, drawn.size());
			assertEquals(map.getWidth() / 2 - 12, drawn.get(0)[0], 0);
			assertEquals(map.getHeight() / 2 - 28, drawn.get(0)[1], 0);
		}
	}

	/************ the paths these jobs rest on ************/

	/**
	 * More than a page of passings and of check-ins: "more" adds the second page, not the first
	 * page's rows again, and a "more" that failed skips none.
	 */
	@Test
	public void venuePassingsSecondPage() throws Exception {
		int user = newUser("场所测试").id;
		// At least eleven passings and check-ins at venue 4 make sure a second page exists.
		while (passesAt(4) < 11) {
			addPass(user, 4);
		}
		while (checkinsAt(4) < 11) {
			checkIn(user, 4);
		}
		int n = passesAt(4);
		VenueActivity page = Robolectric.buildActivity(VenueActivity.class, venueIntent(4)).setup().get();
		settle();
		page.findViewById(R.id.venue_allpassing).performClick();
		com.syremex.venue.PassingActivity screen = Robolectric
				.buildActivity(com.syremex.venue.PassingActivity.class, nextStarted(page)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.passing_list);
		// Ten rows plus the footer.
		assertEquals(10 + 1, list.getCount());
		View more = list.findViewById(R.id.app_more);
		// A "more" that fails while offline must add nothing. The next, successful one must add
		// the second page, giving min(20, n) rows plus the footer, with nothing skipped or
		// repeated.
		offline(more::performClick);
		assertEquals(10 + 1, list.getCount());
		more.performClick();
		assertEquals(Math.min(20, n) + 1, list.getCount());

		page.findViewById(R.id.venue_allcheckin).performClick();
		list = (ListView) Robolectric.buildActivity(com.syremex.venue.CheckinActivity.class, nextStarted(page)).setup().get()
				.findViewById(R.id.checkin_list);
		more = list.findViewById(R.id.app_more);
		// The same for check-ins: after a failed "more", one success must show the newest twenty,
		// in order.
		offline(more::performClick);
		more.performClick();
		assertRows(list, newestCheckinsAt(4).subList(0, Math.min(20, checkinsAt(4))));
	}

	/** A screen left before its answer came: the answer finds it closed and crashes nothing. */
	@Test
	public void screensLeftWhileLoading() {
		// The search screen takes its query as one encoded params string.
		Intent search = new Intent(global, SearchResultActivity.class)
				.putExtra("params", "uid=1&latitude=39.90843&longitude=116.46237&distance=1000&keyword_type=3&keywords=x");
		synchronized (server) {	// it answers once the screens are gone
			Robolectric.buildActivity(VenueActivity.class, venueIntent(3)).setup().pause().stop().destroy();
			Robolectric.buildActivity(MenuTabActivity.class, menuIntent()).setup().pause().stop().destroy();
			Robolectric.buildActivity(SearchResultActivity.class, search).setup().pause().stop().destroy();
		}
		// settle() delivers the answers to the destroyed screens. The test passes if nothing
		// throws.
		settle();
	}

	/************ helpers ************/

	private void assertPage(VenueActivity page, int id, String distance) {
		CheckinApiServer.Venue v = venue(id);
		assertEquals(v.name, text(page, R.id.venue_name));
		assertEquals(v.address, text(page, R.id.venue_address));
		assertEquals(distance, text(page, R.id.venue_distance));
		assertEquals(v.phone_number, text(page, R.id.venue_phone));
		// The landlord name, or "暂无地主" when the server reports no host.
		assertEquals(landlord(id), text(page, R.id.venue_landlord_name));
		assertEquals(checkinsAt(id) + "次", text(page, R.id.venue_allcheckin_num));
		assertEquals(passesAt(id) + "次", text(page, R.id.venue_allpassing_num));
	}

	private void assertRows(ListView list, List<CheckinApiServer.Checkin> expected) {
		// Adds one for the footer. Each row must show the user's name, the comment and the time.
		assertEquals(expected.size() + 1, list.getCount());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(nameOf(expected.get(i).user_id), rowText(list, i, R.id.list_user));
			assertEquals(expected.get(i).comment, rowText(list, i, R.id.list_comment));
			assertEquals(expected.get(i).create_time, rowText(list, i, R.id.list_overtime));
		}
	}

	private CardActivity openCard(MainActivity main, ListView list, int id) {
		// The card button must be visible before the click. The started intent must target
		// CardActivity with the venue id as a string.
		View card = rowView(list, id).findViewById(R.id.list_card);
		assertEquals(View.VISIBLE, card.getVisibility());
		card.performClick();
		Intent open = nextStarted(main);
		assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(id), open.getStringExtra("venue_id"));
		return Robolectric.buildActivity(CardActivity.class, open).setup().get();
	}

	/** What the venue list hands to VenueActivity: the id and the distance from here. */
	private Intent venueIntent(int id) {
		Intent intent = new Intent(global, VenueActivity.class);
		intent.putExtra("venue_id", String.valueOf(id));
		// The same distance text the venue list hands on, in whole metres followed by "米".
		intent.putExtra("distance", metres(id) + "米");
		return intent;
	}

	private int rowOf(ListView list, int venueId) {
		// Only Map items carry list_id. Both sides are compared as strings, so a stored number or
		// string both match. An absent venue fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Map && String.valueOf(((Map<?, ?>) item).get("list_id")).equals(String.valueOf(venueId))) {
				return i;
			}
		}
		throw new AssertionError("no row for venue " + venueId);
	}

	private View rowView(ListView list, int venueId) {
		return row(list, rowOf(list, venueId));
	}

	private static String rowText(ListView list, int position, int id) {
		return text(row(list, position), id);
	}

	private int metres(int id) {
		CheckinApiServer.Venue v = venue(id);
		// Distances are measured from the same fixed point the navigation test expects as the
		// route's start.
		return (int) CheckinApiServer.distance(39.90843, 116.46237, v.latitude, v.longitude);
	}

	private int dishesAt(int id) {
		int n = 0;
		for (CheckinApiServer.Menu m : venue(id).menues) {
			n += m.sub_menues.size();
		}
		return n;
	}

	/** The landlord's name as the server reports it, or the page's "no landlord". */
	private String landlord(int venueId) {
		int host;
		synchronized (server) {
			host = server.hostOf(venueId);
		}
		// hostOf returns 0 when the venue has no landlord.
		return host == 0 ? "暂无地主" : nameOf(host);
	}

	private String nameOf(int userId) {
		synchronized (server) {
			for (CheckinApiServer.User u : server.users) {
				if (u.id == userId) {
					// Falls back to the login name when the nick is null or empty.
					return u.nick_name != null && u.nick_name.length() > 0 ? u.nick_name : u.name;
				}
			}
		}
		throw new AssertionError("no user " + userId);
	}

	private int checkinsAt(int venueId) { return newestCheckinsAt(venueId).size(); }

	private List<CheckinApiServer.Checkin> newestCheckinsAt(int venueId) {
		List<CheckinApiServer.Checkin> list = new ArrayList<CheckinApiServer.Checkin>();
		synchronized (server) {
			for (CheckinApiServer.Checkin c : server.checkins) {
				if (c.venue_id == venueId) {
					// Inserting at the front reverses the server's order, so the newest check-in
					// comes first.
					list.add(0, c);
				}
			}
		}
		return list;
	}

	private int passesAt(int venueId) {
		int n = 0;
		synchronized (server) {
			for (CheckinApiServer.Pass p : server.passes) {
				n += p.venue_id == venueId ? 1 : 0;
			}
		}
		return n;
	}

	private void checkIn(int userId, int venueId) {
		synchronized (server) {
			CheckinApiServer.Checkin c = new CheckinApiServer.Checkin();
			for (CheckinApiServer.Checkin x : server.checkins) {
				// After the loop and the increment, the id is one past the largest one, or 1 when
				// there are none.
				c.id = Math.max(c.id, x.id);
			}
			c.id++;
			c.user_id = userId;
			c.venue_id = venueId;
			c.comment = "路过看看";
			c.rating = 4;
			c.create_time = "2012-06-01 12:00:00";
			server.checkins.add(c);
		}
	}

	private void addPass(int userId, int venueId) {
		synchronized (server) {
			CheckinApiServer.Pass p = new CheckinApiServer.Pass();
			for (CheckinApiServer.Pass x : server.passes) {
				p.id = Math.max(p.id, x.id);
			}
			p.id++;
			p.user_id = userId;
			p.venue_id = venueId;
			// nanoTime keeps each line_id distinct.
			p.line_id = "venue-test-" + System.nanoTime();
			p.status = "end";
			p.setting = "";
			p.create_time = "2012-06-01 12:00:00";
			server.passes.add(p);
		}
	}
}
