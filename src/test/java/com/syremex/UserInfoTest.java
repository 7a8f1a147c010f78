/*
 * Drives the user info screens and the lists they open through Robolectric against the in-process
 * stub server `server` and the app object `global`. Each test first seeds users, check-ins,
 * passings, friendships or replies straight into the server's lists under its lock. It then starts
 * activities with the intents the app itself builds, runs settle() so the server's answers reach
 * the screens, and compares the views with values computed from the same server state. The helpers
 * at the end create records with ids one past the current maximum. info() and open() chain the
 * info page to the list screen that one of its rows starts.
 */
package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syremex.stubs.CheckinApiServer;
import com.syremex.userinfo.CheckinActivity;
import com.syremex.userinfo.FriendsActivity;
import com.syremex.userinfo.HandlordActivity;
import com.syremex.userinfo.InfoActivity;
import com.syremex.userinfo.PassingActivity;
import com.syremex.userinfo.UpdateActivity;
import com.syremex.venue.VenueActivity;
import com.syremex.venue.VenueCommentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24-29: a user's info page, the lists it opens and the profile editor. */
public class UserInfoTest extends AppTest {

	@Test
	public void myInfoAndAUsersInfo() {
		// The test starts from the main screen so that the intent checked is the one the "me"
		// button builds, not one made by the test.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		find(main, R.id.app_me, ImageButton.class).performClick();
		Intent me = nextStarted(main);
		assertEquals("1", me.getStringExtra("user_id"));
		// The expected texts are computed under the server lock from the state the server will
		// report. counts joins the score, check-ins, hosted venues, passings and friends in the
		// same order as the five views concatenated below. The nick falls back to the login name
		// when nick_name is empty.
		String nick, counts;
		long orders;
		synchronized (server) {
			nick = user(1).nick_name.isEmpty() ? user(1).name : user(1).nick_name;
			counts = server.scoreOf(1) + " " + server.checkins.stream().filter(c -> c.user_id == 1).count() + "次 "
					+ server.venues.stream().filter(v -> server.hostOf(v.id) == 1).count() + "个地点 "
					+ server.passes.stream().filter(x -> x.user_id == 1).count() + "个地点 "
					+ server.friends.getOrDefault(1, Collections.emptySet()).size() + "个好友";
			// The number of orders decides whether the order row is shown or gone.
			orders = server.orders.stream().filter(x -> x.user_id == 1).count();
		}
		assertEquals(InfoActivity.class.getName(), me.getComponent().getClassName());
		// left before the answer came (the server holds it)
		synchronized (server) {
			// The whole lifecycle runs while the lock is held, so the request cannot be answered
			// before destroy. The following settle() then lets that late answer reach a destroyed
			// screen, and the test fails if that throws.
			Robolectric.buildActivity(InfoActivity.class, me).setup().pause().stop().destroy();
		}
		settle();
		// This page is built after the lock is released, so it gets a normal answer to check.
		InfoActivity mine = Robolectric.buildActivity(InfoActivity.class, me).setup().get();
		settle();
		assertEquals("个人信息", text(mine, R.id.app_title));
		assertEquals(nick, text(mine, R.id.user_nick));
		// The score view carries a "当前积分：" prefix, which is stripped so that only the number is
		// compared with server.scoreOf(1).
		assertEquals(counts, text(mine, R.id.user_score).replace("当前积分：", "") + " " + text(mine, R.id.user_allcheckin_num)
				+ " " + text(mine, R.id.user_landlord_num) + " " + text(mine, R.id.user_allpassing_num) + " "
				+ text(mine, R.id.user_allfriends_num));
		assertEquals("我的签到", text(mine, R.id.tv_user_all_checkin));
		assertEquals(orders > 0 ? View.VISIBLE : View.GONE, mine.findViewById(R.id.user_order).getVisibility());
		// The user's own page never offers to add a friend.
		assertEquals(View.GONE, mine.findViewById(R.id.user_addfriend).getVisibility());
		mine.findViewById(R.id.user_info_update).performClick();
		Intent edit = nextStarted(mine);
		assertEquals(UpdateActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("1", edit.getStringExtra("user_id"));

		// another user, opened as the lists open it: two check-ins, no passings, orders or friends
		int other = addUser("路人");
		// Check-ins at venues 3 and 1 give this user the count "2次" checked below.
		checkin(other, 3);
		checkin(other, 1);
		// Both pages load before any friend is added. The second one keeps a visible add button
		// for the duplicate case tested later.
		InfoActivity his = info(other), again = info(other);
		assertEquals(user(other).nick_name, text(his, R.id.user_nick));
		assertEquals("他的签到 他的足迹 2次", text(his, R.id.tv_user_all_checkin) + " "
				+ text(his, R.id.tv_user_all_passing) + " " + text(his, R.id.user_allcheckin_num));
		assertEquals(View.GONE, his.findViewById(R.id.user_order).getVisibility());
		assertEquals(View.GONE, his.findViewById(R.id.user_info_update).getVisibility());
		// Empty passing and friend lists show a toast instead of opening a screen. The
		// nextStarted(his) check below confirms that neither click started anything.
		his.findViewById(R.id.user_allpassing).performClick();
		assertEquals("还没有足迹", ShadowToast.getTextOfLatestToast());
		his.findViewById(R.id.user_allfriends).performClick();
		assertEquals("还没有好友", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(his));
		// The check-in list is opened for the viewed user's id, not the signed-in user's.
		assertEquals(String.valueOf(other), open(his, R.id.user_allcheckin, CheckinActivity.class)
				.getIntent().getStringExtra("user_id"));

		Button add = (Button) his.findViewById(R.id.user_addfriend);
		add.performClick();
		assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.getVisibility());
		// The friendship must be stored in both directions, under each user's id.
		synchronized (server) {
			assertTrue(server.friends.get(1).contains(other) && server.friends.get(other).contains(1));
		}
		// the second page, loaded before the add, still offers it
		again.findViewById(R.id.user_addfriend).performClick();
		// Because the server already holds the friendship, the stale button gets the server's
		// refusal as a toast instead of adding the friend twice.
		assertEquals("你们已经是好友了", ShadowToast.getTextOfLatestToast());

		// nobody signed in: his page and his check-ins, no add friend
		global.setTokenUser(null);
		InfoActivity seen = info(other);
		assertEquals(user(other).nick_name, text(seen, R.id.user_nick));
		assertEquals(View.GONE, seen.findViewById(R.id.user_addfriend).getVisibility());
		// The check-in list still loads without a signed-in user and shows the viewed user's two
		// rows. rows() leaves out the footer.
		assertEquals(2, rows((ListView) open(seen, R.id.user_allcheckin, CheckinActivity.class).findViewById(R.id.user_checkin)));
	}

