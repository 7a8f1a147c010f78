package com.syremex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syremex.domain.Global;
import com.syremex.domain.UserInfo;
import com.syremex.venue.MenuTabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: a logged-in token user, and a way to let the app's own threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Global global;

	@Before
	public void logIn() {
		global = (Global) RuntimeEnvironment.getApplication();
		UserInfo user = new UserInfo();
		user.setId(1);
		user.setName("tester");
		global.setTokenUser(user);
	}

	/** Idles the main looper while the screens' worker threads post their answers to it. */
	protected void settle() {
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

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The latest dialog on screen that holds the view. */
	protected Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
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
		collect(activity.getWindow().getDecorView(), id, found);
		for (View v : found) {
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
}
