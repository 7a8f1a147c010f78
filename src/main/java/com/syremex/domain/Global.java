/*
 * Application-wide state shared by all screens: open activities, login type, recording state,
 * current line id, the cookie and social-network tokens, and the last known position. setLocation
 * writes positions and also persists them to preferences, so getLoattion can reload them after a
 * restart. requestPosition fills them from the best device fix or, failing that, from a cell and
 * Wi-Fi lookup over HTTP. The API and Pug helpers are static singletons shared across the process.
 */
package com.syremex.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

//全局变量类
public class Global extends Application {

	private boolean is_recording = false;					//是否正在记录经行
	private int current_line_id = 0;						//当前经历线的id
	private String currentPassInfoId;						//当前数组id	
	private UserInfo token_user = null;						//token认证完成后返回的用户信息
	public OtherUserInfo otherUserInfo;						//other用户信息
	private String cookie = "";								//cookie;
	private String sinaWeiboAccessToken = "";				//新浪微博 accesstoken
	private String sinaWeiboAccessTokenSecret = "";         //新浪微博 accesstokenSecret
	private String renrenAccessToken = "";                  //人人网accesstoken
	private String qqWeiboAccessToken = "";                 //腾讯微博 accesstoken
	private String qqWeiboAccessTokenSecret = "";           //腾讯微博 accesstokenSecrete
	/**
	 * Holds "lat" and "lon". They are Double when set by requestPosition and String when reloaded
	 * from preferences, so readers should go through toString.
	 */
	private Map<String, Object> location;					//位置坐标
	private Map<String, Object> mSearchLocation;							//搜索位置坐标
	/**
	 * Static, so one instance is shared by every caller in the process.
	 */
	private static Pug pug = null;							//Pug收集信息操作类
	private static API api = null;							//API操作类
	private int loginType;									//用户登录类型
	
	public List<NameValuePair> tasks = new ArrayList<NameValuePair>();
	private List<Activity> screens = new ArrayList<Activity>();		//打开着的界面
	
