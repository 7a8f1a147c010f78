/*
 * Reads and writes the local SQLite tables line, point and passing_setting through the Databases
 * helper. A line row holds status, owner, times and a title. Its points are timed
 * latitude/longitude fixes joined to it by line_id, and getLineInfo combines a line with its point
 * count and point list. Callers pass bound values as string arrays in the order of each
 * statement's placeholders. Each method opens the database and closes it before returning.
 */
package com.syremex.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Pug {

	private Databases database;
	private Context context;
	
	/**
	 * Asks for a writable database once at construction. The returned handle is not kept, since
	 * each method opens its own.
	 */
	public Pug(Context context){
		this.context = context;
		this.database = new Databases(this.context);
		this.database.getWritableDatabase();
	}
	
	/**
	 * Returns one past the highest id in line, or 1 when the table is empty. For example, with ids
	 * 3 and 7 stored it returns 8.
	 */
	public int getAddLineId(){
		int id;
		
		SQLiteDatabase db = this.database.getReadableDatabase();
		Cursor cursor = db.rawQuery("select id from line order by id desc limit 1" , null);
		if(cursor.moveToNext()){
			id = cursor.getInt(cursor.getColumnIndex("id")) + 1;
		}else{
			id = 1;
		}
		cursor.close();
		db.close();
		
		return id;
		
	}
	
	/**
	 * Uses the same rule for point: the highest id plus one, or 1 for an empty table.
	 */
	public int getAddPugId(){
		int id;
		
		SQLiteDatabase db = this.database.getReadableDatabase();
		Cursor cursor = db.rawQuery("select id from point order by id desc limit 1" , null);
		if(cursor.moveToNext()){
			id = cursor.getInt(cursor.getColumnIndex("id")) + 1;
		}else{
			id = 1;
		}
		cursor.close();
		db.close();
		
		return id;
		
	}
	
	/**
	 * limit holds one line id. Returns null when no line has it. Otherwise returns a map whose
	 * "line" entry holds the row's columns plus num_pug and whose "points" entry holds its fixes.
	 */
	public Map<String,Object> getLineInfo(String[] limit){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		Cursor cursor_line;
		Map<String,Object> map = new HashMap<String,Object>();
		
		cursor_line = db.rawQuery("select * from line where id=?", limit);
		if(cursor_line.moveToNext()){
			Map<String,Object> map_line = new HashMap<String,Object>();
			map_line.put("id", cursor_line.getInt(cursor_line.getColumnIndex("id")));
			// Columns after id are read by position, so this depends on the column order id,
			// status, user_id, start_time, end_time, elapse_time, title.
			map_line.put("status", cursor_line.getInt(1));
			map_line.put("user_id", cursor_line.getInt(2));
			map_line.put("start_time", cursor_line.getString(3));
			map_line.put("end_time", cursor_line.getString(4));
			map_line.put("elapse_time", cursor_line.getString(5));
			map_line.put("title", cursor_line.getString(6));
			map_line.put("num_pug", this.getPugCount(limit));
			// getPugCount above and getPoints below each open and close the database themselves.
			cursor_line.close();
			db.close();
			
			ArrayList<HashMap<String,Object>> list_point = this.getPoints(limit);
			
			map.put("line",map_line);
			map.put("points",list_point);
		}else{
			cursor_line.close();
			db.close();
			map = null;
		}
		
		return map;
		
	}
	
	/**
	 * Returns an empty list when the line has no points. user_id, time and the coordinates come
	 * back as strings.
	 */
	private ArrayList<HashMap<String, Object>> getPoints(String[] limit){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		ArrayList<HashMap<String,Object>> list_point = new ArrayList<HashMap<String,Object>>();
		
		Cursor cursor_point = db.rawQuery("select * from point where line_id=?", limit);
		while(cursor_point.moveToNext()){
			HashMap<String,Object> map_point = new HashMap<String,Object>();
			map_point.put("id", cursor_point.getInt(cursor_point.getColumnIndex("id")));
			map_point.put("line_id", cursor_point.getInt(1));
			map_point.put("user_id", cursor_point.getString(2));
			map_point.put("time", cursor_point.getString(3));
			map_point.put("latitude", cursor_point.getString(4));
			map_point.put("longitude", cursor_point.getString(5));
			list_point.add(map_point);
		}
		cursor_point.close();
		db.close();
		
		return list_point;
		
	} 
	
	/**
	 * limit is {user_id, status}. Rows are mapped the same way as in getLineInfo, without num_pug.
	 */
	public ArrayList<HashMap<String,Object>> getLines(String[] limit){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		Cursor cursor = db.rawQuery("select * from line where user_id=? and status=?",
			limit);
		
		while(cursor.moveToNext()){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("id", cursor.getInt(cursor.getColumnIndex("id")));
			map.put("status", cursor.getInt(1));
			map.put("user_id", cursor.getInt(2));
			map.put("start_time", cursor.getString(3));
			map.put("end_time", cursor.getString(4));
			map.put("elapse_time", cursor.getString(5));
			map.put("title", cursor.getString(6));
			list.add(map);
		}
		
		cursor.close();
		// The cursor is filled as it is read, so the database closes only after the rows.
		db.close();
		
		return list;
		
	}
	
	public long getLineCount(String[] where){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		Cursor cursor = db.rawQuery("select count(*) from line where user_id=? and status=?", where);
		// count(*) always yields exactly one row, so the cursor has a row to read.
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		
		cursor.close();
		db.close();
		
		return count;
		
	}
	
	public long getPugCount(String[] where){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		Cursor cursor = db.rawQuery("select count(*) from point where line_id=?", where);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		
		cursor.close();
		db.close();
		
		return count;
		
	}

	
	/**
	 * attr is {id, status, user_id, start_time, title}; end_time and elapse_time are not written
	 * here.
	 */
	public void createLine(String[] attr){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		db.execSQL("insert into line (id,status,user_id,start_time,title)" +
			"values(?,?,?,?,?)",attr);
		
		db.close();
		
	}
	
	/**
	 * attr is {id, line_id, user_id, time, latitude, longitude}, with the id usually coming from
	 * getAddPugId.
	 */
	public void createPug(String[] attr){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		db.execSQL("insert into point (id,line_id,user_id,time,latitude,longitude)" +
			"values(?,?,?,?,?,?)",attr);
		
		db.close();
		
	}
	
	/**
	 * attr is {status, id}, in placeholder order, so the new value comes before the key.
	 */
	public void updateLineStatus(String[] attr){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		db.execSQL("update line set status =? where id=?", attr);
		
		db.close();
		
	}
	
	/**
	 * attr is {title, id}, again with the new value before the key.
	 */
	public void updateLineTitle(String[] attr){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		db.execSQL("update line set title =? where id=?", attr);
		
		db.close();
		
	}
	
	/**
	 * Removes the line and then its points, binding the same single id to both statements.
	 */
	public void deleteLine(String[] where){
		
		SQLiteDatabase db = this.database.getWritableDatabase();
		
		db.execSQL("delete from line where id=?", where);
		db.execSQL("delete from point where line_id=?", where);
		
		db.close();
		
	}
	
	public void addPassingSetting(String[] passingSetting){
		
		SQLiteDatabase db = this.database.getWritableDatabase();

		// passingSetting is {user_id, setting}. replace into deletes any row clashing on a unique
		// key, then inserts.
		db.execSQL("replace into passing_setting(user_id,setting)values(?,?)",
				passingSetting);
		db.close();

	}

	public void removePassingSetting(String[] userId) {
		
		SQLiteDatabase db = this.database.getWritableDatabase();

		db.execSQL("delete from passing_setting where user_id=?", userId);

		db.close();

	}

	public String getPassingSetting(String[] userId) {
		
		SQLiteDatabase db = this.database.getWritableDatabase();

		Cursor cursor = db.rawQuery("select * from passing_setting where "
				+ "user_id=?", userId);
		// Returns an empty string when the user has no stored row; otherwise column 1 is taken as
		// the setting.
		String setting = "";
		if (cursor.moveToNext()) {
			setting = cursor.getString(1);
			cursor.close();
			db.close();
		} else {
			cursor.close();
			db.close();
		}
		return setting;
		
	}
	
}
