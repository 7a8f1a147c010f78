/*
 * Wraps a check-in web service with one method per endpoint. Each method builds a URL from the
 * host and a fixed path, then either appends query parameters or fills a list of post fields. It
 * sends the request through GetConnectService or PostConnectService and passes the raw reply text
 * to checkRespon. checkRespon parses the reply into response_json and sets api_status and
 * api_version; the caller then reads one key from response_json or returns the whole object.
 * Failures end in null, 0, false or "failed" instead of an exception, and login-style calls also
 * store the reply's cookie in the application's Global object.
 */
package com.syremex.domain;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	private Context context;
	private Global global;
	/**
	 * Base URL, read once per instance from the syremex.api.host system property with a built-in
	 * default. Every path below is joined to it with no separator, so the value must not end in a
	 * slash or URLs get a double slash.
	 */
	private String host = System.getProperty("syremex.api.host", "http://www.checkin-api.example");
	/**
	 * Copied from message.version of the most recent reply that reached that key in checkRespon;
	 * it stays null until such a reply arrives.
	 */
	private String api_version;
	/**
	 * Parsed body of the latest reply, shared by checkRespon and every caller. A request and the
	 * reads of this field that follow it must not be interleaved with another call on the same
	 * instance. A JSONObject already returned keeps its contents when the field is later
	 * reassigned.
	 */
	private JSONObject response_json;
	/**
	 * Endpoint paths are appended to host as they are. Several methods share one path and differ
	 * only in the flags they add: get_venue_info serves five venue methods and get_user_info
	 * serves four user methods.
	 */
	private String check_login = "/api/v1/common/login";
	private String check_other_login = "/api/v1/common/other_login";
	private String get_venues = "/api/v1/checkin/get_venues";
	private String get_yagao_venues = "/api/v1/checkin/get_yagao_venues";
	private String get_yacol_venues = "/api/v1/checkin/get_yacol_venues";
	private String get_checkins = "/api/v1/checkin/get_checkins_list";
	private String do_checkin = "/api/v1/checkin/do_checkin";
	private String get_venue_info = "/api/v1/checkin/get_venue_info";
	private String user_register = "/api/v1/common/register";
	private String auto_register = "/api/v1/common/auto_register";
	private String user_update = "/api/v1/common/update_user";
	private String get_user_info = "/api/v1/checkin/get_user_info";
	private String get_user_pass_info = "/api/v1/pass/get_user_pass_info";
	private String get_user_friends = "/api/v1/checkin/get_friends_list";
	private String get_about = "/api/v1/common/get_about";
	private String user_suggestion = "/api/v1/common/add_user_suggestion";
	private String get_pwd = "/api/v1/common/get_pwd";
	private String get_venue_pass_info_reply = "/api/v1/pass/get_pass_info_reply";
	private String add_friend = "/api/v1/checkin/add_friend";
	private String register_other_user = "/api/v1/common/register_other_user";
	private String get_newest_version = "/api/v1/common/get_newest_version";
	private String upload_realtime_route = "/api/v1/route/upload_realtime_route";
	private String upload_single_photo = "/api/v1/photo/upload_single_photo";
	private String add_pass_comment = "/api/v1/pass/add_pass_comment";
	private String add_new_venue = "/api/v1/checkin/add_venue";
	private String get_venue_types = "/api/v1/common/get_venue_types";
	private String get_venue_pass_info = "/api/v1/pass/get_venue_pass_info";
	private String get_all_geo_badges = "/api/v1/common/get_all_geo_badges";
	private String get_rank = "/api/v1/common/get_rank";
	private String get_city = "/api/v1/common/get_city";
	private String get_city_zone = "/api/v1/common/get_city_zone";
	private String get_order_history = "/api/v1/checkin/get_order_history";
	private String upload_order_info = "/api/v1/common/upload_order_info";
	private String update_venue_level = "/api/v1/checkin/update_venue_level";
	/**
	 * Outcome of the last checkRespon call; it starts false. Every caller tests it together with
	 * checkRespon's return value, because some failures leave it unchanged.
	 */
	private boolean api_status;

	/**
	 * The application context is cast to Global, so construction throws ClassCastException unless
	 * the app's Application object is a Global.
	 */
	public API(Context context) {
		this.api_status = false;
		this.context = context;
		this.global = ((Global) this.context.getApplicationContext());
	}

	/**
	 * Returns the server's user.id, or 0 when there is no reply, the status check fails or a JSON
	 * key is missing. Both name and password pass through URLEncoder before they are joined into
	 * the query.
	 */
	@SuppressWarnings("rawtypes")
	public int checkLogin(String user_name, String user_pwd) {
		int user_id = 0;

		String url_params = "?user_name=" + URLEncoder.encode(user_name)
				+ "&password=" + URLEncoder.encode(user_pwd);
		GetConnectService httpget = new GetConnectService(this.host
				+ this.check_login + url_params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject user = this.response_json.getJSONObject("user");
				// The cookie is read and stored before user.id, so a reply with user and cookie
				// but no id still replaces the Global cookie while the method returns 0.
				String cookie = this.response_json.getString("cookie");
				global.setCookie(cookie);
				user_id = user.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user_id;
	}

	/**
	 * Same flow and result as checkLogin for an account from another source. user_id is joined as
	 * given, while user_name and source are URL-encoded.
	 */
	@SuppressWarnings("rawtypes")
	public int checkOtherLogin(String user_id, String user_name, String source) {
		int uid = 0;
		String url_params = "?user_id=" + user_id + "&user_name="
				+ URLEncoder.encode(user_name) + "&source="
				+ URLEncoder.encode(source);
		GetConnectService httpget = new GetConnectService(this.host
				+ this.check_other_login + url_params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject user = this.response_json.getJSONObject("user");
				String cookie = this.response_json.getString("cookie");
				global.setCookie(cookie);
				uid = user.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return uid;
	}

	/**
	 * Returns message.text from the reply, or null on any failure. name, email, nick_name and
	 * crypted_password are required: a missing key makes get return null and toString throw
	 * NullPointerException. icon_url is sent only when present, and null is passed to
	 * PostConnectService in place of Global.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String userRegister(Map<String, Object> map_param) {
		String response_text = null;
		List param = new ArrayList();
		param.add(new BasicNameValuePair("name", map_param.get("name")
				.toString()));
		param.add(new BasicNameValuePair("email", map_param.get("email")
				.toString()));
		param.add(new BasicNameValuePair("nick_name", map_param.get("nick_name")
				.toString()));
		param.add(new BasicNameValuePair("crypted_password", map_param.get(
				"crypted_password").toString()));
		if (map_param.get("icon_url") != null)
			param.add(new BasicNameValuePair("icon_url", map_param.get("icon_url")
					.toString()));
		PostConnectService post = new PostConnectService(this.host
				+ this.user_register, param, null);
		String response = post.responce();

		if (this.checkRespon(response) && this.api_status) {
			try {
				JSONObject message = this.response_json
						.getJSONObject("message");
				response_text = message.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_text;
	}

	/**
	 * phone_number is posted only when the map has a non-null value, so an empty map posts an
	 * empty field list. On success the whole parsed reply is returned rather than one key.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject autoRegister(Map<String, Object> map_param) {
		JSONObject response_user = null;
		List param = new ArrayList();
		if (map_param.get("phone_number") != null)
			param.add(new BasicNameValuePair("phone_number", map_param.get(
					"phone_number").toString()));
		PostConnectService post = new PostConnectService(this.host
				+ this.auto_register, param, null);
		String response = post.responce();

		if (this.checkRespon(response) && this.api_status) {
			response_user = this.response_json;
		}
		return response_user;
	}

	/**
	 * All six keys are required, since each value goes through toString. On success the reply's
	 * cookie replaces the one in Global and message.text is returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String userUpdate(Map<String, Object> map_param) {
		String response_text = null;
		List param = new ArrayList();
		param.add(new BasicNameValuePair("user_id", map_param.get("user_id")
				.toString()));
		param.add(new BasicNameValuePair("nick_name", map_param.get("nick_name")
				.toString()));
		param.add(new BasicNameValuePair("email", map_param.get("email")
				.toString()));
		param.add(new BasicNameValuePair("phone_number", map_param.get(
				"phone_number").toString()));
		param.add(new BasicNameValuePair("icon_url", map_param.get("icon_url")
				.toString()));
		param.add(new BasicNameValuePair("crypted_password", map_param.get(
				"crypted_password").toString()));

		PostConnectService post = new PostConnectService(this.host
				+ this.user_update, param, this.global);
		String response = post.responce();

		if (this.checkRespon(response) && this.api_status) {
			try {
				JSONObject message = this.response_json
						.getJSONObject("message");
				String text = message.getString("text");
				String cookie = this.response_json.getString("cookie");
				global.setCookie(cookie);
				// response_text is set only after the cookie has been read and stored, so a reply
				// with message.text but no cookie still returns null.
				response_text = text;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_text;
	}

	/**
	 * Returns the venues array, or null. uid, longitude, latitude and distance are required. type,
	 * keyword_type, keywords, start and count are added only when the key exists. Values are
	 * joined as their toString text with no URL encoding.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getVenues(Map<String, Object> map_param) {
		String url_params = "?uid=" + map_param.get("uid").toString()
				+ "&longitude=" + map_param.get("longitude").toString()
				+ "&latitude=" + map_param.get("latitude").toString()
				+ "&distance=" + map_param.get("distance").toString();
		if (map_param.containsKey("type"))
			url_params = url_params + "&type="
					+ map_param.get("type").toString();
		// get_user and get_checkins are always sent as false, after the optional type and before
		// the keyword and paging parameters.
		url_params = url_params + "&get_user=false&get_checkins=false";
		if (map_param.containsKey("keyword_type"))
			url_params = url_params + "&keyword_type="
					+ map_param.get("keyword_type").toString();
		if (map_param.containsKey("keywords"))
			url_params = url_params + "&keywords="
					+ map_param.get("keywords").toString();
		if (map_param.containsKey("start"))
			url_params = url_params + "&start="
					+ map_param.get("start").toString();
		if (map_param.containsKey("count"))
			url_params = url_params + "&count="
					+ map_param.get("count").toString();
		GetConnectService httpget;
		// Picks the endpoint from card_type's text: "1" goes to get_yagao_venues and "2" goes to
		// get_yacol_venues. Any other value, or no key, uses get_venues. For example, an Integer 2
		// gives toString "2" and selects the yacol path.
		if ((map_param.containsKey("card_type"))
				&& (map_param.get("card_type").toString().equalsIgnoreCase("1")))
			httpget = new GetConnectService(this.host + this.get_yagao_venues
					+ url_params, this.global);
		else if ((map_param.containsKey("card_type"))
				&& (map_param.get("card_type").toString()
						.equalsIgnoreCase("2")))
			httpget = new GetConnectService(this.host + this.get_yacol_venues
					+ url_params, this.global);
		else {
			httpget = new GetConnectService(this.host + this.get_venues
					+ url_params, this.global);
		}
		String responce = httpget.responce();
		JSONArray response_venues = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_venues = this.response_json.getJSONArray("venues");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_venues;
	}

	/**
	 * Returns the top-level venue object. The map's vid key is sent as the venue_id query
	 * parameter, as in the four methods below that call the same path with an extra flag.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject getVenueInfo(Map<String, Object> map_param) {
		JSONObject venue = null;
		String params = "?uid=" + map_param.get("uid").toString()
				+ "&venue_id=" + map_param.get("vid").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_info + params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				venue = this.response_json.getJSONObject("venue");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return venue;
	}

	/**
	 * Adds get_checkins=true with required start and count for paging and returns venue.checkins.
	 * If the venue has no such array, the JSONException is printed and null is returned.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getVenueCheckins(Map<String, Object> map_param) {
		String params = "?uid=" + map_param.get("uid").toString()
				+ "&venue_id=" + map_param.get("vid").toString()
				+ "&get_checkins=true&start="
				+ map_param.get("start").toString() + "&count="
				+ map_param.get("count").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_checkins = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject venue = this.response_json.getJSONObject("venue");
				response_checkins = venue.getJSONArray("checkins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_checkins;
	}

	/**
	 * Adds get_passes=true and returns venue.passes; uid and vid are the only required keys.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getVenuePasses(Map<String, Object> map_param) {
		String params = "?uid=" + map_param.get("uid").toString()
				+ "&venue_id=" + map_param.get("vid").toString()
				+ "&get_passes=true";
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_passes = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject venue = this.response_json.getJSONObject("venue");
				response_passes = venue.getJSONArray("passes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_passes;
	}

	/**
	 * Adds get_menues=true but returns the whole venue object, leaving the caller to read the menu
	 * data out of it.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject getVenueMenues(Map<String, Object> map_param) {
		String params = "?uid=" + map_param.get("uid").toString()
				+ "&venue_id=" + map_param.get("vid").toString()
				+ "&get_menues=true";
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_info + params, this.global);
		String responce = httpget.responce();
		JSONObject response_menues = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject venue = this.response_json.getJSONObject("venue");
				response_menues = venue;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_menues;
	}

	/**
	 * Same as getVenueMenues except the flag is get_discount=true; the whole venue object is
	 * returned.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject getVenueDiscount(Map<String, Object> map_param) {
		String params = "?uid=" + map_param.get("uid").toString()
				+ "&venue_id=" + map_param.get("vid").toString()
				+ "&get_discount=true";
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_info + params, this.global);
		String responce = httpget.responce();
		JSONObject response_discount = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject venue = this.response_json.getJSONObject("venue");
				response_discount = venue;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_discount;
	}

	/**
	 * The map's uid is sent as user_id. type, latitude and longitude are required, start and count
	 * are optional, and the result is the top-level checkins array.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getCheckins(Map<String, Object> map_param) {
		String params = "?user_id=" + map_param.get("uid").toString()
				+ "&type=" + map_param.get("type").toString() + "&latitude="
				+ map_param.get("latitude").toString() + "&longitude="
				+ map_param.get("longitude").toString();
		if (map_param.containsKey("start"))
			params = params + "&start=" + map_param.get("start").toString();
		if (map_param.containsKey("count"))
			params = params + "&count=" + map_param.get("count").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_checkins + params, this.global);
		String responce = httpget.responce();

		JSONArray response_checkins = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_checkins = this.response_json
						.getJSONArray("checkins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_checkins;
	}

	/**
	 * Paging arrives as ints, so no parameter can be missing. Returns the replies array, or null.
	 */
	public JSONArray getVenuePassInfoReply(int pass_info_id, int start,
			int count) {
		JSONArray response_reply = null;
		String params = "?pass_info_id=" + pass_info_id + "&start=" + start
				+ "&count=" + count;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_pass_info_reply + params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status)
			try {
				response_reply = this.response_json.getJSONArray("replies");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return response_reply;
	}

	/**
	 * uid, vid, longitude, latitude and comment are required keys, and rating is added only when
	 * present. On success the whole parsed reply is returned, otherwise null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject doCheckin(Map<String, Object> map_param) {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("user_id", map_param.get("uid")
				.toString()));
		param.add(new BasicNameValuePair("venue_id", map_param.get("vid")
				.toString()));
		param.add(new BasicNameValuePair("longitude", map_param.get("longitude")
				.toString()));
		param.add(new BasicNameValuePair("latitude", map_param.get("latitude")
				.toString()));
		param.add(new BasicNameValuePair("comment", map_param.get("comment")
				.toString()));
		if (map_param.containsKey("rating"))
			param.add(new BasicNameValuePair("rating", map_param.get("rating")
					.toString()));
		PostConnectService post = new PostConnectService(this.host
				+ this.do_checkin, param, this.global);
		String response = post.responce();

		if (this.checkRespon(response) && this.api_status) {
			return this.response_json;
		}
		return null;
	}

	/**
	 * visitor, uid, latitude and longitude are all required. Returns the user object from the
	 * reply.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject getUserInfo(Map<String, Object> map_param) {
		JSONObject response_user = null;

		String params = "?visitor=" + map_param.get("visitor").toString()
				+ "&user_id=" + map_param.get("uid").toString() + "&latitude="
				+ map_param.get("latitude").toString() + "&longitude="
				+ map_param.get("longitude").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_info + params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_user = this.response_json.getJSONObject("user");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_user;
	}

	/**
	 * latitude is concatenated without toString, so a missing latitude becomes the text "null" in
	 * the URL instead of throwing. The other five keys must be present. Returns user.checkins.
	 */
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public JSONArray getUserCheckins(Map<String, Object> map_param) {
		String params = "?visitor=" + map_param.get("visitor").toString()
				+ "&user_id=" + map_param.get("uid").toString()
				+ "&get_checkins=true&latitude="
				+ map_param.get("latitude") + "&longitude="
				+ map_param.get("longitude").toString() + "&start="
				+ map_param.get("start").toString() + "&count="
				+ map_param.get("count").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_checkins = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject user = this.response_json.getJSONObject("user");
				response_checkins = user.getJSONArray("checkins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_checkins;
	}

	/**
	 * Same query shape as getUserCheckins with get_landlords=true in place of get_checkins;
	 * returns user.landlords.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getUserHandlords(Map<String, Object> map_param) {
		String params = "?visitor=" + map_param.get("visitor").toString()
				+ "&user_id=" + map_param.get("uid").toString()
				+ "&get_landlords=true&latitude="
				+ map_param.get("latitude") + "&longitude="
				+ map_param.get("longitude").toString() + "&start="
				+ map_param.get("start").toString() + "&count="
				+ map_param.get("count").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_landlords = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject user = this.response_json.getJSONObject("user");
				response_landlords = user.getJSONArray("landlords");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_landlords;
	}

	/**
	 * uid, start and count are required. Returns the top-level passes array from the pass
	 * endpoint.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getUserPasses(Map<String, Object> map_param) {
		String params = "?&user_id=" + map_param.get("uid").toString()
				+ "&start=" + map_param.get("start").toString() + "&count="
				+ map_param.get("count").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_pass_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_passes = null;

		if (this.checkRespon(responce) && this.api_status)
			try {
				response_passes = this.response_json.getJSONArray("passes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return response_passes;
	}

	/**
	 * Takes the id as an int and returns the friends array, or null.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getUserFriends(int uid) {
		String params = "?user_id=" + uid;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_friends + params, this.global);
		String responce = httpget.responce();
		JSONArray response_friends = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_friends = this.response_json.getJSONArray("friends");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_friends;
	}

	/**
	 * Adds get_badges=true with no paging. All four keys are required and the result is
	 * user.badges.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getUserBadges(Map<String, Object> map_param) {
		String params = "?visitor=" + map_param.get("visitor").toString()
				+ "&user_id=" + map_param.get("uid").toString()
				+ "&get_badges=true&latitude="
				+ map_param.get("latitude").toString() + "&longitude="
				+ map_param.get("longitude").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_user_info + params, this.global);
		String responce = httpget.responce();
		JSONArray response_badges = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject user = this.response_json.getJSONObject("user");
				response_badges = user.getJSONArray("badges");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return response_badges;
	}

	/**
	 * Takes no parameters; returns the all_geo_badges array, or null.
	 */
	public JSONArray getAllGeoBadges() {
		JSONArray response_badges = null;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_all_geo_badges, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_badges = this.response_json
						.getJSONArray("all_geo_badges");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return response_badges;
	}

	/**
	 * Takes no parameters; returns the rank array, or null.
	 */
	public JSONArray getRank() {
		JSONArray response_rank = null;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_rank, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_rank = this.response_json.getJSONArray("rank");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_rank;
	}

	/**
	 * Takes no parameters; returns the city array, or null.
	 */
	public JSONArray getCity() {
		JSONArray response_city = null;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_city, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_city = this.response_json.getJSONArray("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_city;
	}

	/**
	 * Returns the zone array for the given city_id, or null.
	 */
	public JSONArray getCityZone(int city_id) {
		String params = "?city_id=" + city_id;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_city_zone + params, this.global);
		String responce = httpget.responce();
		JSONArray response_city_zone = null;

		if (this.checkRespon(responce) && this.api_status) {
			try {
				response_city_zone = this.response_json.getJSONArray("zone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_city_zone;
	}

	/**
	 * uid, latitude and longitude are required. Even after checkRespon accepts the reply,
	 * message.text equal to "nodata" (any case) gives null without reading order_history; any
	 * other text reads it.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getUserOrderHistory(Map<String, Object> map_param) {
		JSONArray response_order_history = null;
		String params = "?user_id=" + map_param.get("uid").toString()
				+ "&latitude=" + map_param.get("latitude").toString()
				+ "&longitude=" + map_param.get("longitude").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_order_history + params, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			try {
				JSONObject message = this.response_json
						.getJSONObject("message");
				String message_str = message.getString("text");

				if (!message_str.equalsIgnoreCase("nodata"))
					response_order_history = this.response_json
							.getJSONArray("order_history");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response_order_history;
	}

	/**
	 * Returns the whole parsed reply on success, otherwise null.
	 */
	public JSONObject aboutus() {
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_about, this.global);
		String responce = httpget.responce();

		if (this.checkRespon(responce) && this.api_status) {
			return this.response_json;
		}
		return null;
	}

	/**
	 * uid, title and content are required. Returns true whenever checkRespon accepts the reply;
	 * the body is not read further.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean addUserSuggestion(Map<String, Object> map_param) {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("user_id", map_param.get("uid")
				.toString()));
		param.add(new BasicNameValuePair("title", map_param.get("title")
				.toString()));
		param.add(new BasicNameValuePair("content", map_param.get("content")
				.toString()));
		PostConnectService post = new PostConnectService(this.host
				+ this.user_suggestion, param, this.global);
		String response = post.responce();

		if ((this.checkRespon(response)) && (this.api_status)) {
			return true;
		}
		return false;
	}

	/**
	 * 返回找回密码的用户id，失败时为0
	 */
	public int getPwd(String user_name, String email) {
		// Both values are URL-encoded. The cookie is stored before user.id is read, so a reply
		// lacking the id still replaces the Global cookie while 0 is returned.
		String params = "?user_name=" + URLEncoder.encode(user_name)
				+ "&email=" + URLEncoder.encode(email);
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_pwd + params, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status)) {
			try {
				global.setCookie(this.response_json.getString("cookie"));
				return this.response_json.getJSONObject("user").getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * uid is concatenated without toString, so a missing uid becomes the text "null", while a
	 * missing friend_id throws. Returns the whole reply on success.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject addUserFriend(Map<String, Object> map_param) {
		String params = "?user_id=" + map_param.get("uid") + "&friend_id="
				+ map_param.get("friend_id").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.add_friend + params, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status)) {
			return this.response_json;
		}
		return null;
	}

	/**
	 * Null until some reply has carried message.version.
	 */
	public String getApiVersion() {
		return this.api_version;
	}

	/**
	 * Reflects only the latest call that reached checkRespon.
	 */
	public boolean getApiStatus() {
		return this.api_status;
	}

	/**
	 * other_user_id, name, nick_name and source are all required and joined without URL encoding.
	 * Returns the whole reply, or null.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject registerOtherUser(Map<String, Object> map_param) {
		String params = "?other_user_id="
				+ map_param.get("other_user_id").toString() + "&name="
				+ map_param.get("name").toString() + "&nick_name="
				+ map_param.get("nick_name").toString() + "&source="
				+ map_param.get("source").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.register_other_user + params, this.global);
		String response = httpget.responce();

		if ((this.checkRespon(response)) && (this.api_status)) {
			return this.response_json;
		}
		return null;
	}

	/**
	 * Takes no parameters; returns the whole reply, or null.
	 */
	public JSONObject getNewestVersion() {
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_newest_version, this.global);
		String response = httpget.responce();

		if ((this.checkRespon(response)) && (this.api_status))
			return this.response_json;
		return null;
	}

	/**
	 * Posts data as one field plus each pair parsed from pass_params, and returns the whole reply
	 * on success.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject uploadRealtimeRoute(String data, String pass_params) {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("data", data));
		// pass_params is a "key=value&key=value" string with URL-encoded values; each pair becomes a
		// post field
		String[] parts = pass_params.split("&");
		// For example, "pid=12&name=a%20b" adds pid=12 and name="a b". "flag=" splits into one
		// element because trailing empty strings are dropped, so it is skipped, as is a part with
		// no "=". For "a=b=c", only "b" is kept as the value.
		for (String part : parts) {
			String[] subparts = part.split("=");
			if (subparts.length > 1)
				param.add(new BasicNameValuePair(subparts[0], URLDecoder.decode(subparts[1])));
		}
		PostConnectService post = new PostConnectService(this.host
				+ this.upload_realtime_route, param, this.global);
		String response = post.responce();

		if ((this.checkRespon(response)) && (this.api_status))
			return this.response_json;
		return null;
	}

	/**
	 * Posts data as a single field and returns true only when checkRespon accepts the reply.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean uploadOrderInfo(String data) {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("data", data));
		PostConnectService post = new PostConnectService(this.host
				+ this.upload_order_info, param, this.global);
		String response = post.responce();
		if ((this.checkRespon(response)) && (this.api_status))
			return true;
		return false;
	}

	/**
	 * Does not go through checkRespon, so api_status and response_json keep the values from the
	 * previous call. The result is whatever PostConnectService.uploadSinglePhoto returns.
	 * host_user_id must parse as an int or NumberFormatException is thrown, and src_file_name is
	 * passed as both of the last two arguments.
	 */
	@SuppressWarnings("rawtypes")
	public String uploadSinglePhoto(Map<String, Object> map_param) {
		PostConnectService post = new PostConnectService(this.host
				+ this.upload_single_photo, new ArrayList(), this.global);

		return post.uploadSinglePhoto(
				Integer.parseInt(map_param.get("host_user_id").toString()),
				map_param.get("pass_info_id").toString(),
				map_param.get("src_file_name").toString(),
				map_param.get("src_file_name").toString());
	}

	/**
	 * user_id, pass_info_id and comment are required. The comment text is joined without URL
	 * encoding. Returns the whole reply, or null.
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject addPassComment(Map<String, Object> map_param) {
		String params = "?user_id=" + map_param.get("user_id").toString()
				+ "&pass_info_id=" + map_param.get("pass_info_id").toString()
				+ "&comment=" + map_param.get("comment").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.add_pass_comment + params, this.global);
		String response = httpget.responce();

		if ((this.checkRespon(response)) && (this.api_status))
			return this.response_json;
		return null;
	}

	/**
	 * params is appended straight after the path, so it must begin with "?" and already be
	 * encoded. The result is the literal "success" or "failed".
	 */
	public String addNewVenue(String params) {
		GetConnectService httpget = new GetConnectService(this.host
				+ this.add_new_venue + params, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status))
			return "success";
		return "failed";
	}

	/**
	 * Takes no parameters; returns the venue_types array, or null.
	 */
	public JSONArray getVenuTypes() {
		JSONArray venue_types = null;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_types, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status))
			try {
				venue_types = this.response_json.getJSONArray("venue_types");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return venue_types;
	}

	/**
	 * Like addNewVenue, params must carry its own leading "?". Returns the passes array, or null.
	 */
	public JSONArray getVenuePassInfo(String params) {
		JSONArray passes = null;
		GetConnectService httpget = new GetConnectService(this.host
				+ this.get_venue_pass_info + params, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status))
			try {
				passes = this.response_json.getJSONArray("passes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return passes;
	}

	/**
	 * Returns true only when the reply parses, has a message object with code and version, and
	 * code is not "-1". For {"message":{"code":"0","version":"2"}}, api_version becomes "2",
	 * api_status true and the result true; with code "-1" both become false. A null reply sets
	 * api_status false. Unparseable text, no message key, or a missing code or version returns
	 * false and leaves api_status unchanged.
	 */
	private boolean checkRespon(String responce) {
		boolean status = false;
		if (responce == null)
			this.api_status = false;
		else
			try {
				// Assigned before message is examined, so any reply that parses replaces the
				// previous body, even one later rejected. Unparseable text leaves the old body in
				// place.
				this.response_json = new JSONObject(responce);
				if ((this.response_json != null)
						&& (this.response_json.has("message"))) {
					JSONObject message = this.response_json
							.getJSONObject("message");
					if (message != null) {
						String code = message.getString("code");
						// version is read before code is compared, so a rejected reply still
						// updates api_version. A missing version throws here before api_status is
						// set.
						this.api_version = message.getString("version");
						if (code.equals("-1")) {
							this.api_status = false;
							status = false;
						} else {
							this.api_status = true;
							status = true;
						}
					} else {
						this.api_status = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		return status;
	}

	/**
	 * user_id, venue_id and level are required keys. Returns 1 when checkRespon accepts the reply
	 * and 0 otherwise; the reply body is not read.
	 */
	@SuppressWarnings("rawtypes")
	public int updateVenueLevel(Map<String, Object> map_param) {
		// ?user_id=17&venue_id=1&level=4
		int result_code = 0;
		String params = "?user_id=" + map_param.get("user_id").toString()
				+ "&venue_id=" + map_param.get("venue_id").toString()
				+ "&level=" + map_param.get("level").toString();
		GetConnectService httpget = new GetConnectService(this.host
				+ this.update_venue_level + params, this.global);
		String responce = httpget.responce();

		if ((this.checkRespon(responce)) && (this.api_status))
			result_code = 1;
		return result_code;
	}
}
