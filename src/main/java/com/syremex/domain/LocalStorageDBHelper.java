/*
 * Caches server JSON for cities, zones, venue types, venues and menus in local SQLite tables and
 * rebuilds JSON of the same shape from those tables. The Save methods flatten each JSON element
 * into one row with ContentValues, and the Get methods read rows back through cursors into
 * JSONObject and JSONArray results. All methods share one writable database opened in the
 * constructor, which stays open until close is called. GetNearVenue answers only the default
 * nearby query that IsDefaultGetVenue accepts, and filters rows by distance computed through
 * Common.
 */
package com.syremex.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageDBHelper {
	/**
	 * Writable handle opened once in the constructor and used by every read and write below; it
	 * stays valid until close.
	 */
	private SQLiteDatabase dbw;
	private Databases database;
	private Context context;
	private Common mCom;
	
	
	private static final String LOCAL_STORAGE_CITY_TABLE_NAME = "local_storage_city";
	private static final String LOCAL_STORAGE_CITY_ZONE_TABLE_NAME = "local_storage_city_zone";
	private static final String LOCAL_STORAGE_VENUE_TABLE_NAME = "local_storage_venue";
	private static final String LOCAL_STORAGE_VENUE_TYPE_TABLE_NAME = "local_storage_venue_type";
	private static final String LOCAL_STORAGE_MENU_TABLE_NAME = "local_storage_menu";
	
	public LocalStorageDBHelper(Context context){
		this.context = context;
		
		database = new Databases(context);
		// The database is opened here rather than per call, so constructing this helper already
		// opens it and the caller owns the matching close.
		dbw = database.getWritableDatabase();
		
		mCom = new Common(context);
	}
	
	/**
	 * Each array element becomes one row; rows are only added, never deleted or replaced, so
	 * saving the same list twice stores it twice unless the table schema rejects it.
	 */
	public void SaveCity(JSONArray city){
		if(city != null){
			for(int i=0; i<city.length(); i++){
				ContentValues values = new ContentValues();
				JSONObject tmpJSONObject;
				try {
					tmpJSONObject = city.getJSONObject(i);
					
					values.put("city_name", tmpJSONObject.getString("name"));
					values.put("id", tmpJSONObject.getString("id"));
					values.put("pinyin", tmpJSONObject.getString("pinyin"));
					values.put("abbr", tmpJSONObject.getString("abbr"));
					// SQLiteDatabase.insert reports a constraint failure by returning -1 rather
					// than throwing, so a rejected row is skipped silently.
					dbw.insert(LOCAL_STORAGE_CITY_TABLE_NAME, "city_name", values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}
	
	public void SaveZone(JSONArray zone){
		if(zone != null){
			for(int i=0; i<zone.length(); i++){
				ContentValues values = new ContentValues();
				JSONObject tmpJSONObject;
				try {
					tmpJSONObject = zone.getJSONObject(i);
					
					values.put("id", tmpJSONObject.getString("id"));
					values.put("city_id", tmpJSONObject.getString("city_id"));
					values.put("zone_name", tmpJSONObject.getString("name"));
					values.put("latitude", tmpJSONObject.getString("latitude"));
					values.put("longitude", tmpJSONObject.getString("longitude"));
					// The second argument is the nullColumnHack column that SQLite needs only when
					// the values are empty, which cannot happen here because five keys are always
					// put first.
					dbw.insert(LOCAL_STORAGE_CITY_ZONE_TABLE_NAME, "city_id", values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}
	
	public void SaveVenueType(JSONArray venue_types){
		if(venue_types != null){
			for(int i=0; i<venue_types.length(); i++){
				ContentValues values = new ContentValues();
				JSONObject tmpJSONObject;
				try {
					tmpJSONObject = venue_types.getJSONObject(i);
					values.put("venue_type", tmpJSONObject.getString("description"));
					dbw.insert(LOCAL_STORAGE_VENUE_TYPE_TABLE_NAME, "venue_type", values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}
	
	/**
	 * The server's distance is stored as given, but GetNearVenue ignores that column and
	 * recomputes it from the coordinates.
	 */
	public void SaveVenue(JSONArray venues){
		if(venues != null){
			for(int i=0; i<venues.length(); i++){
				ContentValues values = new ContentValues();
				JSONObject tmpJSONObject;
				try {
					tmpJSONObject = venues.getJSONObject(i);
					
					values.put("id", tmpJSONObject.getString("id"));
					values.put("name", tmpJSONObject.getString("name"));
					values.put("address", tmpJSONObject.getString("address"));
					values.put("distance", tmpJSONObject.getString("distance"));
					values.put("phone_number", tmpJSONObject.getString("phone_number"));
					values.put("latitude", tmpJSONObject.getString("latitude"));
					values.put("longitude", tmpJSONObject.getString("longitude"));
					values.put("level", tmpJSONObject.getString("level"));
					values.put("has_card", tmpJSONObject.getString("has_card"));
					values.put("has_menu", tmpJSONObject.getString("has_menu"));
					values.put("type", tmpJSONObject.getString("type"));
					dbw.insert(LOCAL_STORAGE_VENUE_TABLE_NAME, "id", values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}
	
	/**
	 * Flattens a nested menu into one row per sub-menu, copying the parent's menu_type and the
	 * outer venue id into each row so GetMenu can regroup them.
	 */
	public void SaveMenu(JSONObject menu){
		// The single try covers both loops, so the first missing key stops all remaining inserts
		// while rows already inserted stay in the table.
		try {
			JSONArray menues = menu.getJSONArray("menues");
			if(menues != null && menues.length() > 0){
				for(int i=0; i<menues.length(); i++){
					JSONObject tmp_menu = menues.getJSONObject(i);
					JSONArray sub_menu_list = tmp_menu.getJSONArray("sub_menues");
					if(sub_menu_list != null && sub_menu_list.length() > 0){
						for(int k=0; k<sub_menu_list.length(); k++){
							ContentValues values = new ContentValues();
							JSONObject tmp = sub_menu_list.getJSONObject(k);
							values.put("menu_type", tmp_menu.getString("menu_type"));
							values.put("venue_id", menu.getString("id"));
							values.put("menu_id", tmp.getString("menu_id"));
							values.put("menu_name", tmp.getString("menu_name"));
							values.put("menu_price", tmp.getString("menu_price"));
							values.put("menu_url", tmp.getString("menu_url"));
							dbw.insert(LOCAL_STORAGE_MENU_TABLE_NAME, "menu_id", values);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}
	
	public JSONArray GetCity(){
		JSONArray city = new JSONArray();
		Cursor cursor = dbw.query(LOCAL_STORAGE_CITY_TABLE_NAME, new String[]{"city_name"}, null, null, null, null, null);

		cursor.moveToFirst();
		// Reading stops at the first row whose city_name is null instead of skipping it, so rows
		// after it are never returned.
		while(!cursor.isAfterLast() && (cursor.getString(0) != null)) {
			try {
				JSONObject tmp = new JSONObject();
			
				tmp.put("name", cursor.getString(0));
				city.put(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			} 

			cursor.moveToNext();
		}
		cursor.close();
		
		return city;
	}
	
	public JSONArray GetZone(int city_id){
		JSONArray zone = new JSONArray();
		// city_id is bound as a string argument, so it matches the text value that SaveZone stored
		// from the JSON.
		Cursor cursor = dbw.query(LOCAL_STORAGE_CITY_ZONE_TABLE_NAME, new String[]{"id", "zone_name", "latitude", "longitude"}, "city_id=?", new String[]{String.valueOf(city_id)}, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast() && (cursor.getString(0) != null)) {
			try {
				JSONObject tmp = new JSONObject();
				tmp.put("id", cursor.getString(0));
				tmp.put("name", cursor.getString(1));
				tmp.put("latitude", cursor.getString(2));
				tmp.put("longitude", cursor.getString(3));
				zone.put(tmp);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return zone;
	}
	
	public JSONArray GetVenueType(){
		JSONArray venue_type = new JSONArray();
		Cursor cursor = dbw.query(LOCAL_STORAGE_VENUE_TYPE_TABLE_NAME, new String[]{"venue_type"}, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast() && (cursor.getString(0) != null)) {
			try {
				JSONObject tmp = new JSONObject();
				tmp.put("description", cursor.getString(0));
				venue_type.put(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return venue_type;
	}

	// Only an unfiltered query for the first page within 1000 m can be answered from local storage.
	public boolean IsDefaultGetVenue(Map<String, Object> map_param){
		if(
				!map_param.containsKey("keyword_type") && 
				(!map_param.containsKey("keywords") || "".equals(map_param.get("keywords"))) && 
				(!map_param.containsKey("type") || "".equals(map_param.get("type"))) && 
				(!map_param.containsKey("distance") || Integer.valueOf(map_param.get("distance").toString()) == 1000) && 
				(!map_param.containsKey("start") || Integer.valueOf(map_param.get("start").toString()) == 0) 
				){
			return true;
		}
		
		return false;
	}
	
	public JSONArray GetNearVenue(Map<String, Object> map_param){
		// A null result means the request lies outside what the cache answers, whereas an empty
		// array means the request was accepted and no cached venue lies within range.
		if(!IsDefaultGetVenue(map_param)){
			return null;
		}
		
		JSONArray venue = new JSONArray();
		// The map must hold latitude and longitude. GeoPoint takes microdegrees, so 31.2304
		// becomes 31230400, with the cast truncating any remaining fraction toward zero.
		GeoPoint myPoint = new GeoPoint((int)(Double.valueOf(map_param.get("latitude").toString()) * 1E6), 
                (int)(Double.valueOf(map_param.get("longitude").toString()) * 1E6));
		Cursor cursor = dbw.query(LOCAL_STORAGE_VENUE_TABLE_NAME, new String[]{"id", "name", "address", "distance", "phone_number", "latitude", "longitude", "level", "has_card", "has_menu", "type"}, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast() && (cursor.getString(0) != null)) {
			GeoPoint tmpVenuePoint = new GeoPoint((int)(Double.valueOf(cursor.getString(5)) * 1E6), 
					(int)(Double.valueOf(cursor.getString(6)) * 1E6));
			double distance = mCom.getDistance(myPoint, tmpVenuePoint);
			// This is the same 1000 limit that IsDefaultGetVenue requires of the distance
			// parameter, so the cached answer matches the default radius.
			if(distance > 1000){
				cursor.moveToNext();
				continue;
			}
			
			try {
				JSONObject tmp = new JSONObject();
				tmp.put("id", cursor.getString(0));
				tmp.put("name", cursor.getString(1));
				tmp.put("address", cursor.getString(2));
				// The freshly computed distance replaces the stored one and is truncated to whole
				// units, so 523.8 becomes "523".
				tmp.put("distance", String.valueOf((int)distance));
				tmp.put("phone_number", cursor.getString(4));
				tmp.put("latitude", cursor.getString(5));
				tmp.put("longitude", cursor.getString(6));
				tmp.put("level", cursor.getString(7));
				tmp.put("has_card", cursor.getString(8));
				tmp.put("has_menu", cursor.getString(9));
				tmp.put("type", cursor.getString(10));
				
				venue.put(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return venue;
	}
	
	/**
	 * Returns an empty object rather than null when no row matches, and only the first matching
	 * row is read.
	 */
	public JSONObject GetVenueById(String id){
		JSONObject venue = new JSONObject();
		Cursor cursor = dbw.query(LOCAL_STORAGE_VENUE_TABLE_NAME, new String[]{"name", "phone_number", "latitude", "longitude"}, "id=?", new String[]{id}, null, null, null);
		
		cursor.moveToFirst();
		if(!cursor.isAfterLast() && (cursor.getString(0) != null)){
			try {
				venue.put("name", cursor.getString(0));
				venue.put("phone_number", cursor.getString(1));
				venue.put("latitude", cursor.getString(2));
				venue.put("longitude", cursor.getString(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return venue;
	}
	
	public JSONObject GetMenu(Map<String, Object> map_param){
		JSONObject menu = new JSONObject();
		Cursor cursor = dbw.query(LOCAL_STORAGE_MENU_TABLE_NAME, new String[]{"menu_id", "menu_name", "menu_price", "menu_url", "menu_type"}, "venue_id=?", new String[]{map_param.get("vid").toString()}, null, null, null);
		
		cursor.moveToFirst();
		// No cached rows for this venue returns null, unlike GetVenueById, which returns an empty
		// object when nothing matches.
		if(cursor.isAfterLast()){
			cursor.close();
			return null;
		}
		
		try {
			JSONArray menues = new JSONArray();
			JSONObject tmp = new JSONObject();
			JSONArray sub_menu_list = new JSONArray();
			// Starting from an empty string makes the first row open a new group whenever its
			// menu_type is non-empty.
			String menu_type = "";
			// Consecutive rows with the same menu_type are grouped into one menu entry
			while(!cursor.isAfterLast() && (cursor.getString(0) != null)){
				JSONObject sub_menu = new JSONObject();
				// Grouping relies on row order, and the query sets no ORDER BY. Example: rows
				// typed A, A, B, A give three groups, A with two items, then B and A with one
				// each. The comparison ignores case, so "Drink" followed by "drink" share one
				// group under the first spelling.
				if(!cursor.getString(4).equalsIgnoreCase(menu_type)){
					// The isNull check keeps the initial placeholder object, which has no
					// menu_type, from being added as an empty group.
					if(!tmp.isNull("menu_type")){
						tmp.put("sub_menues", sub_menu_list);
						menues.put(tmp);
					}
					
					sub_menu_list = new JSONArray();
					menu_type = cursor.getString(4);
					tmp = new JSONObject();
					tmp.put("menu_type", cursor.getString(4));
				}
				
				sub_menu.put("menu_id", cursor.getString(0));
				sub_menu.put("menu_name", cursor.getString(1));
				sub_menu.put("menu_price", cursor.getString(2));
				sub_menu.put("menu_url", cursor.getString(3));
				sub_menu_list.put(sub_menu);
				cursor.moveToNext();
			}
			// Appends the last group, which the loop leaves open because a group is only added
			// when the next type begins.
			if(tmp != null){
				tmp.put("sub_menues", sub_menu_list);
				menues.put(tmp);
			}
			
			menu.put("menues", menues);
			menu.put("id", map_param.get("vid"));
			cursor.close();

			// Venue details are merged into the same object as the menus, and if the venue row is
			// absent the result simply lacks name, phone_number and coordinates.
			cursor = dbw.query(LOCAL_STORAGE_VENUE_TABLE_NAME, new String[]{"name", "phone_number", "latitude", "longitude"}, "id=?", new String[]{map_param.get("vid").toString()}, null, null, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast() && (cursor.getString(0) != null)){
				try {
					menu.put("name", cursor.getString(0));
					menu.put("phone_number", cursor.getString(1));
					menu.put("latitude", cursor.getString(2));
					menu.put("longitude", cursor.getString(3));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		
		return menu;
	}
	
	/**
	 * Releases the helper before the handle it opened; no method on this object should be called
	 * afterward.
	 */
	public void close(){
		if(database != null){
			database.close();
		}
		
		if(dbw != null){
			dbw.close();
		}
	}
}
