/*
 * Receives location fixes and publishes each to Global as a map with "lat" and "lon" keys. While
 * Global reports recording, it stores the fix as a point of the current line and keeps a running
 * distance, elapsed time and average speed for that line. The line id, totals and previous fix
 * persist in fields between calls. The binder receives the newest point id, the totals and the
 * result of Common.doPassing, and each fix ends with binder.updateWithNewLocation.
 */
package com.syremex.domain;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

public class SyreMexLocationListener implements LocationListener {
	
	private Context context;
	private GpsBinder binder;
	/**
	 * mGp1 holds the previous fix and mGp2 the current one. mDistance adds up Common.getDistance
	 * between them.
	 */
	private GeoPoint mGp1 = null;
	private GeoPoint mGp2 = null;
	private double mDistance = 0.0;
	private long mStartTime;
	private int mLineId = 0;	//已开始计算的线路
	private Global global;
	private Pug pug;
	
	public SyreMexLocationListener(Context context, GpsBinder binder){
		
		this.context = context;
		this.binder = binder;
		
		this.global = (Global)this.context.getApplicationContext();
		
	}

	@Override
	public void onLocationChanged(Location location) {
		
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("lat", location.getLatitude());
		map.put("lon", location.getLongitude());
		this.global.setLocation(map);
		
		if(this.global.isRecording()){
			
			Common com = new Common(this.context);
			this.pug = new Pug(this.context);
			
			Long elapsed_time = 0L;
			double delta_distance = 0.0;
			double avg_speed = 0.0;
			// Scaled by 1E6 and truncated to int for GeoPoint; for example, 31.2304 becomes
			// 31230400.
			double latitude_E6 = location.getLatitude() * 1E6;
			double longitude_E6 = location.getLongitude() * 1E6;
			// The first fix of a new line resets the totals and the clock, and both points are set
			// to this fix.
			if (this.global.getCurrentLineId() != mLineId) {
				mLineId = this.global.getCurrentLineId();
				mDistance = 0.0;
				elapsed_time = 0L;
				avg_speed = 0.0;
				mStartTime = System.currentTimeMillis();
				mGp1 = mGp2 = new GeoPoint((int) latitude_E6,(int) longitude_E6);
			} else {
				mGp2 = new GeoPoint((int) latitude_E6, (int) longitude_E6);
				if(mGp1 != null){
					delta_distance = com.getDistance(mGp1, mGp2);
					mDistance += delta_distance;
					// Seconds since the line's first fix. For example, 120 s with mDistance 1000
					// gives avg_speed 1000/120*3600/1000 = 30.
					elapsed_time = (System.currentTimeMillis() - mStartTime) / 1000;
					avg_speed = (mDistance / (double)elapsed_time) * 3600 / 1000;
				}
				mGp1 = mGp2;
			}
			
			// The new point's id is one past the highest stored, and the binder is given the same
			// value.
			int CurrentPugId = this.pug.getAddPugId();
			this.binder.CurrentPugId = CurrentPugId;
			String[] pug_attrs = {String.valueOf(CurrentPugId),
					String.valueOf(this.global.getCurrentLineId()),
					String.valueOf(this.global.getTokenUser().getId()),
					com.getCurrentTime(),
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude())};
			this.pug.createPug(pug_attrs);
			
			// Uploaded after the fix is stored, so the route sent ends at this fix.
			this.binder.currentPassingVenue = com.doPassing(
					String.valueOf(elapsed_time), String.valueOf(mDistance),
					String.valueOf(avg_speed), "inspecting");
			this.binder.mDistance = mDistance;
			this.binder.mStartTime = mStartTime;
			
			this.pug = null;
			
		}
		
		this.binder.updateWithNewLocation(location);
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
