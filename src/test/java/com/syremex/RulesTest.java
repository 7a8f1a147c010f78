/*
 * Robolectric tests of the helpers the screens rely on. They cover the local venue and menu cache
 * in LocalStorageDBHelper, the line-and-point store Pug, and the two menu adapters, which keep the
 * full list, the selection list and a total TextView in step. They also cover the venue row
 * adapter, the login status and version from API, token expiry in SystemConfig, and Common's
 * distance. Each test builds its inputs with the map, venue, dish and venueRow helpers. Where
 * possible, expected values are recomputed independently, such as distances through
 * Location.distanceBetween, rather than written as literals.
 */
package com.syremex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.LocalStorageDBHelper;
import com.syremex.domain.MenuListAllAdapter;
import com.syremex.domain.MenuListSelectedAdapter;
import com.syremex.domain.Pug;
import com.syremex.domain.SystemConfig;
import com.syremex.domain.VenueListAdapter;
import com.syremex.venue.CardActivity;
import com.syremex.venue.MenuTabActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the app's jobs rest on: caches, stored lines, order totals, list rows, answers, tokens. */
public class RulesTest extends AppTest {

	/**
	 * This is the origin of the cached venues and of the default query.
	 */
	private static final double LAT = 39.9090, LON = 116.4630;

	/** A map of the key and value pairs, as the screens build their rows and queries. */
	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value, and every key must be a String.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private Map<String, Object> defaultQuery() {
		// This is the only query shape the cache answers: empty keywords and type, distance 1000
		// and start "0".
		return map("latitude", String.valueOf(LAT), "longitude", String.valueOf(LON), "keywords", "", "type", "",
				"distance", 1000, "start", "0");
	}

	private JSONObject venue(String id, double dLat, String cachedDistance) throws Exception {
		// cachedDistance goes into the stored distance field, so the test can show that the cache
		// ignores it. dLat places the venue north of LAT.
		return new JSONObject().put("id", id).put("name", "店" + id).put("address", "地址" + id)
				.put("distance", cachedDistance).put("phone_number", "010-" + id)
				.put("latitude", String.valueOf(LAT + dLat)).put("longitude", String.valueOf(LON))
				.put("level", "2").put("has_card", "0").put("has_menu", "1").put("type", "3");
	}

