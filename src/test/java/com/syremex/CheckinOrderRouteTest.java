/*
 * End-to-end tests of check-in, menu ordering, passing routes and posts on route points, driving
 * real screens under Robolectric against CheckinApiServer and ShareServer. Each test signs in a
 * new server user, so the landlords, badges and counts it changes do not disturb the seeded users.
 * It then acts as the user with clicks and touches, settles the worker threads, and checks both
 * what the screen shows and what the servers recorded. Server reads go through onServer to hold
 * the server's lock; fix plays the GPS with fixes 61 seconds apart, and tap plays a finger on the
 * map.
 */
package com.syremex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.syremex.checkin.CheckinActivity;
import com.syremex.domain.*;
import com.syremex.passing.PassingActivity;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.stubs.CheckinApiServer.Venue;
import com.syremex.userinfo.BadgeInfoActivity;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.VenueActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 check in, 19 menu and order, 22 passing route, 23 message or photo on a route point. */
public class CheckinOrderRouteTest extends AppTest {

	@Test
	public void checkIn() throws Exception {
		// A new user has no check-ins, so the one below is its first and wins a badge.
		CheckinApiServer.User me = freshUser();
		// The Sina token comes from ShareServer's authorize page, so posts are filed under this
		// user's name.
		new Common(global).setSinaWeiboAccessToken(token("/oauth2/authorize", me.name));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Searches only positions 1 to count - 2. a gets the first row with no landlord and b the
		// first row with one; a value stays -1 if no such row exists, which the next assertion
		// rejects.
		int[] ab = onServer(() -> {	// a row nobody holds yet, and one with a landlord
			int a = -1, b = -1;
			for (int pos = 1; pos < list.getAdapter().getCount() - 1; pos++) {
				int host = server.hostOf(idAt(list, pos));
				a = a < 0 && host == 0 ? pos : a;
				b = b < 0 && host != 0 ? pos : b;
			}
			return new int[] { a, b };
		});
		assertTrue(ab[0] > 0 && ab[1] > 0);
		Venue a = venue(idAt(list, ab[0])), b = venue(idAt(list, ab[1]));
		// a long press in the venue list opens the venue and its release nothing more; the venue's check-in button opens the dialog
		longPress(main, onScreen(list, ab[0]));
		Intent open = nextStarted(main);
		assertEquals(VenueActivity.class.getName(), open.getComponent().getClassName());
		// nextStarted has already taken the venue start, so null here shows that the release
		// started nothing else.
		assertNull(nextStarted(main));
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, open).setup().get();
		settle();
		// Counted before the check-in so the label can be compared as N次 now and as N+1次
		// afterwards.
		long before = onServer(() -> server.checkins.stream().filter(c -> c.venue_id == a.id).count());
		assertEquals(before + "次", text(venue, R.id.venue_allcheckin_num));
		venue.findViewById(R.id.venue_checkin).performClick();
		Dialog box = dialogWith(R.id.checkin_submit);
		assertEquals(a.name, text(box, R.id.app_title));
		// The Sina box starts ticked here, with a Sina token held.
		assertTrue(checked(box, R.id.checkin_share_sina));
		((EditText) box.findViewById(R.id.checkin_comment)).setText("环境不错");
		((RatingBar) box.findViewById(R.id.checkin_rating)).setRating(4);
		box.findViewById(R.id.checkin_submit).performClick();
		// Lets the upload and the share post finish and post their answers back to the screen.
		settle();
		assertEquals(main.getString(R.string.app_checkin_success), ShadowToast.getTextOfLatestToast());
		// The last check-in in the server's list is taken as the one just made.
		CheckinApiServer.Checkin c = onServer(() -> server.checkins.get(server.checkins.size() - 1));
		assertEquals(asList(me.id, a.id, "环境不错", 4), asList(c.user_id, c.venue_id, c.comment, c.rating));
		assertEquals((before + 1) + "次", text(venue, R.id.venue_allcheckin_num));
		// Venue a had no landlord, so this first check-in makes the user its landlord, and the
		// venue screen shows the new name.
		assertEquals(me.id, (int) onServer(() -> server.hostOf(a.id)));
		assertEquals(me.name, text(venue, R.id.venue_landlord_name));
		// ShareServer records each post as platform, user name and text. The text puts the venue
		// name between # marks, followed by the comment.
		assertTrue(share.posts.contains("sina_weibo " + me.name + ": 我在#" + a.name + "#签到了。环境不错"));
		// the badge this first check-in won opens once the dialog has closed
		List<CheckinApiServer.Badge> won = onServer(() -> server.badgesOf(me.id));
		// Exactly one badge comes with the first check-in; its id and name travel to
		// BadgeInfoActivity as string extras.
		assertEquals(1, won.size());
		Intent badge = nextStarted(venue);
		assertEquals(BadgeInfoActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals(asList("" + won.get(0).id, won.get(0).badge_name), asList(badge.getStringExtra("badge_id"), badge.getStringExtra("image_title")));
		// the check-in box opened again here and cancelled opens no badge
		venue.findViewById(R.id.venue_checkin).performClick();
		dialogWith(R.id.checkin_cancel).findViewById(R.id.checkin_cancel).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling sends nothing, so no badge screen is started.
		assertNull(nextStarted(venue));

		// a second venue from the check-in screen's list: share unticked, no comment, no badge
		main.findViewById(R.id.app_checkin).performClick();
		Activity checkin = Robolectric.buildActivity(CheckinActivity.class, nextStarted(main)).setup().get();
		ListView venues = (ListView) checkin.findViewById(R.id.venue_list);
		// Uses the same position ab[1] in CheckinActivity's list; the title check below confirms
		// that it is venue b.
		longPress(checkin, onScreen(venues, ab[1]));
		box = dialogWith(R.id.checkin_submit);
		// In this list a long press opens the dialog rather than a new screen.
		assertNull(nextStarted(checkin));
		assertEquals(b.name, text(box, R.id.app_title));
		((CheckBox) box.findViewById(R.id.checkin_share_sina)).setChecked(false);
		int posts = share.posts.size();
		box.findViewById(R.id.checkin_submit).performClick();
		settle();
		c = onServer(() -> server.checkins.get(server.checkins.size() - 1));
		assertEquals(asList(me.id, b.id, ""), asList(c.user_id, c.venue_id, c.comment));
		// With sharing unticked, ShareServer's post count is unchanged.
		assertEquals(posts, share.posts.size());
		// A second check-in wins no new badge.
		assertEquals(won.size(), onServer(() -> server.badgesOf(me.id)).size());
		// Venue b already had a landlord, and one check-in does not take it over.
		assertTrue(onServer(() -> server.hostOf(b.id)) != me.id);
		assertNull(nextStarted(checkin));
	}

