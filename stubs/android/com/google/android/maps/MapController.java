// 替身：Google Maps v1 的 MapController（改变 MapView 的中心与缩放级别）
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		map.zoom = zoomLevel;
		map.moved();
		return zoomLevel;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.moved();
	}

	//没有动画，直接移到该点
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
