package com.syremex.domain;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Owns the location listener. The binder is made in onStart, so onBind returns null until onStart
 * has run.
 */
public class SyremexService extends Service {
	
	private Context context;
	private GpsBinder binder;
	private SyreMexLocationListener locationListener;
	private String provider;
	private LocationManager locationManager;
	private Global global;
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.global = (Global) getApplicationContext();
		this.context = getBaseContext();
		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		this.global.setRunRecording(false);
		// No fix reaches the listener, or this service through it, after the service ends.
		if (this.locationListener != null){
			this.locationManager.removeUpdates(this.locationListener);
		}
		
		// Keeps the last position for the next start, under the names Global.getLoattion reads back.
		// Global must already hold a location with "lat" and "lon" keys.
		SharedPreferences preferences = this.getSharedPreferences("last_location", Context.MODE_PRIVATE);
		preferences.edit().putString("latitude", this.global.getLoattion().get("lat").toString()).commit();
		preferences.edit().putString("longitude", this.global.getLoattion().get("lon").toString()).commit();
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		this.getLocationPrivider();
		this.binder = new GpsBinder(this.provider,this.locationManager);
		// A second start replaces the listener of the first, so no fix is recorded twice.
		if (this.locationListener != null){
			this.locationManager.removeUpdates(this.locationListener);
		}
		this.locationListener = new SyreMexLocationListener(this.context,this.binder);
		// Asks for updates at most every 60 s (60000 ms), and only after at least 50 m of
		// movement.
		this.locationManager.requestLocationUpdates(
				this.provider, 60000, 50, this.locationListener);
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if(this.binder != null){
			try {
				this.binder.unbindService();
			} catch (Exception e) {
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Picks the best enabled provider for coarse, low-power use, and falls back to GPS when none
	 * is enabled.
	 */
	private void getLocationPrivider(){
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		this.provider = this.locationManager.getBestProvider(criteria, true);
		if (this.provider == null){
			this.provider = LocationManager.GPS_PROVIDER;
		}
		
	}

}
