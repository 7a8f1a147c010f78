/*
 * Holds one order as plain fields to be serialized. The setters fill in the user, venue and place,
 * and addMenu appends dish ids in call order.
 */
package com.syremex.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传的订单，由 Gson 转为 JSON（字段名即 JSON 的键）作为 upload_order_info 的 data。
 */
public class OrderInfo {

	private int user_id;
	private int venue_id;
	private String latitude;
	private String longitude;
	private String address;
	private String city;
	/**
	 * Starts empty, so addMenu never meets null and an order with no dish still carries an empty
	 * list.
	 */
	private List<String> menu_ids = new ArrayList<String>();	//所订菜的id

	public void setUserId(int userId) {
		this.user_id = userId;
	}

	public void setVenueId(int venueId) {
		this.venue_id = venueId;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void addMenu(String menuId) {
		menu_ids.add(menuId);
	}
}