	/**
	 * distanceBetween writes metres into r[0], truncated here to match the whole-metre string the
	 * cache returns.
	 */
	private static int metres(double lat1, double lon1, double lat2, double lon2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, r);
		return (int) r[0];
	}

	@Test
	public void venueCacheAnswersOnlyFirstUnfilteredPageWithin1000m() throws Exception {
		LocalStorageDBHelper db = new LocalStorageDBHelper(global);
		// ~990 m north is kept, ~1012 m north is cut; the cached distance column is ignored
		db.SaveVenue(new JSONArray().put(venue("1", 0.0089, "5000")).put(venue("2", 0.0091, "5"))
				.put(venue("3", 0, "800")));
		JSONArray near = db.GetNearVenue(defaultQuery());
		// Venue 2 is beyond 1000 m and dropped. Ids 1 and 3 come back in that order, each with a
		// distance recomputed from its coordinates: 0 for venue 3 at the origin.
		assertEquals(2, near.length());
		assertEquals("1", near.getJSONObject(0).getString("id"));
		assertEquals(String.valueOf(metres(LAT, LON, LAT + 0.0089, LON)), near.getJSONObject(0).getString("distance"));
		assertEquals("3", near.getJSONObject(1).getString("id"));
		assertEquals("0", near.getJSONObject(1).getString("distance"));
		assertEquals("010-3", db.GetVenueById("3").getString("phone_number"));

		// Each entry alone makes the query non-default. Even an empty keyword_type counts, merely
		// by being present.
		String[][] filters = { { "keyword_type", "" }, { "keywords", "火锅" }, { "type", "3" }, { "distance", "2000" },
				{ "start", "10" } };
		for (String[] f : filters) {
			Map<String, Object> q = defaultQuery();
			q.put(f[0], f[1]);
			assertFalse(f[0], db.IsDefaultGetVenue(q));
			// null tells the caller to ask the server instead.
			assertNull(f[0], db.GetNearVenue(q));
		}
		// from far away nothing cached is near: an empty answer, not "fetch elsewhere"
		Map<String, Object> far = defaultQuery();
		far.put("latitude", "31.2304");
		// The default shape from Shanghai gets an empty array, not null.
		assertEquals(0, db.GetNearVenue(far).length());
		db.close();
	}

	@Test
	public void savedMenuComesBackGroupedByTypeWithItsVenue() throws Exception {
		LocalStorageDBHelper db = new LocalStorageDBHelper(global);
		db.SaveVenue(new JSONArray().put(venue("3", 0, "120")));
		JSONArray hot = new JSONArray()
				.put(new JSONObject().put("menu_id", "11").put("menu_name", "涮羊肉").put("menu_price", "28元").put("menu_url", ""))
				.put(new JSONObject().put("menu_id", "12").put("menu_name", "毛肚").put("menu_price", "12.5元").put("menu_url", "u"));
		JSONArray cold = new JSONArray()
				.put(new JSONObject().put("menu_id", "13").put("menu_name", "拍黄瓜").put("menu_price", "8元").put("menu_url", ""));
		db.SaveMenu(new JSONObject().put("id", "3").put("menues", new JSONArray()
				.put(new JSONObject().put("menu_type", "热菜").put("sub_menues", hot))
				.put(new JSONObject().put("menu_type", "凉菜").put("sub_menues", cold))));
		// vid is the venue id as an int. The groups come back in the order they were saved,
		// together with the saved venue's name.
		JSONObject menu = db.GetMenu(map("vid", 3));
		JSONArray groups = menu.getJSONArray("menues");
		assertEquals(2, groups.length());
		assertEquals("热菜", groups.getJSONObject(0).getString("menu_type"));
		JSONArray first = groups.getJSONObject(0).getJSONArray("sub_menues");
		assertEquals(2, first.length());
		assertEquals("毛肚", first.getJSONObject(1).getString("menu_name"));
		assertEquals("凉菜", groups.getJSONObject(1).getString("menu_type"));
		assertEquals("13", groups.getJSONObject(1).getJSONArray("sub_menues").getJSONObject(0).getString("menu_id"));
		assertEquals("店3", menu.getString("name"));
		// No menu is stored for venue 4, so the answer is null.
		assertNull(db.GetMenu(map("vid", 4)));
		db.close();
	}

	@Test
	public void pugKeepsLinesWithTheirOwnPoints() {
		Pug pug = new Pug(global);
		// An empty store offers 1 as the next line id and point id.
		assertEquals(1, pug.getAddLineId());
		assertEquals(1, pug.getAddPugId());
		pug.createLine(new String[] { "7", "1", "1", "2024-05-01 08:00:00", "晨跑" });
		pug.createLine(new String[] { "8", "1", "1", "2024-05-01 20:00:00", "夜跑" });
		pug.createLine(new String[] { "9", "1", "2", "2024-05-01 21:00:00", "别人" });
		// The next id is the highest plus one (9 + 1), not the row count plus one.
		assertEquals(10, pug.getAddLineId());
		pug.createPug(new String[] { "1", "7", "1", "t1", "39.9", "116.4" });
		pug.createPug(new String[] { "2", "7", "1", "t2", "39.91", "116.41" });
		pug.createPug(new String[] { "3", "8", "1", "t3", "39.92", "116.42" });
		assertEquals(4, pug.getAddPugId());

		Map<String, Object> line = pug.getLineInfo(new String[] { "7" });
		Map<?, ?> info = (Map<?, ?>) line.get("line");
		assertEquals("晨跑", info.get("title"));
		assertEquals(1, info.get("user_id"));
		// The point count comes back as a Long, while user_id comes back as an Integer.
		assertEquals(2L, info.get("num_pug"));
		List<?> points = (List<?>) line.get("points");
		assertEquals(2, points.size());
		assertEquals("39.91", ((Map<?, ?>) points.get(1)).get("latitude"));
		assertEquals(7, ((Map<?, ?>) points.get(1)).get("line_id"));
		assertNull(pug.getLineInfo(new String[] { "99" }));

		assertEquals(2, pug.getLineCount(new String[] { "1", "1" }));
		pug.updateLineStatus(new String[] { "0", "7" });
		assertEquals(1, pug.getLineCount(new String[] { "1", "1" }));
		assertEquals(1, pug.getLineCount(new String[] { "1", "0" }));
		assertEquals("夜跑", pug.getLines(new String[] { "1", "1" }).get(0).get("title"));

		// deleting line 8 takes its point 3, the highest, with it
		pug.deleteLine(new String[] { "8" });
		assertNull(pug.getLineInfo(new String[] { "8" }));
		// With point 3 gone, the highest is 2, so the next id drops back to 3.
		assertEquals(3, pug.getAddPugId());
		assertEquals(2, ((List<?>) pug.getLineInfo(new String[] { "7" }).get("points")).size());
	}

	private HashMap<String, Object> dish(String id, String price, int position) {
		// A dish starts unticked with a count of "1"; menu_position is its index in the full list.
		return map("list_id", id, "list_name", "菜" + id, "list_price", price, "list_url", "", "menu_type_name", "",
				"menu_order_num", "1", "menu_is_checked", "false", "menu_position", String.valueOf(position));
	}

	@Test
	public void menuTotalsFollowTicksAndCounts() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TextView total = new TextView(screen);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> sel = new ArrayList<Map<String, Object>>();
		// as MenuTabActivity builds them: a type header, then its dishes
		all.add(map("menu_type_name", "热菜", "list_url", ""));
		all.add(dish("11", "12.5元", 1));
		all.add(dish("12", "28元", 2));
		all.add(dish("13", "0.1元", 3));
		all.add(dish("14", "0.2元", 4));
		MenuListAllAdapter allAdapter = new MenuListAllAdapter(screen, all, sel, R.layout.list_venue_menu,
				new String[] { "menu_type_name", "ibtn_dish_icon", "list_name", "menu_select", "list_price", "menu_repeat_line", "list_url", "menu_is_checked" },
				new int[] { R.id.menu_type_name, R.id.ibtn_dish_icon, R.id.menu_name, R.id.menu_select, R.id.menu_price, R.id.menu_repeat_line }, total);
		MenuListSelectedAdapter selAdapter = new MenuListSelectedAdapter(screen, all, sel, R.layout.list_venue_menu,
				new String[] { "ibtn_dish_icon", "list_name", "menu_select", "list_price", "menu_repeat_line", "sub_order_num", "menu_order_num", "add_order_num", "list_url", "menu_position" },
				new int[] { R.id.ibtn_dish_icon, R.id.menu_name, R.id.menu_select, R.id.menu_price, R.id.menu_repeat_line, R.id.sub_order_num, R.id.order_num, R.id.add_order_num }, total);
		// getPrice strips the 元 suffix: "12.5元" gives 12.5.
		assertEquals(12.5, allAdapter.getPrice("12.5元"), 0);
		assertEquals(28, selAdapter.getPrice("28元"), 0);

		View head = allAdapter.getView(0, null, null);
		assertEquals(View.VISIBLE, head.findViewById(R.id.menu_type_name).getVisibility());
		// A header row shows its type name but no checkbox.
		assertEquals(View.GONE, head.findViewById(R.id.menu_select).getVisibility());
		// tick the box of the first dish, tap the row of the second
		View row1 = allAdapter.getView(1, null, null);
		row1.findViewById(R.id.menu_select).performClick();
		// The total prints as a double's text: ticking 12.5 shows "12.5".
		assertEquals("12.5", total.getText().toString());
		allAdapter.getView(2, null, null).performClick();
		// Tapping a row also ticks it, giving 12.5 + 28 = 40.5; all.get(2) is dish 12.
		assertEquals("40.5", total.getText().toString());
		assertEquals(2, sel.size());
		assertEquals("true", all.get(2).get("menu_is_checked"));

		View s0 = selAdapter.getView(0, null, null);
		s0.findViewById(R.id.add_order_num).performClick();
		assertEquals("2", sel.get(0).get("menu_order_num"));
		assertEquals("2", ((TextView) s0.findViewById(R.id.order_num)).getText().toString());
		// Dish 11 at count 2 gives 2 × 12.5 + 28 = 53.0.
		assertEquals("53.0", total.getText().toString());
		s0.findViewById(R.id.sub_order_num).performClick();
		assertEquals("40.5", total.getText().toString());
		// down to zero on the selected tab's list: the dish leaves the selection and the screen, and is unticked in the full list
		ListView shown = new ListView(screen);
		shown.setAdapter(selAdapter);
		screen.setContentView(shown);
		// idle lays out the ListView, so getChildAt finds its rows.
		shadowOf(Looper.getMainLooper()).idle();
		// A minus click at count 1 takes the dish out of sel and unticks all.get(1), dish 11,
		// leaving only 28.
		shown.getChildAt(0).findViewById(R.id.sub_order_num).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shown.getChildCount());
		assertEquals("菜12", ((TextView) shown.getChildAt(0).findViewById(R.id.menu_name)).getText().toString());
		assertEquals(1, sel.size());
		assertEquals("false", all.get(1).get("menu_is_checked"));
		assertEquals("28.0", total.getText().toString());
		// counted up to three there, the dish comes off whole when its row on the full list unticks it
		shown.getChildAt(0).findViewById(R.id.add_order_num).performClick();
		shown.getChildAt(0).findViewById(R.id.add_order_num).performClick();
		// Dish 12 at count 3 gives 3 × 28 = 84.0.
		assertEquals("84.0", total.getText().toString());
		View again = allAdapter.getView(2, null, null);
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.menu_select)).isChecked());
		// Unticking through the full list takes off the whole 84, not a single 28.
		again.performClick();
		assertTrue(sel.isEmpty());
		assertEquals("false", all.get(2).get("menu_is_checked"));
		assertEquals(0, Double.parseDouble(total.getText().toString()), 0);
		// ticked again it counts one; counted up to two, its box unticks it whole
		again.findViewById(R.id.menu_select).performClick();
		// Ticked again, the count resets to "1".
		assertEquals(asList("1", "28.0"), asList(sel.get(0).get("menu_order_num"), total.getText().toString()));
		selAdapter.getView(0, null, null).findViewById(R.id.add_order_num).performClick();
		// At count 2, the box takes it off entirely and the total returns to 0.
		again.findViewById(R.id.menu_select).performClick();
		assertTrue(sel.isEmpty());
		assertEquals(0, Double.parseDouble(total.getText().toString()), 0);
		// tenths add up to what the prices say, and off again to nothing
		View tenth = allAdapter.getView(3, null, null).findViewById(R.id.menu_select);
		View fifth = allAdapter.getView(4, null, null).findViewById(R.id.menu_select);
		tenth.performClick();
		fifth.performClick();
		// Plain double addition of 0.1 and 0.2 gives 0.30000000000000004, so the text must read
		// 0.3, and 0.0 after both come off.
		assertEquals("0.3", total.getText().toString());
		tenth.performClick();
		fifth.performClick();
		assertEquals("0.0", total.getText().toString());
	}

	private Map<String, Object> venueRow(int id, String level, Object card, Object menu) {
		// list_card and list_menu hold a drawable id or null, and list_level is the app_level text
		// followed by a digit.
		return map("list_img", R.drawable.icon, "list_id", id, "list_title", "店" + id, "list_info", "地址",
				"list_other", "120米", "list_phone", "010-65001234", "list_latitude", "39.9090",
				"list_longitude", "116.4630", "list_card", card, "list_menu", menu, "list_level", level);
	}

	@Test
	public void venueRowsHideLevelZeroAndOpenCardOrMenu() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		String meta = screen.getString(R.string.app_level);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Row 0 has level 0, no card and a menu; row 1 has level 4, a card and no menu.
		rows.add(venueRow(3, meta + "0", null, R.drawable.btn_venue_menu));
		rows.add(venueRow(5, meta + "4", R.drawable.icon_yagao, null));
		VenueListAdapter adapter = new VenueListAdapter(screen, rows, R.layout.list_venue,
				new String[] { "list_img", "list_title", "list_info", "list_other", "list_card", "list_menu", "list_level" },
				new int[] { R.id.list_img, R.id.list_title, R.id.list_info, R.id.list_other, R.id.list_card, R.id.list_menu, R.id.list_level });

		View row = adapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.list_level).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.list_card).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_menu).getVisibility());
		row.findViewById(R.id.list_menu).performClick();
		Intent menu = nextStarted(screen);
		assertEquals(MenuTabActivity.class.getName(), menu.getComponent().getClassName());
		// list_id is an int, but the intent carries it as the string "3".
		assertEquals("3", menu.getStringExtra("venue_id"));
		assertEquals("店3", menu.getStringExtra("venue_name"));
		assertEquals("116.4630", menu.getStringExtra("longitude"));

		// the same view recycled for the other row
		row = adapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_level).getVisibility());
		assertEquals(meta + "4", ((TextView) row.findViewById(R.id.list_level)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_card).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.list_menu).getVisibility());
		row.findViewById(R.id.list_card).performClick();
		Intent card = nextStarted(screen);
		assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("5", card.getStringExtra("venue_id"));
		// The card intent carries the row's distance text unchanged.
		assertEquals("120米", card.getStringExtra("distance"));
	}

	@Test
	public void failureCodeGivesFailureValueAndVersionIsRead() throws Exception {
		API api = new API(global);
		// autoRegister with no parameters creates a user and returns its name and password in
		// data.
		JSONObject data = api.autoRegister(map()).getJSONObject("data");
		String name = data.getString("user_name");
		// A raw request with a wrong password reads the server's failure code and version
		// directly.
		InputStream in = new URL(server.url() + "/api/v1/common/login?password=wrong&user_name="
				+ URLEncoder.encode(name, "UTF-8")).openStream();
		JSONObject refused = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("message");
		in.close();
		assertEquals("-1", refused.getString("code"));
		// A failed login returns 0 and sets the status false, yet the version is still taken from
		// that answer.
		assertEquals(0, api.checkLogin(name, "wrong"));
		assertFalse(api.getApiStatus());
		assertEquals(refused.getString("version"), api.getApiVersion());

		// The right password is the MD5 of the stored one, and a successful login returns the user
		// id.
		assertEquals(data.getInt("user_id"), api.checkLogin(name, Common.getMD5(data.getString("user_password"))));
		assertTrue(api.getApiStatus());
		assertEquals(refused.getString("version"), api.getApiVersion());
	}

	@Test
	public void tokensExpireAfterTheirProvidersLifetime() {
		long now = System.currentTimeMillis(), hour = 3600L * 1000, day = 24 * hour;
		String[] ids = { SystemConfig.SINA_WEIBO, SystemConfig.TENCENT_WEIBO, SystemConfig.RENREN };
		long[] lifetimes = { 7 * day, 7 * day, 30 * day };
		for (int i = 0; i < ids.length; i++) {
			// Each token is checked one hour inside its provider's lifetime, which must not be
			// expired, and one hour past it, which must be.
			assertFalse(ids[i], SystemConfig.isExpired(ids[i], now - lifetimes[i] + hour));
			assertTrue(ids[i], SystemConfig.isExpired(ids[i], now - lifetimes[i] - hour));
		}
		// An id outside the three providers counts as expired even for a token issued now.
		assertTrue(SystemConfig.isExpired("weixin", now));
	}

	@Test
	public void distanceIsInMetresAlongEachAxis() {
		Common com = new Common(global);
		// GeoPoint takes microdegrees, so 39900000 is 39.9°.
		GeoPoint here = new GeoPoint(39900000, 116400000);
		assertEquals(0, com.getDistance(here, here), 0.01);
		// 0.01 degree north is ~1110 m, 0.01 degree east at 39.9°N is ~854 m
		assertEquals(1110.5, com.getDistance(here, new GeoPoint(39910000, 116400000)), 2);
		assertEquals(854.3, com.getDistance(here, new GeoPoint(39900000, 116410000)), 2);
	}
}
