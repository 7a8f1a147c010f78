/*
 * Reads and writes rows of the other_user_info table through a writable database that is opened
 * once in the constructor and held until close. Users are listed in user_id order, looked up by id
 * or name, inserted whole, updated only in their token time, and deleted by id.
 */
package com.syremex.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class OtherUserDBHelper {
	private static final String OTHER_USER_TABLE_NAME = "other_user_info";
	private Databases database;
	private SQLiteDatabase dbw;
	private Context context;

	public OtherUserDBHelper(Context context) {
		this.context = context;
		database = new Databases(this.context);
		dbw = database.getWritableDatabase();
	}

	public List<OtherUserInfo> GetUserList() {
		List<OtherUserInfo> lstUserInfo = new ArrayList<OtherUserInfo>();
		// Columns are read by position 0 to 5, so the table's column order must match the setters
		// below; column 2 is the one saved as other_type.
		Cursor c = dbw.query(OTHER_USER_TABLE_NAME, null, null, null, null,
				null, "user_id");
		c.moveToFirst();
		// Reading stops at the end or at the first row with a null user name.
		while (!c.isAfterLast() && c.getString(1) != null) {
			OtherUserInfo userInfo = new OtherUserInfo();
			userInfo.setUserId(c.getString(0));
			userInfo.setUserName(c.getString(1));
			userInfo.setWeiboId(c.getString(2));
			userInfo.setToken(c.getString(3));
			userInfo.setTokenSecret(c.getString(4));
			userInfo.setGetTokenTime(c.getString(5));
			lstUserInfo.add(userInfo);
			c.moveToNext();
		}
		c.close();
		return lstUserInfo;
	}

	public Boolean HaveOtherUserInfo(String UserId) {
		Boolean have = false;

		Cursor c = dbw.query(OTHER_USER_TABLE_NAME, null, "user_id=?",
				new String[] { UserId }, null, null, null);
		// moveToFirst is true only when at least one row matches.
		have = c.moveToFirst();
		c.close();
		return have;
	}

	// 按用户名查找
	public Boolean HaveOtherUserInfoByName(String UserName) {
		Boolean have = false;

		Cursor c = dbw.query(OTHER_USER_TABLE_NAME, null, "user_name=?",
				new String[] { UserName }, null, null, null);
		have = c.moveToFirst();
		c.close();
		return have;
	}

	public Boolean UpdateOtherUserInfo(OtherUserInfo newTokenUser) {
		ContentValues values = new ContentValues();
		// Only get_token_time changes; the other columns keep their stored values.
		values.put("get_token_time", newTokenUser.getGetTokenTime());
		return dbw.update(OTHER_USER_TABLE_NAME, values, "user_id=?",
				new String[] { newTokenUser.getUserId() }) != -1;
	}

	public boolean SaveOtherUserInfo(OtherUserInfo newTokenUser) {
		ContentValues values = new ContentValues();
		values.put("user_id", newTokenUser.getUserId());
		values.put("user_name", newTokenUser.getUserName());
		values.put("other_type", newTokenUser.getWeiboId());
		values.put("token", newTokenUser.getToken());
		values.put("token_secret", newTokenUser.getTokenSecret());
		values.put("get_token_time", newTokenUser.getGetTokenTime());
		// insert returns -1 on failure, which gives false; the "user_id" hack column lets an empty
		// value set still insert a row.
		return dbw.insert(OTHER_USER_TABLE_NAME, "user_id", values) != -1;
	}

	public int DeleteOtherUserInfo(String id) {
		// Returns the number of rows removed, 0 when the id is absent.
		return dbw.delete(OTHER_USER_TABLE_NAME, "user_id=?", new String[] { id });
	}

	/**
	 * After close the helper cannot be used again, because dbw is opened only in the constructor.
	 */
	public void close() {
		if (database != null) {
			database.close();
		}
		if (dbw != null)
			dbw.close();
	}

}
