// 替身：Google Maps v1 的 Overlay（画在地图上的覆盖物）
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** 点击地图时调用，返回 true 表示已处理 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
