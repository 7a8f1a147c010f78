/*
 * Lets the user pick a map point and returns it to the caller. The map opens on the last saved
 * pick, or on mCom's current location when none is saved. Lifting a finger below the submit
 * button's height moves the single marker there and records selectPoint. Submit returns RESULT_OK,
 * and when a point was picked it also sends its coordinates as E6 strings and saves them in
 * degrees to preferences and to mCom.global.
 */
package com.syremex.venue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.syremex.R;
import com.syremex.domain.Common;

public class SelectLocationActivity extends MapActivity{
	public MapView mapView;
	private MapController mapCon;
	private Bitmap bmp;
	/**
	 * Stays null until a touch is released on the map; submit then returns no coordinates.
	 */
	private GeoPoint selectPoint;
	private Point deviation;
	private Button btnSubmit;
	private Common mCom;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    setContentView(R.layout.newland_map);
	    
	    mCom = new Common(this);
	    mapView = (MapView) findViewById(R.id.app_map);
	    btnSubmit = (Button)findViewById(R.id.app_location);
        
        mapView.setTraffic(false);    
        mapView.setSatellite(false);
        mapView.setStreetView(true);  
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        
        mapCon = mapView.getController();
        SharedPreferences sp = this.getSharedPreferences("last_search_location", Context.MODE_PRIVATE);
		// Saved values are degree strings written by the submit handler, so both sources share one
		// format.
		String latitude =  sp.getString("latitude", mCom.getLocation().get("lat").toString());
		String longitude = sp.getString("longitude", mCom.getLocation().get("lon").toString());
		
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		// GeoPoint takes microdegrees: 31.2304 becomes 31230400, and the cast truncates toward
		// zero.
		GeoPoint centerGeo = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
        mapCon.setCenter(centerGeo);
        mapCon.setZoom(17);
        
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.btn_map_pop_icon);
    	deviation = new Point(-12, -90);
		Marker marker = new Marker(centerGeo, bmp, deviation);
		mapView.getOverlays().add(marker);
        
        btnSubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				
				// RESULT_OK is set even when nothing was picked; the intent then has no lat/lon
				// extras.
				SelectLocationActivity.this.setResult(RESULT_OK, it);
				
				if(selectPoint != null) {
					// The intent gets integer microdegree strings such as "31230400", while
					// preferences get degrees such as "31.2304".
					it.putExtra("lat", selectPoint.getLatitudeE6() + "");
					it.putExtra("lon", selectPoint.getLongitudeE6() + "");
					
					SharedPreferences sp = SelectLocationActivity.this.getSharedPreferences("last_search_location", Context.MODE_PRIVATE);
					sp.edit().putString("latitude", ((double)selectPoint.getLatitudeE6()/1E6) + "").commit();
				    sp.edit().putString("longitude", ((double)selectPoint.getLongitudeE6()/1E6) + "").commit();
				    
				    mCom.global.setSearchLocation(String.valueOf((double)selectPoint.getLatitudeE6()/1E6), String.valueOf((double)selectPoint.getLongitudeE6()/1E6));
				}
				SelectLocationActivity.this.finish();
			}
        	
        });
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The map gets the event first, so panning and zooming still work; this only adds marker
		// handling on release.
		super.dispatchTouchEvent(event);
		boolean flag = false;
		
		// 动作松开时候更改地图的经纬度以及移动marker位置
		if(event.getAction() == MotionEvent.ACTION_UP) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Releases in the top band, as tall as the submit button, are ignored so a button
			// press does not move the marker.
			if(event.getY() > btnSubmit.getHeight()) {
				Projection proj = mapView.getProjection();
	        	GeoPoint point = proj.fromPixels((int)event.getX(),(int)event.getY());
	        	selectPoint = point;
	        	Marker marker = new Marker(point, bmp, deviation);
				// Clearing all overlays first keeps exactly one marker on the map.
				mapView.getOverlays().clear();
				mapView.getOverlays().add(marker);
				
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Draws its bitmap centred on the point, only on the non-shadow pass.
	 */
	public class Marker extends Overlay {
		private GeoPoint point = null;
		private Bitmap bmp = null;
		private Point deviation = null;
		
		public Marker(GeoPoint point, Bitmap bmp, Point deviation) {
			this.point = point;
			this.bmp = bmp;
			this.deviation = deviation;
		}
		
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Paint paint = new Paint();
			if (false == shadow) {
				//画笔宽度
				paint.setStrokeWidth(1);
				//画笔设置为 RGB + Alpha 模式  
				paint.setARGB(255, 255, 0, 0);
				//空心
				paint.setStyle(Paint.Style.STROKE);
				Projection proj = mapView.getProjection();
				
				if (null == this.point || null == this.bmp)
					return;
				Point baseP = proj.toPixels(this.point, null);
				// Centring example: a 24×24 bitmap at pixel (100,200) is drawn with its top-left
				// corner at (88,188).
				canvas.drawBitmap(this.bmp, baseP.x - this.bmp.getWidth()/2,
					baseP.y - this.bmp.getHeight()/2, paint);
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is shown here.
		return false;
	}
}
