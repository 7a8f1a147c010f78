/*
 * Shows one venue on a map. The venue id comes from the intent, its info is loaded on the UI
 * thread during onCreate, and the map is centred on that venue's coordinates at zoom 17. A Marker
 * overlay draws the pin offset from the point by a fixed pixel amount. The home button starts
 * MainActivity and closes this screen; the search button calls mCom.adSearchVenue.
 */
package com.syremex.venue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.Venue;
import com.syremex.domain.VenueInfo;

public class ShowVenueInMapActivity extends MapActivity{
	private int venue_id;
	private MapView mapView;
	private MapController mapCon;
	private Bitmap bmp;
	private Common mCom;
	private Point deviation;
	private VenueInfo info;
	private Venue venues;
	private ImageButton btn_home;
	private ImageButton btn_search;
	private TextView tv_title;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.venue_map);
	    
	    Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// No extras or no "venue_id" fall back to venue 1. Otherwise "venue_id" must be numeric, or
		// parsing throws.
		venue_id = bunde == null || bunde.getString("venue_id") == null ? 1 : Integer.parseInt(bunde.getString("venue_id"));

	    mCom = new Common(this);
	    venues = new Venue(this);
	    // Blocking call before the views are set up; the returned info must be non-null, because
	    // its lat and lon are read below.
	    info = venues.getVenueInfo(mCom.getTokenUser().getId(), venue_id);
	    
	    mapView = (MapView) findViewById(R.id.app_map);
	    btn_home = (ImageButton)findViewById(R.id.app_home);
	    btn_search = (ImageButton)findViewById(R.id.app_search);
	    tv_title = (TextView)findViewById(R.id.app_title);
	    tv_title.setText(getString(R.string.venue_show_inmap_title));
        
        mapView.setTraffic(false);    
        mapView.setSatellite(false);
        mapView.setStreetView(true);  
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        
        mapCon = mapView.getController();
        
		double lat = info.getLat();
		double lon = info.getLon();
		// Degrees become microdegrees, so 116.3975 becomes 116397500.
		GeoPoint centerGeo = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
        mapCon.setCenter(centerGeo);
        mapCon.setZoom(17);
        
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.btn_map_pop_icon);
    	// Added to the point's pixel to give the bitmap's top-left corner, placing it 12 px left
    	// of and 28 px above the venue.
    	deviation = new Point(-12, -28);
		Marker marker = new Marker(centerGeo, bmp, deviation);
		mapView.getOverlays().add(marker);
		
		// add button listener
		btn_home.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShowVenueInMapActivity.this, MainActivity.class));
				// Finishing keeps this map screen out of the back stack once home is shown.
				ShowVenueInMapActivity.this.finish();
			}
			
		});
		
		btn_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
			
		});
	}
	
	/**
	 * Unlike the picker's marker, this one places the bitmap by the deviation offset instead of
	 * centring it.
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
				// Example: the venue at pixel (100,200) with deviation (-12,-28) is drawn from
				// (88,172).
				canvas.drawBitmap(this.bmp, baseP.x + this.deviation.x,
					baseP.y + this.deviation.y, null);
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; the screen draws no route.
		return false;
	}
}
