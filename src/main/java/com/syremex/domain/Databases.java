/*
 * Creates and versions the app's local SQLite store through SQLiteOpenHelper. The framework calls
 * onCreate on first open to build eleven tables. It calls onUpgrade when the stored version is
 * below the declared one, and onUpgrade drops all the tables and rebuilds them.
 */
package com.syremex.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//数据库管理类
public class Databases extends SQLiteOpenHelper {

	private static final String NAME = "syremex.db";
	/**
	 * Raising this number makes the helper call onUpgrade on existing installs, which wipes every
	 * table listed there.
	 */
	private static final int version = 3;
	
	//构造函数
	public Databases(Context context) {
		super(context, NAME, null, version);
	}

	/**
	 * Many columns have no declared type, so SQLite gives them no type affinity and stores
	 * whatever value each insert supplies. Only the integer primary key columns alias the rowid,
	 * and those marked autoincrement never reuse an id after deletion.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建经历点数表
		db.execSQL("CREATE TABLE point(" +
				"id integer primary key autoincrement," +
				"line_id integer," +
				"user_id integer," +
				"time," +
				"latitude," +
				"longitude" +
                ");");
		//创建经历表
		db.execSQL("CREATE TABLE line(" +
				"id integer primary key autoincrement," +
				"status," +
				"user_id integer," +
				"start_time," +
				"end_time," +
				"elapse_time, " +
				"title" +
                ");");
		//创建城市表
		db.execSQL("CREATE TABLE city(" +
				"id integer primary key autoincrement," +
				"city_id integer," +
				"name" +
				");");
		
		//创建场所类型表
		db.execSQL("CREATE TABLE venue_type(" +
				"id integer primary key autoincrement," +
				"type_id integer," +
				"name" +
				");");
		
		//创建设置表
		db.execSQL("CREATE TABLE passing_setting(" +
				"user_id integer primary key," +
				"setting" +
                ");");
		//创建其他用户信息表
		db.execSQL("CREATE TABLE other_user_info(" +
				"user_id integer primary key," +
				"user_name," +
				"other_type," +
				"token," +
				"token_secret," +
				"get_token_time" +
                ");");
		
		//本地存储获取城市列表
		db.execSQL("CREATE TABLE local_storage_city(" +
                "id integer primary key, " +
                "city_name, " +
                "pinyin, " + 
                "abbr" + 
                ");");
		
		//本地存储获取城市区列表
		db.execSQL("CREATE TABLE local_storage_city_zone(" +
                "id integer primary key, " +
                "city_id, "  +
                "zone_name, "   +
                "latitude, " +
                "longitude" +
                ");");
		
		//本地存储获取venue类型列表
		db.execSQL("CREATE TABLE local_storage_venue_type(" +
                "id integer primary key autoincrement, " +
                "venue_type" +
                ");");
		
		//本地存储获取venue列表
		db.execSQL("CREATE TABLE local_storage_venue(" +
				"id integer primary key, " +
				"name, " +
				"address, " +
				"distance, " +
				"phone_number, " +
				"latitude, " +
				"longitude, " +
				"level, " +
				"has_card, " +
				"has_menu, " +
				"type" +
				");");
		
		//本地存储获取menu列表
		db.execSQL("CREATE TABLE local_storage_menu(" +
				"menu_id integer primary key, " +
				"venue_id, " +
				"menu_name, " +
				"menu_price, " +
				"menu_url, " +
				"menu_type" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops ignore the old and new version numbers and use IF EXISTS, so an upgrade from
		// any earlier schema succeeds, even one lacking some tables, but it discards every stored
		// row.
		db.execSQL("DROP TABLE IF EXISTS point");
		db.execSQL("DROP TABLE IF EXISTS line");
		db.execSQL("DROP TABLE IF EXISTS city");
		db.execSQL("DROP TABLE IF EXISTS venue_type");
		db.execSQL("DROP TABLE IF EXISTS passing_setting");
		db.execSQL("DROP TABLE IF EXISTS other_user_info");
		db.execSQL("DROP TABLE IF EXISTS local_storage_city");
		db.execSQL("DROP TABLE IF EXISTS local_storage_city_zone");
		db.execSQL("DROP TABLE IF EXISTS local_storage_venue_type");
		db.execSQL("DROP TABLE IF EXISTS local_storage_venue");
		db.execSQL("DROP TABLE IF EXISTS local_storage_menu");
		// Rebuilding through onCreate keeps the upgraded schema identical to a fresh install. Any
		// table added in onCreate must also be dropped above, or the CREATE here fails because the
		// table still exists.
		onCreate(db);
		
	}

}
