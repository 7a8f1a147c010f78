package com.syremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.syremex.domain.LocalStorageDBHelper;
import com.syremex.venue.MenuTabActivity;
import com.syremex.venue.SearchResultActivity;
import com.syremex.venue.SelectLocationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app runs on the Google Maps and iFlytek stand-ins and on the platform's TelecomManager. */
public class StandInsTest extends AppTest {

	@Test
	public void pickOnTheMapBecomesTheSearchLocation() {
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
		MapView map = (MapView) select.findViewById(R.id.app_map);
		int y = select.findViewById(R.id.app_location).getHeight() + 100;
		GeoPoint picked = map.getProjection().fromPixels(40, y);
		select.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, y, 0));
		select.findViewById(R.id.app_location).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(String.valueOf(picked.getLatitudeE6()), shadowOf(select).getResultIntent().getStringExtra("lat"));
		assertEquals(picked.getLongitudeE6() / 1E6, Double.parseDouble(global.getSearchLocation().get("lon").toString()), 1e-9);
		// the pick is away from the centre, where the map started
		assertTrue(picked.getLongitudeE6() != 116462370);
	}

	@Test
	public void voiceSearchHandsTheWordsToTheSearch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		find(main, R.id.app_voice_search, Button.class).performClick();
		AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
		EditText words = (EditText) find(voice.getWindow().getDecorView(), EditText.class);
		words.setText("火锅。");
		voice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent search = nextStarted(main);
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getStringExtra("params").contains("&keyword_type=3&keywords=火锅&"));
	}

	private static android.view.View find(android.view.View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void secondCallPressHangsUp() throws Exception {
		LocalStorageDBHelper cache = new LocalStorageDBHelper(RuntimeEnvironment.getApplication());
		cache.SaveVenue(new JSONArray("[{id:3,name:'老北京涮肉',address:'建国门外大街1号',distance:'120',phone_number:'010-65001234',"
				+ "latitude:'39.9090',longitude:'116.4630',level:'0',has_card:'0',has_menu:'1',type:'3'}]"));
		cache.SaveMenu(new JSONObject("{id:3,menues:[{menu_type:'凉菜',sub_menues:[{menu_id:11,menu_name:'拍黄瓜',menu_price:'12.5元',menu_url:''}]}]}"));
		cache.close();
		ActivityController<MenuTabActivity> controller = Robolectric.buildActivity(MenuTabActivity.class, menuIntent()).setup();
		MenuTabActivity menu = controller.get();
		settle();
		ListView all = (ListView) menu.findViewById(R.id.menu_all_list_view);
		all.getAdapter().getView(1, null, all).performClick();
		assertEquals("12.5", ((TextView) menu.findViewById(R.id.total_sum)).getText().toString());

		menu.findViewById(R.id.app_call).performClick();
		Intent dial = nextStarted(menu);
		assertEquals("tel:010-65001234", dial.getDataString());
		// the host's dialer puts the call through, and the user comes back to the menu
		controller.pause().stop();
		TelephonyManager tm = (TelephonyManager) menu.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		controller.restart().start().resume();
		assertEquals("挂断电话", ((Button) menu.findViewById(R.id.venue_call)).getText().toString());

		menu.findViewById(R.id.app_call).performClick();
		assertNull(nextStarted(menu));
		assertEquals(menu.getString(R.string.venue_call), ((Button) menu.findViewById(R.id.venue_call)).getText().toString());
	}
}
