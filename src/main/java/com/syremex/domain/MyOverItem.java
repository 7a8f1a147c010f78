/*
 * Map overlay with a single marker at gp2 (gp1 when gp2 is null) that, in mode 2, also draws a
 * blue line from gp1 to gp2. Tapping the marker moves a popup bubble, added to the map once and
 * kept hidden, onto the marker; the bubble is shown only while the application's Global reports
 * recording. Its buttons either add a message for the current user at currentPointId or open
 * CameraActivity with that point id.
 */
package com.syremex.domain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.syremex.CameraActivity;
import com.syremex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 为layer层提供支持的 ItemizedOverlay 类
 */
public class MyOverItem extends ItemizedOverlay<OverlayItem> {
	public List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
	private Context mContext;
	private MapView map;
	public GeoPoint gp1;
	public GeoPoint gp2;
	public int mode = 0;
	private View popView;
	public int currentPointId=0;

	public MyOverItem(Drawable marker, Context context, MapView mapView,
			int mode, GeoPoint gp1, GeoPoint gp2,int currentPointId) {
		// boundCenterBottom anchors the marker's bottom center on the point, like a pin.
		super(boundCenterBottom(marker));
		this.mContext = context;
		this.map = mapView;
		this.gp1 = gp1;
		if (gp2 == null)
			this.gp2 = gp1;
		else
			this.gp2 = gp2;
		this.mode = mode;
		this.currentPointId=currentPointId;
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_map_pop, null);
		mapView.addView(popView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);

		// populate must follow the list being filled, since the base class then reads items
		// through size and createItem.
		GeoList.add(new OverlayItem(this.gp2, "P2", "point2"));

		populate();

	}

	/**
	 * draw方法画地图上我们想要显示的东西
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// The line is drawn only in the non-shadow pass, so it is not painted twice; the marker
		// itself comes from super.draw.
		if (!shadow) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			Point point = new Point();
			projection.toPixels(gp1, point);
			if (mode == 1) {
				// 此模式不画线
			} else if (mode == 2) {
				// 绘制连线
				Point point2 = new Point();
				projection.toPixels(gp2, point2);
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(5);
				// Set after setColor, which also replaces the alpha; 120 of 255 leaves the line
				// about half transparent.
				paint.setAlpha(120);
				canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
			}
		}
		super.draw(canvas, mapView, shadow);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return (GeoList.size());
	}

	@Override
	protected boolean onTap(int index) {
		setFocus(GeoList.get(index));
		// The bubble's layout params were created with a null point in the constructor; setting
		// the point here places the bubble above the tapped marker.
		MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
				.getLayoutParams();
		geoLP.point = GeoList.get(index).getPoint();
		map.updateViewLayout(popView, geoLP);
		Global global = (Global) mContext.getApplicationContext();
		// Returning false leaves the tap unhandled and the bubble hidden, though focus and bubble
		// position are already updated.
		if (!global.isRecording())
			return false;
		else {
			popView.setVisibility(View.VISIBLE);
			Button btnMessage = (Button) popView
					.findViewById(R.id.map_bubble_message);
			Button btnPic = (Button) popView.findViewById(R.id.map_bubble_pic);
			ImageButton close = (ImageButton) popView
					.findViewById(R.id.map_bubble_close);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popView.setVisibility(View.GONE);
				}
			});
			btnMessage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Common mCom= new Common(mContext);
					mCom.addMessageToPug(mCom.getTokenUser().getId(), currentPointId);
					popView.setVisibility(View.GONE);
				}
			});
			btnPic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					// CameraActivity receives type "1" and the point id as string extras.
					bundle.putString("type", "1");
					bundle.putString("value", String.valueOf(currentPointId));
					intent.putExtras(bundle);
					intent.setClass(mContext,CameraActivity.class);
					mContext.startActivity(intent);
					popView.setVisibility(View.GONE);
				}
			});
			return true;
		}
	}

}
