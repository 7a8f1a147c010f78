// 替身：Google Maps v1 的 MapActivity（承载 MapView 的 Activity）
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
