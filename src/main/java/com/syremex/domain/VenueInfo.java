/*
 * Plain data holder for one venue: identity, contact details, coordinates, four counters and an
 * optional landlord. Setters store values as given, with no checks. The counters start at 0 and
 * the landlord at null, so a venue whose data never sets them reads as empty rather than failing.
 */
package com.syremex.domain;

/**
 * 场所信息，由 Venue.getVenueInfo 填写。没有骑主时 landlord 为 null。
 */
public class VenueInfo {

	private int id;
	private String name;
	private String address;
	private String phone;
	private double lat;
	private double lon;
	private int num_checkin = 0;
	private int num_menu = 0;
	private int num_passing = 0;
	private int num_near_game = 0;
	/**
	 * Callers must test for null before using the landlord's fields.
	 */
	private UserInfo landlord = null;	//骑主

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLat() {
		return lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLon() {
		return lon;
	}

	public void setNumCheckin(int num) {
		this.num_checkin = num;
	}

	public int getNumCheckin() {
		return num_checkin;
	}

	public void setNumMenu(int num) {
		this.num_menu = num;
	}

	public int getNumMenu() {
		return num_menu;
	}

	public void setNumPassing(int num) {
		this.num_passing = num;
	}

	public int getNumPassing() {
		return num_passing;
	}

	public void setNumNearGame(int num) {
		this.num_near_game = num;
	}

	public int getNumNearGame() {
		return num_near_game;
	}

	public void setLandlord(UserInfo landlord) {
		this.landlord = landlord;
	}

	public UserInfo getLandlord() {
		return landlord;
	}
}
