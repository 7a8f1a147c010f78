/*
 * Runs the app's start-up under Robolectric and prints each screen it reaches. It starts two local
 * HTTP servers, points the app at them through system properties, creates the service and hands
 * its binder to bindService, and gives GPS a current fix. Each launch then follows the chain of
 * started activities: build one, let the main looper run, print its visible text, take the intent
 * it started. Preferences persist between the two launches inside this one test.
 */
package com.syremex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syremex.domain.SyremexService;
import com.syremex.stubs.CheckinApiServer;
import com.syremex.stubs.ShareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 启动示例（mvn -B -q test -Dtest=Start）：只做宿主的部分，启动两个替身服务器、服务、定位，
 * 然后启动SplashActivity，打印到达的每个界面及其可见文字，直到MainActivity的商家列表。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 is passed, so the address is always read back through url() rather than assumed.
		CheckinApiServer server = CheckinApiServer.start(0);
		ShareServer share = ShareServer.start(0);
		// Set before any activity is built, so every read of these properties during start-up
		// already sees the local servers.
		System.setProperty("syremex.api.host", server.url());
		System.setProperty("syremex.share.host", share.url());
		System.setProperty("syremex.download.url", server.url() + "/downloads/4x.apk");

		// 宿主：创建并启动服务，以其binder应答应用的bindService
		Application app = RuntimeEnvironment.getApplication();
		// startCommand(0, 1) passes no flags and start id 1. The service is fully created before
		// onBind is called on it.
		SyremexService service = Robolectric.buildService(SyremexService.class).create().startCommand(0, 1).get();
		// From here on, any bindService for this component receives this binder directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyremexService.class),
				service.onBind(new Intent(app, SyremexService.class)));
		// 宿主：GPS打开并给出一个定位
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9095);
		fix.setLongitude(116.4610);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// Both are needed: an enabled provider and a last known location for it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// 第一次启动自动注册并进入用户指南；再次启动时以保存的账号登录，进入MainActivity
		for (int run = 1; run <= 2; run++) {
			Intent next = new Intent(app, SplashActivity.class);
			// Ends when nothing was started, or when the started intent names only an action, such
			// as a settings screen, and so has no class to build.
			while (next != null && next.getComponent() != null) {
				// The component's class name is turned into an Activity class. The intent is
				// passed along, so its extras reach the next screen.
				Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				settle();
				print(screen);
				// getNextStartedActivity pops the intent this screen started. MainActivity ends
				// the chain even if it starts more.
				next = screen instanceof MainActivity ? null : shadowOf(screen).getNextStartedActivity();
			}
		}
		share.stop();
		server.stop();
	}

	private static void settle() throws InterruptedException {
		// Forty rounds of idle and a 50 ms sleep give background threads about two seconds to post
		// their HTTP results. Each idle then runs what they posted on the main thread.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void print(Activity screen) {
		StringBuilder text = new StringBuilder();
		collect(screen.getWindow().getDecorView(), text);
		// Only the latest dialog is printed, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), text.append("\n  [对话框]"));
		}
		System.out.println("== " + screen.getClass().getSimpleName() + text);
	}

	//可见的文字；列表按其adapter逐行取出
	private static void collect(View view, StringBuilder text) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Tested before ViewGroup, since an AdapterView is one. Rows come from the adapter as
		// fresh views, so rows that are not laid out still print, each on its own line.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(adapter.getView(i, null, (ViewGroup) view), row);
				text.append("\n  -").append(row);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
