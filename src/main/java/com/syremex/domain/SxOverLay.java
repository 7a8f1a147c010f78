/*
 * Draws a bitmap as a map marker at one geographic point. The point is projected to screen pixels
 * again on every draw, so the marker follows panning and zoom.
 */
package com.syremex.domain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * 路线终点：把图片画在 gp2（路线的终点）上，图片下边的中点对准该点。gp1 和 mode 不用。
 */
public class SxOverLay extends Overlay {
	private GeoPoint gp2;
	private Bitmap bmp;

	public SxOverLay(GeoPoint gp1, GeoPoint gp2, int mode, Bitmap bmp) {
		this.gp2 = gp2;
		this.bmp = bmp;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipped in the shadow pass, so the marker is drawn only once per frame.
		if (!shadow) {
			Point point = new Point();
			mapView.getProjection().toPixels(gp2, point);
			// Offsets by half the width and the full height: a 20 × 30 bitmap at pixel (100, 200)
			// is drawn from (90, 170).
			canvas.drawBitmap(bmp, point.x - bmp.getWidth() / 2, point.y - bmp.getHeight(), null);
		}
		super.draw(canvas, mapView, shadow);
	}
}
