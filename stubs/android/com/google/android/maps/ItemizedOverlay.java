// 替身：Google Maps v1 的 ItemizedOverlay（一组带标记图的点，点中标记时调用 onTap(index)）
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** 标记图的底边中点对准点的位置 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		balloon.setBounds(-w / 2, -balloon.getIntrinsicHeight(), w - w / 2, 0);
		return balloon;
	}

	/** 通过 size() 和 createItem() 读入所有点 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	public void setFocus(Item item) {
		focus = item;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		for (Item item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** 在标记图范围内、离点击处最近的点交给 onTap(index) */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Rect b = marker.getBounds();
		int best = -1;
		int bestDist = 0;
		for (int i = 0; i < items.size(); i++) {
			Point pt = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			int dx = tap.x - pt.x;
			int dy = tap.y - pt.y;
			if (dx < b.left || dx > b.right || dy < b.top || dy > b.bottom)
				continue;
			if (best < 0 || dx * dx + dy * dy < bestDist) {
				best = i;
				bestDist = dx * dx + dy * dy;
			}
		}
		return best >= 0 && onTap(best);
	}
}