	public void onCreate() {
		super.onCreate();
		// Every activity is added on creation and removed on destruction, so screens holds the
		// live activities that finishScreens closes.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				screens.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				screens.remove(activity);
			}

			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		});
	}

	/**
	 * 关闭所有打开着的界面
	 */
	public void finishScreens(){
		// Iterates over a copy because the destroy callback removes entries from screens.
		for (Activity screen : new ArrayList<Activity>(screens)){
			screen.finish();
		}
	}
	
	/**
	 * 
	 * @param type
	 * 用户登录类型
	 */
	public void setLoginType(int type){
		this.loginType = type;
	}
	
	public int getLoginType(){
		return this.loginType;
	}
	/**
	 * 记录认证后用户信息
	 * @param info 认证后用户信息
	 */
	public void setTokenUser(UserInfo info){
		token_user = info;
	}
	/**
	 * 取TUserInfo信息
	 * @return 用户信息
	 */
	public UserInfo getTokenUser(){
		return token_user;
	}
	
	/**
	 * 保存最新坐标
	 * @param location
	 */
	public void setLocation(Map<String, Object> location){
		this.location = location;
		// A null map throws here. A non-empty map must contain both "lat" and "lon"; otherwise
		// toString on the missing value throws after the in-memory field has already been
		// replaced.
		if(location.size() > 0){
			SharedPreferences sp = getSharedPreferences("last_location", MODE_PRIVATE);
			// Both values are stored as strings in "last_location", which getLoattion reads back
			// while the field is still null.
			sp.edit().putString("latitude", location.get("lat").toString()).commit();
			sp.edit().putString("longitude", location.get("lon").toString()).commit();
		}
	}
	/**
	 * 取坐标
	 * @return
	 */
	public Map<String, Object> getLoattion(){
		// The load runs only once per process. After that the cached map is returned, even if it
		// came from the fixed fallback pair because nothing had been saved.
		if (location == null){
			//保存上一次位置
			location = new HashMap<String, Object>();
			SharedPreferences sp = getSharedPreferences("last_location", MODE_PRIVATE);
			location.put("lat", sp.getString("latitude", String.valueOf(39.90843)));
			location.put("lon", sp.getString("longitude", String.valueOf(116.46237)));
		}
		return location;
	}

	public void setSearchLocation(String lat, String lon){
		// Created lazily, so getSearchLocation returns null until the first set and an empty map
		// after clearSearchLoation.
		if (mSearchLocation == null){
			mSearchLocation = new HashMap<String, Object>();
		}
		mSearchLocation.put("lat", lat);
		mSearchLocation.put("lon", lon);
	}

	public Map<String, Object> getSearchLocation(){
		return mSearchLocation;
	}

	public void clearSearchLoation(){
		if (mSearchLocation != null && mSearchLocation.size() >0){
			mSearchLocation.clear();
		}
	}
	
	/**
	 * 取坐标
	 */
	public String requestPosition(int totaleRetryNumber){
		
		// Zero means the default of three passes. A negative count runs no passes and just returns
		// "gps".
		if(totaleRetryNumber == 0){
			totaleRetryNumber = 3;
		}
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		// This default is returned even when no provider produced a fix.
		String bestProvider = "gps";
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//取出全部的provider
		List<String> matchingProviders = locationManager.getAllProviders();
		Map<String, Object> map = new HashMap<String, Object>(); 
		//实现LocationListener接口
	    LocationListener locationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
	    };
		// Passes repeat while the best fix is coarser than 100 m, no network result exists, and
		// retries remain. For example, a 150 m fix with no network answer allows another pass.
		for (int n = 0;bestAccuracy > 100 && map.size() <= 0 && n < totaleRetryNumber; n++){
			
		    for (String provider: matchingProviders){
		    	//指定最小的时间间隔和最小的距离
		    	locationManager.requestLocationUpdates(provider, 2 * 1000, 1, locationListener); 
		    	Location location = locationManager.getLastKnownLocation(provider);
		    	if (location != null){
		    		float accuracy = location.getAccuracy();
		    		// Smaller accuracy values are better, so across all passes the provider whose
		    		// last fix has the smallest radius wins.
		    		if (accuracy < bestAccuracy){
		    			bestResult = location;
		    			bestAccuracy = accuracy;
		    			bestProvider = provider;
		    		}
		    	}
		    }
		    
		    // The network lookup runs only when there is no fix or the best fix is coarser than
		    // 100 m.
		    if (bestResult == null || bestAccuracy > 100){
		    	JSONObject holder = new JSONObject();
				HttpPost post = new HttpPost("http://www.google.com/loc/json");
				
		    	try{
		    		//获取手机基站信息
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// The cast fails on non-GSM phones, and the substrings fail when the operator
					// code is shorter than five characters. Either exception is caught below and
					// skips the lookup for this pass.
					GsmCellLocation gcl = (GsmCellLocation)tm.getCellLocation();
					int cid = gcl.getCid();
					int lac = gcl.getLac();
					// The first three digits of the operator code give the country code and the
					// next two give the network code: "12345" yields 123 and 45.
					int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
					int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));
					DefaultHttpClient client = new DefaultHttpClient();
					 
					holder.put("version", "1.1.0");
					holder.put("host", "maps.google.com");
					holder.put("location_area_code",lac);
					holder.put("home_mobile_country_code",mcc);
					holder.put("home_mobile_network_code",mnc);
					holder.put("radio_type", "gsm");
					holder.put("request_address", true); 
					holder.put("address_language", "zh_CN"); 
					//基站信息数组
					JSONArray cellArray = new JSONArray();
					JSONObject current_data = new JSONObject();
					current_data.put("cell_id",cid);
					current_data.put("mobile_country_code",mcc);
					current_data.put("mobile_network_code",mnc);
					current_data.put("age", 0);
					cellArray.put(current_data);
					holder.put("cell_towers", cellArray);
					//获取Wifi信息
					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					//Wifi数组
					JSONArray wifiArray = new JSONArray();
					wm.startScan();
					List<ScanResult> wifiList = wm.getScanResults();
					if(wifiList != null){
						for(int i=0; i < wifiList.size();i++){
							String mac = wifiList.get(i).BSSID;
			                if (mac != null) { 
			                        JSONObject data = new JSONObject(); 
			                        data.put("mac_address", mac); 
			                        data.put("signal_strength", 8); 
			                        data.put("age", 0); 
			                        data.put("ssid", wifiList.get(i).SSID); 
			                        wifiArray.put(data); 
			                }
						}
					}
					holder.put("wifi_towers", wifiArray); 
					
					StringEntity se = new StringEntity(holder.toString());
					
					//获取数据
					HttpEntity entity = null;
					post.setEntity(se);
					HttpResponse resp = client.execute(post);
					entity = resp.getEntity();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent())); 
					StringBuffer sb = new StringBuffer(); 
					String result = br.readLine(); 
	                while (result != null) { 
	                	sb.append(result); 
	                	result = br.readLine(); 
	                } 
	                JSONObject data = new JSONObject(sb.toString()); 
	                // Fields are added only when the reply contains a location object. The address
	                // is city, street and number joined without separators.
	                if(data.has("location")){
	                	data = (JSONObject) data.get("location");
	                	
	                	//保存数据
	                	map.put("lat", (Double) data.get("latitude"));
	                	map.put("lon", (Double) data.get("longitude"));
	                	data = (JSONObject) data.get("address");
	                	map.put("address", "" + data.get("city").toString() + data.get("street") + data.get("street_number") );
	                }
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
				
		    }
		    
			// A device fix replaces the network result when it is within 100 m, or within 200 m
			// when the network gave nothing. So an 80 m fix always wins, a 150 m fix wins only
			// without a network answer, and a 250 m fix never wins. bestResult is non-null here,
			// because bestAccuracy drops below its starting maximum only when a fix is chosen.
			if(bestAccuracy <= 100 || (bestAccuracy <= 200 && map.size() == 0)){
				map.clear();
				//bestResult已初始化
				map.put("lat", bestResult.getLatitude());
				map.put("lon", bestResult.getLongitude());
			}
			
			//保存最新坐标
			if (map.size() > 0){
				// The result goes to both the field and preferences; a pass that finds nothing
				// leaves the previous location untouched.
				this.setLocation(map);
			}
	    }
		locationManager.removeUpdates(locationListener);
	    return bestProvider;
	}
	/**
	 * 设置是否正在记录
	 * @param flag
	 */
	public void setRunRecording(boolean flag){
		is_recording = flag;
	}
	/**
	 * 取记录状态
	 */
	public boolean isRecording(){
		return is_recording;
	}
	/**
	 * 设置当前经历线的id
	 * @param id
	 */
	public void setCurrentLineId(int id){
		current_line_id = id;
	}
	/**
	 * 取当前经历线的id
	 */
	public int getCurrentLineId(){
		return current_line_id;
	}
	/**
	 * 设置当前数组id
	 * @param id
	 */
	public void setCurrentPassInfoId(String id){
		currentPassInfoId = id;
	}
	/**
	 * 取当前数组id
	 */
	public String getCurrentPassInfoId(){
		return currentPassInfoId;
	}
	/**
	 * 设置 cookie
	 * @param cookie 
	 */
	public void setCookie(String cookie){
		this.cookie = cookie;
	}
	/**
	 * 取 cookie
	 * @return cookie 
	 */
	public String getCookie(){
		return this.cookie;
	}
	/**
	 * 设置新浪微博accessToken
	 * @param accessToken 
	 */
	public void setSinaWeiboAccessToken(String accessToken){
		this.sinaWeiboAccessToken = accessToken;
	}
	
	/**
	 * 取设置新浪微博accessToken
	 * @return accessToken 
	 */
	public String getSinaWeiboAccessToken(){
		return this.sinaWeiboAccessToken;
	}
	
	/**
	 * 设置新浪微博accessTokenSecret
	 * @param accessTokenSecret 
	 */
	public void setSinaWeiboAccessTokenSecret(String accessTokenSecret){
		this.sinaWeiboAccessTokenSecret = accessTokenSecret;
	}
	
	/**
	 * 取设置新浪微博accessTokenSecret
	 * @return accessTokenSecret 
	 */
	public String getSinaWeiboAccessTokenSecret(){
		return this.sinaWeiboAccessTokenSecret;
	}
	
	/**
	 * 设置人人网accessToken
	 * @param accessToken 
	 */
	public void setRenrenAccessToken(String accessToken){
		this.renrenAccessToken = accessToken;
	}
	
	/**
	 * 取设置人人网accessToken
	 * @return accessToken 
	 */
	public String getRenrenAccessToken(){
		return this.renrenAccessToken;
	}
	
	/**
	 * 设置腾讯微博accessToken
	 * @param accessToken 
	 */
	public void setQQWeiboAccessToken(String accessToken){
		this.qqWeiboAccessToken = accessToken;
	}
	
	/**
	 * 取设置腾讯微博accessToken
	 * @return accessToken 
	 */
	public String getQQWeiboAccessToken(){
		return this.qqWeiboAccessToken;
	}
	
	/**
	 * 设置腾讯微博accessTokenSecret
	 * @param accessTokenSecret 
	 */
	public void setQQWeiboAccessTokenSecret(String accessTokenSecret){
		this.qqWeiboAccessTokenSecret = accessTokenSecret;
	}
	
	/**
	 * 取设置腾讯微博accessTokenSecret
	 * @return accessTokenSecret 
	 */
	public String getQQWeiboAccessTokenSecret(){
		return this.qqWeiboAccessTokenSecret;
	}
	
	/**
	 * API类 
	 */
	public API getAPI(Context context){
		// Built with the first context passed; later calls return the same instance and ignore
		// their argument.
		if(api == null){
			api = new API(context);
		}
		return api;
	}
	/**
	 * Pug类
	 */
	public Pug getPug(Context context){
		// Follows the same lazy rule as getAPI: the first caller's context is kept.
		if(pug == null){
			pug = new Pug(context);
		}
		return pug;
	}
	
	public void setOtherUserInfo(OtherUserInfo otherUserInfo) {
		this.otherUserInfo = otherUserInfo;
	}
	
	public OtherUserInfo getOtherUserInfo() {
		return otherUserInfo;
	}	
}