	/** The server refuses a check-in at a venue it does not know (a stale list row): the dialog says so and closes. */
	@Test
	public void checkinDialogSaysWhenTheServerFails() {
		// A row built by hand with the keys CheckinActivity's list reads; venue 9999 is unknown to
		// the server.
		Map<String, Object> row = new HashMap<String, Object>(Map.of("list_img", R.drawable.v_1, "list_id", 9999,
				"list_title", "已关门的店", "list_info", "", "list_other", "120米", "list_level", "等级：0"));
		Intent intent = new Intent(global, CheckinActivity.class).putExtra("data_list", new ArrayList<Object>(asList(row)));
		Activity checkin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
		ListView list = (ListView) checkin.findViewById(R.id.venue_list);
		longPress(checkin, onScreen(list, 1));
		Dialog box = dialogWith(R.id.checkin_submit);
		int count = onServer(() -> server.checkins.size());
		box.findViewById(R.id.checkin_submit).performClick();
		// The refusal shows the error toast, the dialog closes, and no check-in is stored.
		assertEquals(checkin.getString(R.string.app_checkin_error), ShadowToast.getTextOfLatestToast());
		assertFalse(box.isShowing());
		assertEquals(count, (int) onServer(() -> server.checkins.size()));
	}

	@Test
	public void menuAndOrder() throws Exception {
		CheckinApiServer.User me = freshUser();
		Common com = new Common(global);
		com.setSinaWeiboAccessToken(token("/oauth2/authorize", me.name));
		// Both tokens are held, and both share boxes are expected to be ticked in the comment
		// dialog later.
		com.setRenrenAccessToken(token("/oauth/authorize", me.name));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// rowOf finds venue 1's position, and an item click on that venue opens MenuTabActivity.
		shadowOf(list).performItemClick(rowOf(list, 1));	// 星光咖啡（国贸店） has a menu
		Intent open = nextStarted(main);
		assertEquals(MenuTabActivity.class.getName(), open.getComponent().getClassName());
		// The controller is kept so the test can pause, stop and restart the screen around the
		// phone call later.
		ActivityController<MenuTabActivity> controller = Robolectric.buildActivity(MenuTabActivity.class, open).setup();
		MenuTabActivity menu = controller.get();
		settle();
		assertNotNull(shadowOf(menu.getTabHost()).getSpecByTag("booking"));
		assertNotNull(shadowOf(menu.getTabHost()).getSpecByTag("booked"));
		assertEquals(asList("星光咖啡（国贸店）", "010-65051234", "0"),
				asList(text(menu, R.id.app_title), text(menu, R.id.app_phone), text(menu, R.id.total_sum)));
		ListView all = (ListView) menu.findViewById(R.id.menu_all_list_view);
		// 7 rows: each category heading followed by its dishes, 1 + 3 + 1 + 2.
		assertEquals(7, all.getAdapter().getCount());	// 饮品 and its three dishes, 甜点 and its two
		assertEquals(asList("饮品", "拿铁", "甜点", "12.5元"), asList(text(row(all, 0), R.id.menu_type_name),
				text(row(all, 1), R.id.menu_name), text(row(all, 4), R.id.menu_type_name), text(row(all, 6), R.id.menu_price)));
		// calling with no dish ticked only says so
		menu.findViewById(R.id.venue_call).performClick();
		assertEquals(menu.getString(R.string.venue_selected_menu_none), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(menu));
		// a tap on a row ticks it, and so does its box; then two lattes
		row(all, 1).performClick();
		// Rows from row() are new views, but the ticks made through them reach the shared total.
		row(all, 6).findViewById(R.id.menu_select).performClick();
		// Latte plus muffin: 40.5 - 12.5 gives the latte as 28, so two lattes and a muffin below
		// come to 56 + 12.5 = 68.5.
		assertEquals("40.5", text(menu, R.id.total_sum));
		// 已选择菜单: the ticked dishes, + raises the latte
		showTab(menu, 1);
		ListView selected = (ListView) menu.findViewById(R.id.menu_selected_list);
		assertEquals("拿铁 1 蓝莓松饼 1", shown(selected));
		// The + button is tapped with a real touch on the laid-out row.
		tap(menu, onScreen(selected, 0).findViewById(R.id.add_order_num));
		assertEquals(asList("拿铁 2 蓝莓松饼 1", "68.5"), asList(shown(selected), text(menu, R.id.total_sum)));
		// back in 所有菜单 the latte goes and an americano comes; the other tab shows what is held
		showTab(menu, 0);
		// Tapping the latte's row again unticks it and drops it from the order; tapping the
		// americano's row ticks it, and 34.5 - 12.5 makes the americano 22.
		tap(menu, onScreen(all, 1));
		tap(menu, onScreen(all, 2));
		assertEquals("34.5", text(menu, R.id.total_sum));
		showTab(menu, 1);
		assertEquals("蓝莓松饼 1 美式咖啡 1", shown(selected));
		tap(menu, onScreen(selected, 1).findViewById(R.id.add_order_num));
		// Two americanos and a muffin: 44 + 12.5 = 56.5.
		assertEquals(asList("蓝莓松饼 1 美式咖啡 2", "56.5"), asList(shown(selected), text(menu, R.id.total_sum)));

		int orders = onServer(() -> server.orders.size());
		// With dishes ticked, the call button both sends the order and opens the dialer on the
		// venue's phone number.
		menu.findViewById(R.id.venue_call).performClick();
		Intent dial = nextStarted(menu);
		assertEquals(asList(Intent.ACTION_DIAL, "tel:010-65051234"), asList(dial.getAction(), dial.getDataString()));
		CheckinApiServer.Order order = onServer(() -> server.orders.get(server.orders.size() - 1));
		assertEquals(orders + 1, (int) onServer(() -> server.orders.size()));
		// The dish ids are expected in the order the selected tab lists its dishes.
		assertEquals(asList(me.id, 1, asList("105", "102")), asList(order.user_id, order.venue_id, order.menu_ids));
		// the host's dialer puts the call through; back on the menu a second press hangs up
		controller.pause().stop();
		// The call is made live by setting the phone's state while the screen is stopped.
		shadowOf((TelephonyManager) menu.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The screen reads the call state as it comes back to the front and relabels its button.
		controller.restart().start().resume();
		assertEquals("挂断电话", text(menu, R.id.venue_call));
		// Pressing app_call during a live call hangs up: nothing is started, the label returns,
		// and no second order is sent.
		menu.findViewById(R.id.app_call).performClick();
		assertNull(nextStarted(menu));
		assertEquals(menu.getString(R.string.venue_call), text(menu, R.id.venue_call));
		assertEquals(orders + 1, (int) onServer(() -> server.orders.size()));

		// comment with rating, shared with the photo the camera hands back
		menu.findViewById(R.id.venue_comment).performClick();
		Dialog comment = dialogWith(R.id.share_picture);
		comment.findViewById(R.id.share_picture).performClick();
		Intent cameraIntent = nextStarted(menu);
		// Registered before CameraActivity runs, so its MediaStore call lands in MediaScanner.
		Robolectric.setupContentProvider(AppTest.MediaScanner.class, MediaStore.AUTHORITY);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
		camera.findViewById(R.id.app_photo).performClick();
		// peek leaves the capture intent in place for answerCamera to take.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).peekNextStartedActivity().getAction());
		File photo = answerCamera(camera);
		Intent result = shadowOf(camera).getResultIntent();
		// CameraActivity passes the photo's path back as source_file and finishes.
		assertEquals(photo.getAbsolutePath(), result.getStringExtra("source_file"));
		assertTrue(camera.isFinishing());
		// Delivers that result to the menu under the request it started.
		shadowOf(menu).receiveResult(cameraIntent, Activity.RESULT_OK, result);
		int level = Math.max(1, venue(1).level);	// keeps the venue's level as it is
		((RatingBar) comment.findViewById(R.id.checkin_rating)).setRating(level);
		((EditText) comment.findViewById(R.id.checkin_comment)).setText("拿铁香浓");
		assertTrue(checked(comment, R.id.checkin_share_sina) && checked(comment, R.id.checkin_share_renren));
		comment.findViewById(R.id.checkin_submit).performClick();
		settle();
		assertFalse(comment.isShowing());
		// The server stores the rating per user on the venue.
		assertEquals(level, onServer(() -> venue(1).levels.get(me.id)), 1e-9);
		// The rating is printed as a float, so a level of 4 reads 4.0星.
		String shared = "这是我在#星光咖啡（国贸店）#订餐。 我对它的评级是：" + (float) level + "星 我对它的评论是：拿铁香浓";
		for (String to : new String[] { "sina_weibo ", "renren " }) {
			assertTrue(to, share.posts.stream().anyMatch(p -> p.startsWith(to + me.name + ": ") && p.endsWith(shared)));
		}
		// Renren also gets the photo, recorded by its byte count.
		assertTrue(share.posts.contains("renren " + me.name + ": [照片 " + photo.length() + "]"));

		// navigation: walking to the venue opens the maps
		menu.findViewById(R.id.venue_map).performClick();
		// Item 1 of the route dialog is walking; the maps address ends with the venue's
		// coordinates and dirflg=w.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent maps = nextStarted(menu);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertTrue(maps.getDataString(), maps.getDataString().endsWith("&daddr=39.90716,116.46177&dirflg=w"));
	}

	@Test
	public void passingRoute() throws Exception {
		CheckinApiServer.User me = freshUser();
		PassingActivity passing = passingScreen();
		// the personal setting is asked for and kept; the line starts when its dialog closes
		((CheckBox) passing.findViewById(R.id.checkin_personal)).setChecked(true);
		// With the personal box ticked, starting a route asks for the setting first.
		passing.findViewById(R.id.passing_control).performClick();
		Dialog setting = dialogWith(R.id.tv_passing_personal);
		((EditText) setting.findViewById(R.id.tv_passing_personal)).setText("只记录午饭&晚饭");
		setting.findViewById(R.id.passing_setting_submit).performClick();
		settle();
		// A line id is assigned once the route starts; 0 means no line, as the stop below shows.
		int line = global.getCurrentLineId();
		assertTrue(line > 0);
		// The setting is stored in Pug under the user's id.
		assertEquals("只记录午饭&晚饭", global.getPug(passing).getPassingSetting(new String[] { "" + me.id }));
		assertEquals(passing.getString(R.string.passing_control_stop), text(passing, R.id.passing_control));
		MapView map = (MapView) passing.findViewById(R.id.app_map);
		assertEquals(1, map.getOverlays().size());	// the start marker

		// the host's part: two fixes
		long began = System.currentTimeMillis();
		// Each fix is 61 seconds after the one before it on the elapsed clock.
		fix(A);
		fix(B);
		List<?> points = (List<?>) global.getPug(passing).getLineInfo(new String[] { "" + line }).get("points");
		assertEquals(2, points.size());
		Map<?, ?> last = (Map<?, ?>) points.get(1);
		assertEquals(asList("39.91092", "116.46425"), asList(last.get("latitude"), last.get("longitude")));
		// Each point adds an overlay, and index 2 is B's.
		assertEquals(3, map.getOverlays().size());
		MyOverItem drawn = (MyOverItem) map.getOverlays().get(2);
		// B in micro-degrees: 39.91092 × 1E6 = 39910920 and 116.46425 × 1E6 = 116464250.
		assertEquals(asList(39910920, 116464250, last.get("id")),
				asList(drawn.gp2.getLatitudeE6(), drawn.gp2.getLongitudeE6(), drawn.currentPointId));
		Venue near = onServer(() -> server.venues.stream().min(Comparator.comparingDouble(
				v -> CheckinApiServer.distance(B[0], B[1], v.latitude, v.longitude))).get());
		// The server's venue nearest to B is shown as name：address.
		assertEquals(near.name + "：" + near.address, text(passing, R.id.passing_venue));
		// the upload carries the route's own seconds, metres and km/h: the leg from A to B
		double metres = new Common(global).getDistance(new GeoPoint((int) (A[0] * 1E6), (int) (A[1] * 1E6)),
				new GeoPoint((int) (B[0] * 1E6), (int) (B[1] * 1E6)));
		double[] leg = uploaded(me, line);
		// The seconds come from the wall clock since the route began, so they stay under the time
		// elapsed since began rather than matching the 61 s between the fixes.
		assertTrue(leg[0] + " s", leg[0] >= 1 && leg[0] <= (System.currentTimeMillis() - began) / 1000);
		// The metres equal Common's distance from A to B, and km/h is metres / seconds × 3.6: for
		// example, 250 m in 60 s gives 15 km/h.
		assertArrayEquals(new double[] { leg[0], metres, metres / leg[0] * 3.6 }, leg, 1e-6);

		passing.findViewById(R.id.passing_control).performClick();
		settle();
		assertEquals("结束路过", ShadowToast.getTextOfLatestToast());
		assertEquals(passing.getString(R.string.passing_control), text(passing, R.id.passing_control));
		// A fourth overlay, the end marker, is an SxOverLay.
		assertTrue(map.getOverlays().get(3) instanceof SxOverLay);
		assertEquals(0, global.getCurrentLineId());
		// The server holds the end status with the nearest venue and the personal setting.
		assertTrue(onServer(() -> server.passes.stream().anyMatch(p -> p.user_id == me.id && p.line_id.equals("" + line)
				&& p.venue_id == near.id && "end".equals(p.status) && "只记录午饭&晚饭".equals(p.setting))));
		double[] end = uploaded(me, line);
		// The final upload's seconds are at least those of the last leg; the distance is unchanged
		// and the speed is recomputed from the new seconds.
		assertTrue(end[0] + " s", end[0] >= leg[0] && end[0] <= (System.currentTimeMillis() - began) / 1000);
		assertArrayEquals(new double[] { end[0], metres, metres / end[0] * 3.6 }, end, 1e-6);
		// a second route starts from nothing
		((CheckBox) passing.findViewById(R.id.checkin_personal)).setChecked(false);
		passing.findViewById(R.id.passing_control).performClick();
		settle();
		fix(A);
		// A route with only one fix has no leg yet, so every uploaded value is zero.
		assertArrayEquals(new double[] { 0, 0, 0 }, uploaded(me, global.getCurrentLineId()), 0);
	}

	/** Stopped with no fix of its own (the main screen took them): the route's own seconds; closed while loading, the map is not bound. */
	@Test
	public void routeWithoutFixesOfItsOwn() throws Exception {
		CheckinApiServer.User me = freshUser();
		PassingActivity passing = passingScreen();
		passing.findViewById(R.id.passing_control).performClick();
		settle();
		int line = global.getCurrentLineId();
		// Going home leaves the route running, and MainActivity, now in front, takes the next fix.
		passing.findViewById(R.id.app_home).performClick();
		Robolectric.buildActivity(MainActivity.class, nextStarted(passing)).setup();
		settle();
		fix(A);
		passing.findViewById(R.id.passing_control).performClick();
		settle();
		// The route itself saw no fix, so the distance and speed are 0 while the seconds still
		// count.
		double[] end = uploaded(me, line);
		assertTrue(end[0] + " s", end[0] < 60);
		assertArrayEquals(new double[] { 0, 0 }, new double[] { end[1], end[2] }, 0);
		// A second passing screen is torn down before its one-second loading delay ends.
		Robolectric.buildActivity(PassingActivity.class).setup().pause().stop().destroy();
		int bound = shadowOf(global).getBoundServiceConnections().size();
		// Running the looper past that delay must not bind a service for the destroyed screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(bound, shadowOf(global).getBoundServiceConnections().size());
	}

	@Test
	public void messageOrPhotoOnARoutePoint() throws Exception {
		CheckinApiServer.User me = freshUser();
		PassingActivity passing = passingScreen();
		passing.findViewById(R.id.passing_control).performClick();
		settle();
		fix(A);
		fix(B);
		// The pass id exists once the route has points.
		String pass = global.getCurrentPassInfoId();
		assertNotNull(pass);
		MapView map = (MapView) passing.findViewById(R.id.app_map);

		// a message on the first route point: an empty one is refused, then one is sent
		View bubble = tap(map, A);
		// Pressing message hides the bubble and opens the comment dialog.
		bubble.findViewById(R.id.map_bubble_message).performClick();
		assertEquals(View.GONE, bubble.getVisibility());
		int replies = onServer(() -> server.replies.size());
		// An empty message gives the error toast and sends nothing.
		dialogWith(R.id.passing_comment).findViewById(R.id.app_submit).performClick();
		assertEquals(passing.getString(R.string.app_comment_error), ShadowToast.getTextOfLatestToast());
		// The bubble is opened again, because the first press hid it.
		tap(map, A).findViewById(R.id.map_bubble_message).performClick();
		Dialog message = dialogWith(R.id.passing_comment);
		((EditText) message.findViewById(R.id.passing_comment)).setText("这里的羊肉真香");
		message.findViewById(R.id.app_submit).performClick();
		assertEquals(passing.getString(R.string.app_comment_success), ShadowToast.getTextOfLatestToast());
		assertFalse(message.isShowing());
		assertEquals(replies + 1, (int) onServer(() -> server.replies.size()));
		CheckinApiServer.Reply r = onServer(() -> server.replies.get(replies));
		// The reply links the pass, the user and the text.
		assertEquals(asList(pass, me.id, "这里的羊肉真香"), asList("" + r.pass_info_id, r.user_id, r.comment));

		// a photo on the second point, taken by the host's camera and uploaded to the pass
		MyOverItem second = (MyOverItem) map.getOverlays().get(2);
		// Overlay 2 is B's point, and its id travels to CameraActivity as the value extra.
		tap(map, B).findViewById(R.id.map_bubble_pic).performClick();
		Intent take = nextStarted(passing);
		assertEquals(CameraActivity.class.getName(), take.getComponent().getClassName());
		assertEquals("" + second.currentPointId, take.getStringExtra("value"));
		Robolectric.setupContentProvider(AppTest.MediaScanner.class, MediaStore.AUTHORITY);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, take).setup().get();
		camera.findViewById(R.id.app_photo).performClick();
		File taken = answerCamera(camera);
		// Checked straight after answerCamera; the upload's toast is already the latest.
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
		CheckinApiServer.Photo photo = onServer(() -> server.photos.get(server.photos.size() - 1));
		// The server keeps the photo's bytes, and their count must equal the length of the file
		// written.
		assertEquals(asList(me.id, pass, taken.length()), asList(photo.user_id, "" + photo.pass_info_id, (long) photo.bytes.length));
		r = onServer(() -> server.replies.get(server.replies.size() - 1));
		// A reply on the pass carries the photo's address.
		assertEquals(asList(pass, photo.url), asList("" + r.pass_info_id, r.url));
	}