	@Test
	public void editProfile() throws Exception {
		// The signed-in new user is the one the form edits. Its password is old123, as set by
		// addUser.
		int me = signIn(addUser("旧昵称"));
		InfoActivity info = info(me);
		tap(info, info.findViewById(R.id.user_info_update));
		// The intent kept in `edit` is reused at the end to reopen the form.
		Intent edit = nextStarted(info);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, edit).setup().get();
		CheckinApiServer.User u = user(me);
		// The form opens filled with the nick, mail and phone stored on the server.
		assertEquals(u.nick_name + u.email + u.phone_number, field(update, R.id.update_nick).getText().toString()
				+ field(update, R.id.update_mail).getText() + field(update, R.id.update_phone).getText());

		// the icon: CameraActivity takes the photo and uploads it
		tap(update, update.findViewById(R.id.update_upload_icon));
		Intent forCamera = nextStarted(update);
		assertEquals(CameraActivity.class.getName(), forCamera.getComponent().getClassName());
		// The MediaScanner provider is registered under the MediaStore authority before
		// CameraActivity starts, so the camera screen's media calls reach it.
		Robolectric.setupContentProvider(AppTest.MediaScanner.class, MediaStore.AUTHORITY);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, forCamera).setup().get();
		camera.findViewById(R.id.app_photo).performClick();
		answerCamera(camera);
		settle();
		// After the shutter click, the camera's answer and settle(), the result intent carries the
		// uploaded photo's url in icon_url.
		Intent photo = shadowOf(camera).getResultIntent();
		String icon = photo.getStringExtra("icon_url");
		synchronized (server) {
			assertTrue(icon, server.photos.stream().anyMatch(p -> p.url.equals(icon) && p.user_id == me));
		}
		// Handing the camera result back to the form is how it learns the new icon. The saved
		// user's icon_url is later compared with this url.
		shadowOf(update).receiveResult(forCamera, Activity.RESULT_OK, photo);
		settle();

		// nanoTime makes the nick unique, so the stored-value checks cannot pass on data left by
		// another test.
		String nick = "新昵称" + System.nanoTime();
		field(update, R.id.update_nick).setText(nick);
		field(update, R.id.update_mail).setText(me + "@new.example");
		field(update, R.id.update_phone).setText("13700000" + me);
		field(update, R.id.update_pwd_o).setText("old123");
		field(update, R.id.update_pwd_n).setText("new456");
		// a repeat that differs: an error on the field, nothing stored, the form stays as typed
		field(update, R.id.update_pwd_r).setText("new450");
		// With the repeat differing, the error goes on the new-password field. Nothing is started,
		// the screen stays open, the typed text is kept and the stored hash is still
		// md5("old123").
		submit(update);
		assertEquals("两次输入的新密码不一致", field(update, R.id.update_pwd_n).getError().toString());
		assertNull(nextStarted(update));
		assertFalse(update.isFinishing());
		assertEquals(nick + "new450", field(update, R.id.update_nick).getText() + "" + field(update, R.id.update_pwd_r).getText());
		synchronized (server) {
			assertEquals(CheckinApiServer.md5("old123"), u.crypted_password);
		}
		// only the repeat typed: nothing stored
		field(update, R.id.update_pwd_n).setText("");
		submit(update);
		assertNull(nextStarted(update));
		synchronized (server) {
			assertEquals(CheckinApiServer.md5("old123"), u.crypted_password);
		}
		field(update, R.id.update_pwd_n).setText("new456");
		field(update, R.id.update_pwd_r).setText("new456");
		// With matching passwords the save goes through. A toast appears, the info page is
		// started, and the server holds the new nick, mail, phone, md5("new456") and the camera's
		// icon url.
		submit(update);
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(InfoActivity.class.getName(), nextStarted(update).getComponent().getClassName());
		synchronized (server) {
			// The expected string is built the same way as the actual one: nick and mail joined
			// directly, then a space, then the phone.
			assertEquals(nick + me + "@new.example 13700000" + me, u.nick_name + u.email + " " + u.phone_number);
			assertEquals(CheckinApiServer.md5("new456"), u.crypted_password);
			assertEquals(icon, u.icon_url);
		}

		assertTrue(update.isFinishing());
		// opened again, the form holds what was stored
		UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class, edit).setup().get();
		assertEquals(nick, field(again, R.id.update_nick).getText().toString());
	}

	@Test
	public void myCheckins() {
		// The history holds check-ins at venue 3 and then venue 1, so venue 1's check-in has the
		// higher id and is the newer one.
		CheckinActivity history = checkinHistory("签到者");
		ListView list = (ListView) history.findViewById(R.id.user_checkin);
		assertEquals(2, rows(list));
		// newest first, with the distance from here
		View row = row(list, 0);
		CheckinApiServer.Venue v1 = venue(1), v3 = venue(3);
		// A row shows name, address and the whole metres from the app's location followed by "米".
		// metres() computes the same value from the server's distance function.
		assertEquals(v1.name + v1.address + metres(v1) + "米",
				text(row, R.id.list_title) + text(row, R.id.list_address) + text(row, R.id.list_distance));
		assertEquals(v3.name, text(row(list, 1), R.id.list_title));
		// more: the next page is empty, the list stays
		tap(history, find(history, R.id.app_more, Button.class));
		settle();
		assertEquals(2, rows(list));
		// long press, as a device delivers it: only the check-in dialog for that venue
		longPress(history, onScreen(list, 1));
		assertEquals(v3.name, checkinBoxOnly(history));
		// click: the venue
		tap(history, onScreen(list, 0));
		Intent venue = nextStarted(history);
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals("1", venue.getStringExtra("venue_id"));
		assertEquals(metres(v1) + "米", venue.getStringExtra("distance"));
	}

	@Test
	public void friends() {
		int me = signIn(addUser("交友者"));
		// The friends are seed users 1 and 2. befriend records each link both ways.
		befriend(me, 1);
		befriend(me, 2);
		InfoActivity info = info(me);
		assertEquals("2个好友", text(info, R.id.user_allfriends_num));
		FriendsActivity screen = open(info, R.id.user_allfriends, FriendsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.user_friends);
		assertEquals(2, rows(list));
		// Row f - 1 is expected to be user f, so the list is expected in ascending user id, the
		// order the TreeSet keeps.
		for (int f = 1; f <= 2; f++) {
			String expected;
			synchronized (server) {
				int id = f, score = server.scoreOf(f), rank = 0;
				// The rank is the number of thresholds the score reaches. A score of 120 reaches 0
				// and 50, giving rank 2. A score of 0 still gives rank 1.
				for (int min : new int[] { 0, 50, 150, 400, 1000 }) // the seed's ranks
					rank += score >= min ? 1 : 0;
				expected = (user(f).nick_name.isEmpty() ? user(f).name : user(f).nick_name) + " " + rank + " "
						+ server.venues.stream().filter(v -> server.hostOf(v.id) == id).count() + " "
						+ server.badgesOf(f).size() + " " + score;
			}
			View row = row(list, f - 1);
			assertEquals(expected, text(row, R.id.friend_name) + " " + text(row, R.id.user_level) + " "
					+ text(row, R.id.user_handlord) + " " + text(row, R.id.user_badge) + " " + text(row, R.id.user_integration));
		}
		// Clicking the second row opens user 2's info page, with the id passed as a string.
		shadowOf(list).performItemClick(1);
		Intent friend = nextStarted(screen);
		assertEquals(InfoActivity.class.getName() + "2", friend.getComponent().getClassName() + friend.getStringExtra("user_id"));
		// another user's page lists his friends, not mine
		int other = addUser("他");
		befriend(other, 3);
		// A friends list opened from another user's page must show only his single friend, user 3.
		ListView his = (ListView) open(info(other), R.id.user_allfriends, FriendsActivity.class).findViewById(R.id.user_friends);
		assertEquals(1, rows(his));
		shadowOf(his).performItemClick(0);
		// The list's context is the FriendsActivity that holds it, so the intent started from that
		// row is found there.
		assertEquals("3", nextStarted((Activity) his.getContext()).getStringExtra("user_id"));
	}

	@Test
	public void landlordVenues() {
		int me = signIn(addUser("地主"));
		// one check-in more than anyone else at two far venues makes the user their landlord
		for (int v : new int[] { 12, 11 }) {
			Map<Integer, Integer> n = new HashMap<Integer, Integer>();
			synchronized (server) {
				server.checkins.stream().filter(c -> c.venue_id == v).forEach(c -> n.merge(c.user_id, 1, Integer::sum));
			}
			for (int k = n.values().stream().mapToInt(i -> i).max().orElse(0); k >= 0; k--)
				checkin(me, v);
		}
		List<CheckinApiServer.Venue> held;
		synchronized (server) {
			// toList() gives an unmodifiable list, so it is copied before sorting. The venues are
			// sorted nearest first, the order the screen is expected to list them.
			held = new ArrayList<>(server.venues.stream().filter(v -> server.hostOf(v.id) == me).toList());
		}
		held.sort((a, b) -> metres(a) - metres(b));
		assertEquals(2, held.size());
		InfoActivity info = info(me);
		assertEquals("2个地点", text(info, R.id.user_landlord_num));
		HandlordActivity screen = open(info, R.id.user_landlord, HandlordActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.user_handlord);
		assertEquals(2, rows(list));
		for (int i = 0; i < 2; i++) {
			View row = row(list, i);
			CheckinApiServer.Venue v = held.get(i);
			// A row reads name, address, distance in metres, then the level after "等级：".
			assertEquals(v.name + v.address + metres(v) + "米等级：" + v.level, text(row, R.id.list_title)
					+ text(row, R.id.list_info) + text(row, R.id.list_other) + text(row, R.id.list_level));
		}
		tap(screen, find(screen, R.id.app_more, Button.class));
		settle();
		assertEquals(2, rows(list));
		// The long press on the nearest venue's row opens that venue's check-in box. The click on
		// the farther row opens its venue page.
		longPress(screen, onScreen(list, 0));
		assertEquals(held.get(0).name, checkinBoxOnly(screen));
		tap(screen, onScreen(list, 1));
		Intent venue = nextStarted(screen);
		assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
		assertEquals(String.valueOf(held.get(1).id), venue.getStringExtra("venue_id"));
	}

	@Test
	public void myPassingsAndReplies() throws Exception {
		int me = signIn(addUser("路过者"));
		// The second passing gets the higher id, so it is the newer one and heads the list.
		pass(me, 11);
		int newer = pass(me, 12);
		synchronized (server) {
			// A reply from user 2 to the newer passing, with an id one past the current maximum
			// reply id.
			CheckinApiServer.Reply r = new CheckinApiServer.Reply();
			r.id = server.replies.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			r.pass_info_id = newer; r.user_id = 2; r.comment = "路过留言" + newer; r.reply_time = "2012-06-04 12:01:00";
			server.replies.add(r);
		}
		// a photo uploaded to the newer passing through the app's API
		File png = File.createTempFile("reply", ".png");
		// The Base64 text is decoded into a temp file, which is uploaded as a photo for the newer
		// passing through the app's own API client. The file is deleted once the call returns.
		Files.write(png.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
		String photo = global.getAPI(global).uploadSinglePhoto(
				Map.of("host_user_id", me, "pass_info_id", newer, "src_file_name", png.getAbsolutePath()));
		png.delete();
		// The returned url must point under the server's /photos/ path. The assertion message
		// shows the url on failure.
		assertTrue(photo, photo.startsWith(server.url() + "/photos/"));

		InfoActivity info = info(me);
		assertEquals("2个地点", text(info, R.id.user_allpassing_num));
		PassingActivity passings = open(info, R.id.user_allpassing, PassingActivity.class);
		// left before the answer came (the server holds it)
		synchronized (server) {
			// The same late-answer case as on the info page: this screen is destroyed before the
			// server answers, and settle() must not crash.
			Robolectric.buildActivity(PassingActivity.class, passings.getIntent()).setup().pause().stop().destroy();
		}
		settle();
		ListView list = (ListView) passings.findViewById(R.id.user_passing);
		// Rows are newest first: the venue 12 passing, then venue 11. Neither "more" nor the long
		// press on row 1 may change this list.
		assertEquals(2, rows(list));
		assertEquals(venue(12).name + venue(12).address, text(row(list, 0), R.id.list_title) + text(row(list, 0), R.id.list_address));
		assertEquals(venue(11).name, text(row(list, 1), R.id.list_title));
		tap(passings, find(passings, R.id.app_more, Button.class));
		settle();
		assertEquals(2, rows(list));
		longPress(passings, onScreen(list, 1));
		assertEquals(venue(11).name, checkinBoxOnly(passings));

		// A click on the newer passing opens its replies, with its id passed as pass_info_id.
		tap(passings, onScreen(list, 0));
		Intent comments = nextStarted(passings);
		assertEquals(VenueCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(String.valueOf(newer), comments.getStringExtra("pass_info_id"));
		VenueCommentActivity replies = Robolectric.buildActivity(VenueCommentActivity.class, comments).setup().get();
		settle();
		ListView rows = (ListView) replies.findViewById(R.id.venue_comment);
		assertEquals(2, rows(rows));
		// newest first: the photo, then the message
		View shot = row(rows, 0), note = row(rows, 1);
		// The photo row shows the uploader's nick, hides the text view and shows a loaded image.
		assertEquals(user(me).nick_name, text(shot, R.id.list_title));
		assertEquals(View.GONE, shot.findViewById(R.id.list_info).getVisibility());
		assertEquals(View.VISIBLE, shot.findViewById(R.id.list_photo).getVisibility());
		assertNotNull(((ImageView) shot.findViewById(R.id.list_photo)).getDrawable());
		// The message row shows the replier's name, which the test expects to be "小红" for user 2,
		// followed by the comment.
		assertEquals("小红路过留言" + newer, text(note, R.id.list_title) + text(note, R.id.list_info));
		assertEquals(View.GONE, note.findViewById(R.id.list_photo).getVisibility());
		find(replies, R.id.app_more, Button.class).performClick();
		settle();
		assertEquals(2, rows(rows));
		// a message has no big photo; the photo opens it, a tap closes it
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(rows).performItemClick(1);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		shadowOf(rows).performItemClick(0);
		Dialog big = dialogWith(R.id.dialog_img);
		assertNotNull(((ImageView) big.findViewById(R.id.dialog_img)).getDrawable());
		big.findViewById(R.id.dialog_img).performClick();
		assertFalse(big.isShowing());
		// opened again, the photo comes from the image cache and still shows
		replies = Robolectric.buildActivity(VenueCommentActivity.class, comments).setup().get();
		View again = row((ListView) replies.findViewById(R.id.venue_comment), 0).findViewById(R.id.list_photo);
		assertEquals(View.VISIBLE, again.getVisibility());
	}

	/** Started with no extras, the replies screen shows those of passing 1. */
	@Test
	public void repliesWithoutExtras() {
		ListView rows = (ListView) Robolectric.buildActivity(VenueCommentActivity.class).setup().get().findViewById(R.id.venue_comment);
		// getCount() includes the footer, so getCount() - 2 is the last reply row.
		assertEquals("路过川菜馆，闻着就香。", text(row(rows, rows.getCount() - 2), R.id.list_info));
	}

	/********** helpers **********/

	/** A new user on the server with a unique name, nick, mail and phone, password old123. */
	private int addUser(String nick) {
		// The nick and phone both end in the user id, which keeps them unique. The password hash
		// is md5("old123"), which editProfile relies on.
		CheckinApiServer.User u = newUser("user");
		synchronized (server) {
			u.nick_name = nick + u.id; u.email = u.name + "@example.com";
			u.phone_number = "1360000" + u.id; u.crypted_password = CheckinApiServer.md5("old123");
		}
		return u.id;
	}

	/** Makes the user the token user. */
	private int signIn(int id) {
		// Calls the inherited signIn(User) with the server's record and returns the id, so calls
		// can be chained.
		signIn(user(id));
		return id;
	}

	/**
	 * Records the link in both directions. Each TreeSet keeps ids sorted and ignores duplicates.
	 */
	private void befriend(int a, int b) {
		synchronized (server) {
			server.friends.computeIfAbsent(a, k -> new TreeSet<Integer>()).add(b);
			server.friends.computeIfAbsent(b, k -> new TreeSet<Integer>()).add(a);
		}
	}

	private void checkin(int user, int venue) {
		synchronized (server) {
			CheckinApiServer.Checkin c = new CheckinApiServer.Checkin();
			// The id is one past the current maximum, or 1 when there are no check-ins, and the
			// comment embeds it so each one is distinct.
			c.id = server.checkins.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			c.user_id = user; c.venue_id = venue; c.rating = 4; c.comment = "来过" + c.id; c.create_time = "2012-06-01 12:00:00";
			server.checkins.add(c);
		}
	}

	private int pass(int user, int venue) {
		synchronized (server) {
			CheckinApiServer.Pass x = new CheckinApiServer.Pass();
			x.id = server.passes.stream().mapToInt(y -> y.id).max().orElse(0) + 1;
			// nanoTime keeps each line_id distinct. The status "end" marks the passing as
			// finished.
			x.user_id = user; x.venue_id = venue; x.line_id = "line" + System.nanoTime(); x.status = "end"; x.setting = "";
			// The time's last digit is the id modulo 10, so consecutive passings get later times
			// until the id reaches a multiple of ten.
			x.create_time = "2012-06-04 12:00:0" + x.id % 10;
			server.passes.add(x);
			return x.id;
		}
	}

	/** A new token user's history of check-ins at venues 3 and 1 (landlords stay), from the info page. */
	private CheckinActivity checkinHistory(String nick) {
		int me = signIn(addUser(nick));
		checkin(me, 3);
		checkin(me, 1);
		InfoActivity info = info(me);
		// The count on the info page is checked before the list is opened, so both views agree on
		// the two check-ins.
		assertEquals("2次", text(info, R.id.user_allcheckin_num));
		return open(info, R.id.user_allcheckin, CheckinActivity.class);
	}

	private CheckinApiServer.User user(int id) {
		// get() throws NoSuchElementException when no user has the id.
		synchronized (server) { return server.users.stream().filter(u -> u.id == id).findFirst().get(); }
	}

	/** The server's whole metres from the app's location to the venue. */
	private int metres(CheckinApiServer.Venue v) {
		// The app's location map holds lat and lon as objects, so they are parsed from their
		// strings. The int cast cuts the distance down to whole metres, as the screens show it.
		Map<String, Object> at = global.getLoattion();
		return (int) CheckinApiServer.distance(Double.parseDouble(at.get("lat").toString()),
				Double.parseDouble(at.get("lon").toString()), v.latitude, v.longitude);
	}

	/** InfoActivity for a user, started the way MainActivity's "me" button and the user lists do. */
	private InfoActivity info(int userId) {
		// The id is passed as a string extra, as the app's own callers do.
		Intent intent = new Intent(global, InfoActivity.class).putExtra("user_id", String.valueOf(userId));
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		settle();
		return info;
	}

	/** Clicks a row of the info page and starts the screen it asks for. */
	private <T extends Activity> T open(InfoActivity info, int row, Class<T> screen) {
		// Clicks the row, checks that the started intent targets the expected screen, then builds
		// that screen and lets its load finish.
		info.findViewById(row).performClick();
		Intent intent = nextStarted(info);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** The venue of the check-in box a long press opened alone (no screen started, the list kept), then closed. */
	private String checkinBoxOnly(Activity screen) {
		// A long press must show the check-in box without starting a screen or closing the list.
		// The box is dismissed and settled before its title is read.
		Dialog box = dialogWith(R.id.checkin_submit);
		assertNull(nextStarted(screen));
		assertFalse(screen.isFinishing());
		box.dismiss();
		settle();
		return ((TextView) box.findViewById(R.id.app_title)).getText().toString();
	}

	/**
	 * The adapter count includes footers such as the "more" button, so they are subtracted to
	 * leave the data rows.
	 */
	private static int rows(ListView list) { return list.getAdapter().getCount() - list.getFooterViewsCount(); }

	/** Scrolls the form down to its save button and taps it. */
	private void submit(UpdateActivity form) {
		View save = form.findViewById(R.id.update_submit);
		// Passing true scrolls immediately, so the save button is in the visible area of the form
		// when it is tapped.
		save.requestRectangleOnScreen(new Rect(0, 0, save.getWidth(), save.getHeight()), true);
		tap(form, save);
	}

	private static EditText field(Activity activity, int id) { return (EditText) activity.findViewById(id); }
}
