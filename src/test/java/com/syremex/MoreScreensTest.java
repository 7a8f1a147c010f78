/*
 * Drives the secondary screens end to end under Robolectric against the shared CheckinApiServer
 * stub: order history, the three badge tabs, about, venue correction, nearby games and the
 * recorded-passings screen. Each test clicks a real view, takes the Intent the screen started with
 * nextStarted, and starts the named activity itself through open, which also checks the target
 * class. Expected values are read from the stub's own lists inside synchronized (server) blocks,
 * so the assertions follow whatever state earlier tests left behind. Tests that count per-user
 * data first create and sign in a fresh user so other tests' rows cannot leak into the counts.
 */
package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.syremex.domain.API;
import com.syremex.domain.OrderInfo;
import com.syremex.game.GameActivity;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.userinfo.BadgeActivity;
import com.syremex.userinfo.BadgeInfoActivity;
import com.syremex.userinfo.BadgeRankActivity;
import com.syremex.userinfo.BadgeVenueActivity;
import com.syremex.userinfo.InfoActivity;
import com.syremex.userinfo.OrderHistoryActivity;
import com.syremex.userinfo.RecordingPassingActivity;
import com.syremex.venue.NearGameActivity;
import com.syremex.venue.NewLandActivity;
import com.syremex.venue.VenueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 30-33, 35, 36: order history, badges, about, suggestion, near games, recorded passings list. */
public class MoreScreensTest extends AppTest {

	@Test
	public void orderHistory() {
		// A new user makes the empty-history check and the two-row count hold no matter how many
		// orders other tests have placed.
		int me = freshUser("订餐");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// no orders yet: the server says "nodata" and the list stays empty
		main.findViewById(R.id.app_order_history).performClick();
		// The history screen must be opened from its Intent, since clicking only records the start
		// request.
		OrderHistoryActivity none = open(nextStarted(main), OrderHistoryActivity.class);
		assertEquals(0, ((ListView) none.findViewById(R.id.user_order_history)).getAdapter().getCount());
		// two orders through the app's own upload, as MenuTabActivity sends them
		order(me, 3, "301", "304");
		order(me, 1, "101");
		main.findViewById(R.id.app_me).performClick();
		InfoActivity info = open(nextStarted(main), InfoActivity.class);
		settle();
		// The order entry is expected to be visible only once the user has orders, which the two
		// uploads above ensure.
		assertEquals(View.VISIBLE, info.findViewById(R.id.user_order).getVisibility());
		info.findViewById(R.id.user_order).performClick();
		OrderHistoryActivity history = open(nextStarted(info), OrderHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.user_order_history);
		List<CheckinApiServer.Order> placed = new ArrayList<CheckinApiServer.Order>();
		synchronized (server) {
			// The filter keeps the stub's order for this user, so placed.get(0) is the venue 3
			// order and placed.get(1) the venue 1 order.
			server.orders.stream().filter(o -> o.user_id == me).forEach(placed::add);
		}
		// Rows come out reversed from the stub: row 0 is the later venue 1 order with
		// placed.get(1)'s time, and row 1 is the venue 3 order with placed.get(0)'s time.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("星光咖啡（国贸店）", text(row(list, 0), R.id.order_venue_name));
		assertEquals(placed.get(1).order_time, text(row(list, 0), R.id.order_time));
		assertEquals("老北京涮肉", text(row(list, 1), R.id.order_venue_name));
		assertEquals(placed.get(0).order_time, text(row(list, 1), R.id.order_time));
		// Clicking row 1, the venue 3 order, must open VenueActivity with venue_id "3" as a string
		// extra.
		shadowOf(list).performItemClick(1);
		Intent venue = nextStarted(history);
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals("3", venue.getStringExtra("venue_id"));
	}

