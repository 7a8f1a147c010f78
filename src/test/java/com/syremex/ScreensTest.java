package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.syremex.venue.MenuTabActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The screens start from their layouts and find their views. */
public class ScreensTest extends AppTest {

	@Test
	public void splashWithoutServerGoesToLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.loading));
		settle();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void loginAsksForName() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.main_submit).performClick();
		EditText name = (EditText) login.findViewById(R.id.main_username);
		assertEquals(login.getString(R.string.main_null_username), name.getError().toString());
	}

	@Test
	public void mainShowsListAndButtons() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// header and the load-more footer
		assertEquals(2, list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertEquals(main.getString(R.string.checkin_title_venue),
				((TextView) main.findViewById(R.id.app_title)).getText().toString());
		for (int id : new int[] { R.id.app_checkin, R.id.app_order_history, R.id.app_passing, R.id.app_game,
				R.id.app_me, R.id.app_more, R.id.app_search, R.id.app_voice_search, R.id.app_change_position }) {
			assertNotNull(main.findViewById(id));
		}
	}

	@Test
	public void menuTabsHoldBothLists() {
		MenuTabActivity menu = Robolectric.buildActivity(MenuTabActivity.class, menuIntent()).setup().get();
		settle();
		TabHost tabs = menu.getTabHost();
		// Robolectric's TabActivity keeps the tabs in its shadow TabHost
		assertNotNull(shadowOf(tabs).getSpecByTag("booking"));
		assertNotNull(shadowOf(tabs).getSpecByTag("booked"));
		assertNotNull(menu.findViewById(R.id.menu_all_list_view));
		assertNotNull(menu.findViewById(R.id.menu_selected_list));
		assertEquals("老北京涮肉", ((TextView) menu.findViewById(R.id.app_title)).getText().toString());
		assertEquals("010-65001234", ((TextView) menu.findViewById(R.id.app_phone)).getText().toString());
		assertEquals("0", ((TextView) menu.findViewById(R.id.total_sum)).getText().toString());
	}

	@Test
	public void passingLoadsItsMapAfterTheLoadingScreen() {
		com.syremex.passing.PassingActivity passing = Robolectric
				.buildActivity(com.syremex.passing.PassingActivity.class).setup().get();
		assertNotNull(passing.findViewById(R.id.loading_tipinfo));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(passing.findViewById(R.id.app_map) instanceof MapView);
		assertEquals(passing.getString(R.string.passing_control),
				((TextView) passing.findViewById(R.id.passing_control)).getText().toString());
	}
}