	/** The position the service last had is what a fresh start of the app reads back; its listener goes with it. */
	@Test
	public void lastFixSurvivesTheService() throws Exception {
		SyremexService service = bindSyremexService();
		// A second start must not register another listener.
		service.onStart(new Intent(global, SyremexService.class), 2);	// started again while running
		LocationManager lm = (LocationManager) global.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		// fix also settles, so the service has taken the fix before onDestroy.
		fix(39.91045, 116.4578);
		service.onDestroy();
		// Destroying the service removes its location listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// A new Global attached to the same base context plays a fresh start of the app and must
		// read back the last fix.
		Global fresh = new Global();
		// attachBaseContext is protected in ContextWrapper, so it is called through reflection.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(fresh, global.getBaseContext());
		assertEquals(asList("39.91045", "116.4578"), asList("" + fresh.getLoattion().get("lat"), "" + fresh.getLoattion().get("lon")));
	}

	/** A user of its own, as the token user: check-ins change landlords and badges for everyone. */
	private CheckinApiServer.User freshUser() {
		CheckinApiServer.User u = newUser("ck");
		signIn(u);
		return u;
	}

	/** A provider token from the share stand-in's authorize page: its redirect carries access_token. */
	private String token(String path, String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(share.url() + path + "?redirect_uri="
				+ URLEncoder.encode(SystemConfig.CALLBACK_URL, "UTF-8") + "&name=" + name).openConnection();
		// Redirects are not followed, so the Location header carrying the token can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The token is everything after access_token= up to the next & or the end of the header.
		Matcher m = Pattern.compile("access_token=([^&]+)").matcher(c.getHeaderField("Location"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** The elapsed seconds, metres and km/h that the stand-in keeps from the line's latest upload. */
	private double[] uploaded(CheckinApiServer.User me, int line) {
		// reduce keeps the last match, which is the newest upload for this user and line; get()
		// throws if there is none.
		return onServer(() -> server.passes.stream().filter(p -> p.user_id == me.id && p.line_id.equals("" + line))
				.reduce((x, y) -> y).map(p -> new double[] { p.elapse_time, p.distance, p.speed }).get());
	}

	/** MainActivity's passing button: the loading screen, then the map a second later. */
	private PassingActivity passingScreen() {
		// Bound first, so the passing screen's bindService finds the service.
		bindSyremexService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		main.findViewById(R.id.app_passing).performClick();
		PassingActivity passing = Robolectric.buildActivity(PassingActivity.class, nextStarted(main)).setup().get();
		assertEquals(passing.getString(R.string.passing_introduce), text(passing, R.id.loading_tipinfo));
		// Moves the clock past the one-second loading screen, then lets the map's own work finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settle();
		assertTrue(passing.findViewById(R.id.app_map) instanceof MapView);
		return passing;
	}

	private static final double[] A = { 39.909, 116.463 }, B = { 39.91092, 116.46425 };	// 老北京涮肉, 国贸川菜馆
	private long fixTime;

	/** The host's GPS: a fix for the listeners, a minute after the one before. */
	private void fix(double... at) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at[0]);
		fix.setLongitude(at[1]);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The first fix takes the current elapsed time and each later one adds 61 s, so
		// consecutive fixes read as more than a minute apart. fixTime is an instance field and
		// JUnit makes a new instance for each test, so it starts at 0 every time.
		fixTime = fixTime == 0 ? SystemClock.elapsedRealtimeNanos() : fixTime + TimeUnit.SECONDS.toNanos(61);
		fix.setElapsedRealtimeNanos(fixTime);
		// simulateLocation delivers the fix to the listeners that are registered.
		shadowOf((LocationManager) global.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** Taps just above a route point; returns the bubble that opened. */
	private View tap(MapView map, double[] at) {
		Point p = map.getProjection().toPixels(new GeoPoint((int) (at[0] * 1E6), (int) (at[1] * 1E6)), null);
		// Sends only an up event, 5 pixels above the point's pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		for (int i = 0; i < map.getChildCount(); i++) {
			// The first visible child of the map is taken as the bubble; if there is none, the tap
			// hit no point.
			if (map.getChildAt(i).getVisibility() == View.VISIBLE) {
				return map.getChildAt(i);
			}
		}
		throw new AssertionError("no bubble");
	}

	private <T> T onServer(Supplier<T> read) {
		// The same lock that venue() and newUser use for the server's lists.
		synchronized (server) {
			return read.get();
		}
	}

	/** Switches tabs as a tab tap does; Robolectric's TabHost leaves both contents shown, a device's only the current one. */
	private static void showTab(MenuTabActivity menu, int tab) {
		menu.getTabHost().setCurrentTab(tab);
		// Hiding the other tab keeps onScreen's rows inside the shown tab only.
		menu.findViewById(R.id.menu_all).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
		menu.findViewById(R.id.menu_selected).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
	}

	/** The laid-out rows of the selected dishes, each as name and count. */
	private String shown(ListView list) {
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = onScreen(list, i);
			// Rows are joined by spaces, each as a name followed by a count: two rows give "A 1 B
			// 1".
			rows += (i > 0 ? " " : "") + text(row, R.id.menu_name) + " " + text(row, R.id.order_num);
		}
		return rows;
	}

	private static boolean checked(Dialog dialog, int id) {
		return ((CheckBox) dialog.findViewById(id)).isChecked();
	}

	private static int idAt(ListView list, int pos) {
		// list_id is stored as an Integer in each row map; a missing key makes the unboxing throw.
		return (Integer) ((Map<?, ?>) list.getAdapter().getItem(pos)).get("list_id");
	}

	private static int rowOf(ListView list, int venueId) {
		// Uses the same bounds as the check-in search, and throws when the venue is not listed.
		for (int pos = 1; pos < list.getAdapter().getCount() - 1; pos++) {
			if (idAt(list, pos) == venueId) {
				return pos;
			}
		}
		throw new AssertionError("no row for venue " + venueId);
	}
}