	@Test
	public void badges() {
		int me = freshUser("勋章");
		// three check-ins near 国贸 win 初来乍到 and 国贸常客
		API api = new API(global);
		// Two check-ins at venue 3 and one at venue 1, all from the same coordinates; the test
		// expects exactly two badges from them.
		for (int venue : new int[] { 3, 3, 1 }) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("uid", me);
			p.put("vid", venue);
			p.put("latitude", "39.90843");
			p.put("longitude", "116.46237");
			p.put("comment", "");
			assertNotNull(api.doCheckin(p));
		}
		List<String> won = new ArrayList<String>(), geo = new ArrayList<String>();
		synchronized (server) {
			// won holds this user's badges in the stub's order and geo holds every badge the stub
			// defines; the grid titles are compared against both lists in that order.
			server.badgesOf(me).forEach(b -> won.add(b.badge_name));
			server.badges.forEach(b -> geo.add(b.badge_name));
		}
		assertEquals(2, won.size());
		// The user id is passed as a string extra, which is why it is concatenated with an empty
		// string.
		InfoActivity info = open(new Intent(global, InfoActivity.class).putExtra("user_id", "" + me), InfoActivity.class);
		settle();
		info.findViewById(R.id.user_badge).performClick();
		BadgeActivity mine = open(nextStarted(info), BadgeActivity.class);
		assertEquals("我的徽章", text(mine.getWindow().getDecorView(), R.id.app_title));
		assertEquals(won, titles(mine));
		// Position 1 of "my badges" is expected to be 国贸常客, the second badge won.
		BadgeInfoActivity detail = badge(mine, 1);
		assertEquals("国贸常客", text(detail.getWindow().getDecorView(), R.id.badge_title));
		assertEquals("徽章详情", text(detail.getWindow().getDecorView(), R.id.app_title));
		// the rank tab
		mine.findViewById(R.id.app_badge_rank).performClick();
		// Switching tabs finishes the current badge screen instead of stacking it.
		assertTrue(mine.isFinishing());
		BadgeRankActivity rank = open(nextStarted(mine), BadgeRankActivity.class);
		List<String> ranks = titles(rank);
		// The rank tab shows five fixed badges, independent of the user, with 新手食客 first.
		assertEquals(5, ranks.size());
		assertEquals("新手食客", ranks.get(0));
		assertEquals("注册后即可获得", text(badge(rank, 0).getWindow().getDecorView(), R.id.badge_channel));
		detail = badge(rank, 1);
		assertEquals("常客", text(detail.getWindow().getDecorView(), R.id.badge_title));
		assertEquals("积分达到：50", text(detail.getWindow().getDecorView(), R.id.badge_channel));
		// the geo tab, and back to mine
		rank.findViewById(R.id.app_badge_venue).performClick();
		BadgeVenueActivity all = open(nextStarted(rank), BadgeVenueActivity.class);
		assertEquals(geo, titles(all));
		// Opening the last geo badge checks that the detail screen shows the same title as the
		// grid, whatever the stub's badge count.
		detail = badge(all, geo.size() - 1);
		assertEquals(geo.get(geo.size() - 1), text(detail.getWindow().getDecorView(), R.id.badge_title));
		assertEquals("在该勋章所述地点附近签到", text(detail.getWindow().getDecorView(), R.id.badge_channel));
		all.findViewById(R.id.app_badge_mine).performClick();
		assertEquals(won, titles(open(nextStarted(all), BadgeActivity.class)));
	}

	@Test
	public void about() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.main_about).performClick();
		AboutActivity about = open(nextStarted(login), AboutActivity.class);
		assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.app_title));
		// The about text is compared with the stub's field, so the screen must load it from the
		// server and not from a local string.
		assertEquals(server.about, text(about.getWindow().getDecorView(), R.id.about));
	}

	@Test
	public void suggestion() {
		// The distance extra is a display string such as "83米", not a number.
		Intent intent = new Intent(global, VenueActivity.class).putExtra("venue_id", "3").putExtra("distance", "83米");
		VenueActivity venue = open(intent, VenueActivity.class);
		settle();
		venue.findViewById(R.id.app_correction).performClick();
		SuggestionActivity screen = open(nextStarted(venue), SuggestionActivity.class);
		EditText title = (EditText) screen.findViewById(R.id.suggestion_title);
		EditText content = (EditText) screen.findViewById(R.id.suggestion_content);
		View submit = screen.findViewById(R.id.suggestion_submit);
		// The suggestion count is taken before submitting so the new entry can be found at index
		// before even if others already exist.
		int before;
		synchronized (server) {
			before = server.suggestions.size();
		}
		submit.performClick();
		// An empty title is refused on the screen with a field error, and nothing reaches the
		// server.
		assertEquals("标题不能为空", title.getError().toString());
		// nanoTime makes the title unique, so the stored suggestion matched below can only come
		// from this run.
		String name = "地址有误" + System.nanoTime();
		title.setText(name);
		submit.performClick();
		assertEquals("内容不能为空", content.getError().toString());
		// blanks pass the screen's check, the server refuses them: the screen says so and stays
		content.setText("  ");
		submit.performClick();
		assertEquals("提交失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		content.setText("门牌号应为建国门外大街1号");
		submit.performClick();
		assertEquals("提交成功，谢谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		synchronized (server) {
			assertEquals(before + 1, server.suggestions.size());
			CheckinApiServer.Suggestion sent = server.suggestions.get(before);
			// The stored suggestion is expected to carry user id 1, because this test signs in no
			// fresh user.
			assertEquals(1, sent.user_id);
			assertEquals(name, sent.title);
			assertEquals("门牌号应为建国门外大街1号", sent.content);
		}
	}

	@Test
	public void nearGames() {
		NearGameActivity games = open(new Intent(global, NearGameActivity.class), NearGameActivity.class);
		assertEquals("附近游戏", text(games.getWindow().getDecorView(), R.id.app_title));
		ListView list = (ListView) games.findViewById(R.id.game_list);
		// The list has one footer view, so the adapter count includes it; more than two entries
		// also guarantees that rows 0 and 1 exist.
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(list.getAdapter().getCount() > 2);
		assertEquals("游戏名称--1", text(row(list, 0), R.id.list_title));
		assertEquals("20米", text(row(list, 1), R.id.list_distance));
		shadowOf(list).performItemClick(1);
		Intent intent = nextStarted(games);
		// Row 1 maps to venue_id "2" in the Intent sent to GameActivity.
		assertEquals("2", intent.getStringExtra("venue_id"));
		GameActivity game = open(intent, GameActivity.class);
		assertEquals("游戏模块尚未全部完成，敬请关注！", ShadowToast.getTextOfLatestToast());
		// GameActivity shows an unfinished-module toast and finishes itself as soon as it starts.
		assertTrue(game.isFinishing());
	}

	@Test
	public void recordedPassingsList() {
		RecordingPassingActivity passings = open(new Intent(global, RecordingPassingActivity.class),
				RecordingPassingActivity.class);
		passings.findViewById(R.id.app_newland).performClick();
		NewLandActivity land = open(nextStarted(passings), NewLandActivity.class);
		settle();
		assertEquals(land.getString(R.string.venue_newland_title), text(land.getWindow().getDecorView(), R.id.app_title));
		// The new-land click starts exactly one screen, so a second call to nextStarted finds
		// nothing and returns null.
		assertNull(nextStarted(passings));
	}

	/** A new user on the server, logged in, so the lists and counts of the test are its own. */
	private int freshUser(String name) {
		// newUser creates the account on the stub and signIn logs it in; only the id is returned
		// for filtering.
		CheckinApiServer.User u = newUser(name);
		signIn(u);
		return u.id;
	}

	/** An order as MenuTabActivity uploads it: OrderInfo's JSON through API.uploadOrderInfo. */
	private void order(int user, int venue, String... dishes) {
		OrderInfo info = new OrderInfo();
		info.setUserId(user);
		info.setVenueId(venue);
		// Coordinates come from global's current location map, read through the keys "lat" and
		// "lon".
		info.setLatitude(global.getLoattion().get("lat").toString());
		info.setLongitude(global.getLoattion().get("lon").toString());
		info.setAddress("建国门外大街");
		info.setCity("北京");
		for (String dish : dishes) {
			info.addMenu(dish);
		}
		// Serialising with Gson sends the same JSON body the app uploads, so the stub parses it as
		// a real order; a false result fails the test at once.
		assertTrue(new API(global).uploadOrderInfo(new Gson().toJson(info)));
	}

	/** Starts the screen that the intent names. */
	private <T extends Activity> T open(Intent intent, Class<T> type) {
		// Checking the component first catches a click that started the wrong screen before
		// Robolectric builds it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the badge in the screen's grid and opens the detail it asks for. */
	private BadgeInfoActivity badge(Activity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.grid_badge);
		// The item id is passed as the position, and the row view comes from the grid so that
		// click listeners receive a real child view.
		grid.performItemClick(row(grid, position), position, position);
		return open(nextStarted(screen), BadgeInfoActivity.class);
	}

	/**
	 * Reads each grid cell's title in adapter order, so the returned list can be compared with the
	 * stub's lists for both content and order.
	 */
	private List<String> titles(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.grid_badge);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(text(row(grid, i), R.id.grid_title));
		}
		return titles;
	}
}
