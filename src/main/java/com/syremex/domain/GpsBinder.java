/*
 * Pushes position updates to the bound context. bindService or refreshLocation stores that
 * context, and updateWithNewLocation reflectively calls its locationChanged method with the fix
 * plus the public pug id, venue, distance and start time fields. bindService starts from the
 * provider's last known fix and saves it through Common, while refreshLocation replays the
 * coordinates Common holds.
 */
package com.syremex.domain;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * GPS定位组建
 * 
 */
public class GpsBinder extends Binder implements IGpsBinder {

	public JSONObject currentPassingVenue;	//当前场所信息
	//当前pug记录id
	public int CurrentPugId = 0;
	// 经历开始时间
	public long mStartTime;
	// 经历距离
	public double mDistance = 0;
	/**
	 * 位置提供者名称
	 */
	private String provider;

	/**
	 * 当前坐标
	 */
	private Location location;
	
	/**
	 * 上下文
	 */
	private Context mContext = null;

	/**
	 * 位置管理容器
	 */
	private LocationManager locationManager;

	/**
	 * 构造函数
	 * 
	 * @param provider
	 * @param locationManager
	 */
	public GpsBinder(String provider, LocationManager locationManager) {
		this.locationManager = locationManager;
		this.provider = provider;
	}

	@Override
	public void bindService(Context ctx) {
		mContext = ctx;
		location = locationManager.getLastKnownLocation(provider);
		if (location != null){
			Common com = new Common(ctx);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("lat", location.getLatitude());
			map.put("lon", location.getLongitude());
			com.setLocation(map);
		}
		// The location is passed even when null, so the receiver must accept a missing fix.
		updateWithNewLocation(location);
	}

	public void unbindService() {
	}

	@Override
	public void refreshLocation(Context context) {
		Common com = new Common(context);
		mContext = context;
		// The update is skipped only when both coordinates equal the fallback pair
		// Global.getLoattion uses when nothing was saved. If either differs, a network-provider
		// Location is built from them.
		if (Double.valueOf(com.getLocation().get("lat").toString()) != 39.90843 
			|| Double.valueOf(com.getLocation().get("lon").toString()) != 116.46237){
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			//设置直接定位经纬度
			location.setLatitude(Double.parseDouble(com
					.getLocation().get("lat").toString()));
			location.setLongitude(Double.parseDouble(com
					.getLocation().get("lon").toString()));
			updateWithNewLocation(location);
		}
	}

	// 主app类必须有locationChanged函数用来捕获location变化事件
	public void updateWithNewLocation(Location location) {
		// 位置变化事件
		Class[] classArr = new Class[5];
		classArr[0] = Location.class;
		classArr[1] = int.class;
		classArr[2] = JSONObject.class;
		classArr[3] = Double.class;
		classArr[4] = Long.class;
		try {
			// getMethod finds only a public, possibly inherited, locationChanged whose parameters
			// are exactly Location, int, JSONObject, Double and Long; distance and start time are
			// boxed to match. If no context is stored yet or the method is absent, the exception
			// is only logged.
			Method method = mContext.getClass().getMethod("locationChanged", classArr);
			if (method != null) {
				method.invoke(mContext, location, CurrentPugId, currentPassingVenue , mDistance, mStartTime);
			}
		} catch (Exception e) {
			Log.e(GpsBinder.class.getName(), e.toString());
		}
	}
}
