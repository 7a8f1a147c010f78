// 替身：Google Maps v1 的 Projection（以地图中心为原点的平面投影）
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	/** 每百万分之一度的像素数：缩放级别 z 时全球宽 256*2^z 像素 */
	private double scale() {
		return 256.0 * (1 << map.zoom) / 360E6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = map.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - map.center.getLongitudeE6()) * scale());
		out.y = map.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - map.center.getLatitudeE6()) * scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(map.center.getLatitudeE6() - (int) Math.round((y - map.getHeight() / 2) / scale()),
				map.center.getLongitudeE6() + (int) Math.round((x - map.getWidth() / 2) / scale()));
	}
}
