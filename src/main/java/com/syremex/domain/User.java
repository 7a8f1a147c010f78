/*
 * Loads a user's profile, check-ins, passes, order history, landlord venues, friends, nearby
 * check-ins and badges through the application's API object, and converts each JSON reply into a
 * UserInfo, a list of maps for list views, or a list of ImageAndText. Every method gets the API
 * from the Global application, calls one endpoint, and parses the reply. Each list method returns
 * an empty list when the reply is null or empty, builds one entry per array element, and returns
 * null if any element fails to parse. Drawable ids are looked up by name at runtime. The only
 * state shared between calls is the Context passed to the constructor.
 */
package com.syremex.domain;

import android.content.Context;

import com.syremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Used for the API lookup, resource identifiers and string resources; it is set once in the
	 * constructor and kept for the object's lifetime.
	 */
	private Context context;

	public User(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns null when the reply is null, has no "id", or lacks a required key such as "name",
	 * "sex" or "email". The count keys are optional. For example, a reply without "num_games" and
	 * "num_order" yields a numGame of 1 and a numOrder of 0.
	 */
	public UserInfo getUserInfo(int uid, int visitor) {
		API api = ((Global) context.getApplicationContext()).getAPI(context);

		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("uid", uid);
		map_param.put("visitor", visitor);

		Common com = new Common(context);
		// Both coordinates are sent as strings, so the location map must contain "lat" and "lon"
		// entries, because toString is called on them directly.
		map_param.put("latitude", com.getLocation().get("lat").toString());
		map_param.put("longitude", com.getLocation().get("lon").toString());
		JSONObject json = api.getUserInfo(map_param);

		// A reply without "id" is treated as no such user.
		if (json == null || !json.has("id"))
			return null;

		UserInfo userInfo;
		int num_order;
		int num_handlords;
		int num_venue_badages;
		int num_checkins;
		int num_friends;
		int num_passing;
		int num_game;

		try {
			userInfo = new UserInfo();
			// The id comes from the uid argument, not from the reply's "id".
			userInfo.setId(uid);
			userInfo.setName(json.getString("name"));

			String iconSex = "";
			// A sex of 0 selects the male icon and any other value selects the female one. Sex
			// itself is not stored, because setSex is never called here.
			if (json.getInt("sex") == 0)
				iconSex = "icon_male";
			else
				iconSex = "icon_female";
			// getIdentifier resolves the drawable by name and returns 0 if no such resource
			// exists.
			int iconId = context.getResources().getIdentifier(
					context.getPackageName() + ":drawable/" + iconSex,
					null, null);
			userInfo.setIcon(iconId);

			userInfo.setUserIconUrl(json.getString("user_icon_url"));
			// The nick is filled from the same "name" key as the name.
			userInfo.setNick(json.getString("name"));
			userInfo.setRelation(json.getInt("is_friend"));
			userInfo.setLevel(json.getInt("rank_id"));
			userInfo.setScore(json.getInt("score"));
			userInfo.setRankIconUrl(json.getString("rank_icon_url"));
			userInfo.setPhone(json.getString("phone_number"));
			userInfo.setMail(json.getString("email"));

			// Absent count keys fall back to 0, except "num_games", which falls back to 1. The
			// server key "num_host" feeds the landlord count.
			num_order = json.has("num_order") ? json.getInt("num_order") : 0;
			num_handlords = json.has("num_host") ? json.getInt("num_host") : 0;
			num_venue_badages = json.has("num_badge") ? json
					.getInt("num_badge") : 0;
			num_checkins = json.has("num_checkin") ? json.getInt("num_checkin")
					: 0;
			num_friends = json.has("num_friend") ? json.getInt("num_friend")
					: 0;
			num_passing = json.has("num_pass") ? json.getInt("num_pass") : 0;
			num_game = json.has("num_games") ? json.getInt("num_games") : 1;

			userInfo.setNumOrder(num_order);
			userInfo.setNumLandlord(num_handlords);
			userInfo.setNumBadge(num_venue_badages);
			userInfo.setNumCheckin(num_checkins);
			userInfo.setNumFriends(num_friends);
			userInfo.setNumPassing(num_passing);
			userInfo.setNumGame(num_game);

		} catch (JSONException e) {
			// One missing or mistyped required key discards the whole profile.
			e.printStackTrace();
			return null;
		}

		return userInfo;
	}

	public List<Map<String, Object>> getUserPassing(
			Map<String, Object> map_param) {
		// Each map has the keys pass_info_id (a String), list_id (an int venue id), list_title,
		// list_address and list_overtime. A null or empty reply gives an empty list.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_passes = api.getUserPasses(map_param);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (json_passes != null && json_passes.length() > 0) {
			for (int i = 0; i < json_passes.length(); i++) {
				try {
					JSONObject item = json_passes.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("pass_info_id", item.getString("id"));
					map.put("list_id", item.getInt("venue_id"));
					map.put("list_title", item.getString("venue_name"));
					map.put("list_address", item.getString("address"));
					map.put("list_overtime", item.getString("create_time"));

					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
					// Returning null here drops the entries already parsed, so callers must handle
					// null separately from an empty list.
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 用户签到
	public List<Map<String, Object>> getUserCheckin(
			Map<String, Object> map_param) {
		// Each map has the keys list_img (a drawable id), list_id, list_title, list_info and
		// list_other. A null reply returns early, before the unit string is read.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_checkins = api.getUserCheckins(map_param);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (null == json_checkins) {
			return list;
		}
		// 距离单位
		String distance_meta = context.getString(R.string.app_distance_meta);
		// The distance unit from string resources is appended to each distance. For example, "350"
		// becomes "350" followed by the unit.
		if (json_checkins.length() > 0) {
			for (int i = 0; i < json_checkins.length(); i++) {
				try {
					JSONObject item = json_checkins.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();

					// The icon name is "v_" plus venue_type_id, so type 3 looks up "v_3". An
					// unknown type yields 0.
					int drawableId = context.getResources().getIdentifier(
							context.getPackageName() + ":drawable/v_"
									+ item.getInt("venue_type_id"), null, null);
					map.put("list_img", drawableId);
					map.put("list_id", item.getInt("venue_id"));
					map.put("list_title", item.getString("venue_name"));
					map.put("list_info", item.getString("address"));
					map.put("list_other", item.getString("distance")
							+ distance_meta);

					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 获得用户订单历史
	public List<Map<String, Object>> getUserOrderHistory(
			Map<String, Object> map_param) {
		// The maps use order_* keys. Unlike the check-in and landlord lists, the distance here is
		// kept raw, with no unit suffix.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_orderHistory = api.getUserOrderHistory(map_param);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (json_orderHistory != null && json_orderHistory.length() > 0) {
			for (int i = 0; i < json_orderHistory.length(); i++) {
				try {
					JSONObject item = json_orderHistory.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					// Same runtime lookup by venue type as in the check-in list. A type with no
					// matching drawable gives 0.
					int drawableId = context.getResources().getIdentifier(
							context.getPackageName() + ":drawable/v_"
									+ item.getInt("venue_type_id"), null, null);
					map.put("order_venue_img", drawableId);
					map.put("order_venue_id", item.getInt("venue_id"));
					map.put("order_venue_name", item.getString("name"));
					map.put("order_venue_distance", item
							.getString("distance"));
					map.put("order_time", item.getString("order_time"));

					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 用户作为地主的场所
	public List<Map<String, Object>> getUserHandlord(
			Map<String, Object> map_param) {
		// Each map has list_img, list_card, list_id, list_title, list_info, list_other (distance
		// plus unit) and list_level (level prefix plus level).
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_handlords = api.getUserHandlords(map_param);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (null == json_handlords) {
			return list;
		}
		// 距离单位
		String distance_meta = context.getString(R.string.app_distance_meta);
		if (json_handlords.length() > 0) {
			// The level prefix string is read only when there is at least one venue.
			String level_meta = context.getString(R.string.app_level);
			for (int i = 0; i < json_handlords.length(); i++) {
				try {
					JSONObject item = json_handlords.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					int drawableId = context.getResources().getIdentifier(
							context.getPackageName() + ":drawable/v_"
									+ item.getInt("venue_type_id"), null, null);
					// A has_card of 1 stores the icon_yagao drawable id under list_card. Any other
					// value stores null, so the key is always present.
					int hasCard = item.getInt("has_card");

					map.put("list_img", drawableId);
					if (hasCard == 1) {
						int drawableId2 = context.getResources().getIdentifier(
								context.getPackageName() + ":drawable/icon_yagao",
								null, null);
						map.put("list_card", drawableId2);
					} else {
						map.put("list_card", null);
					}
					// list_id comes from "id" here, whereas the other venue lists use "venue_id".
					map.put("list_id", item.getInt("id"));
					map.put("list_title", item.getString("name"));
					map.put("list_info", item.getString("address"));
					map.put("list_other", item.getString("distance")
							+ distance_meta);
					map.put("list_level", level_meta
							+ item.getString("level"));

					list.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 获得用户好友信息
	public List<Map<String, Object>> getUserFriends(int uid) {
		// The friends endpoint takes the uid directly instead of a parameter map.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_friends = api.getUserFriends(uid);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (null == json_friends) {
			return list;
		}

		if (json_friends.length() > 0) {
			for (int i = 0; i < json_friends.length(); i++) {
				try {
					JSONObject item = json_friends.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					// item.get throws JSONException when "icon" is missing, which makes the whole
					// method return null. An empty icon string leaves list_img absent from the
					// map.
					if (item.get("icon").toString().length() > 0)
						map.put("list_img", item.get("icon")
								.toString());
					// Sex is stored as a String because UserListAdapter casts it to String and
					// parses it to choose the fallback icon.
					map.put("list_sex", item.get("sex").toString());
					map.put("list_id", item.getInt("id"));
					map.put("list_name", item.getString("name"));
					// The level and counters are stored as Strings because the adapter casts each
					// bound value to String before setting text.
					map.put("list_level", item.getString("rank_id"));
					map.put("list_handlord", item.getString("num_host"));
					map.put("list_badge", item.getString("num_badge"));
					map.put("list_integration", item.getString("acc_score"));

					list.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 签到列表
	public List<Map<String, Object>> getNearCheckin(Map<String, Object> map_param) {
		// Here venue_type and venue_id are read as strings, so list_id is a String in these maps
		// rather than an int.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray checkins = api.getCheckins(map_param);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (checkins != null && checkins.length() > 0) {

			for (int i = 0; i < checkins.length(); i++) {
				try {
					JSONObject myObject = checkins.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					int drawableId = context.getResources()
							.getIdentifier(
									context.getPackageName() + ":drawable/v_"
											+ myObject.getString("venue_type"),
									null, null);
					map.put("list_img", drawableId);
					map.put("list_id", myObject.getString("venue_id"));
					map.put("list_user", myObject.getString("user_name"));
					map.put("list_venue", myObject.getString("venue_name"));
					map.put("list_overtime",
							myObject.getString("create_time"));
					// The distance gets a literal suffix here, not the resource unit that the
					// check-in and landlord lists use.
					map.put("list_distance",
							myObject.getString("distance") + "米");
					map.put("list_address",
							myObject.getString("venue_address"));

					list.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	// 获得用户uid的勋章
	public List<ImageAndText> getUserBadge(Map<String, Object> map_param) {
		// Each badge becomes ImageAndText(id, badge_url, name, ""); the description is always
		// empty.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray json_badge = api.getUserBadges(map_param);
		List<ImageAndText> list = new ArrayList<ImageAndText>();

		if (null == json_badge) {
			return list;
		}

		if (json_badge.length() > 0) {
			int item_badge_id;
			String item_badge_name;
			String item_badge_url;
			String item_badge_desp;
			for (int i = 0; i < json_badge.length(); i++) {
				try {
					JSONObject item = json_badge.getJSONObject(i);

					item_badge_id = item.getInt("id");
					item_badge_url = item.getString("badge_url");
					item_badge_name = item.getString("name");
					item_badge_desp = "";

					list.add(new ImageAndText(item_badge_id, item_badge_url,
							item_badge_name, item_badge_desp));

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	/**
	 * 获得所有rank勋章
	 * 
	 * @return
	 */
	public List<ImageAndText> getAllRankBadges() {
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		// Each rank becomes ImageAndText(id, icon_url, description, text describing how to earn
		// it).
		JSONArray ranks = api.getRank();
		List<ImageAndText> list = new ArrayList<ImageAndText>();

		if (null == ranks) {
			return list;
		}

		if (ranks.length() > 0) {
			String badgeChannel = null;
			for (int i = 0; i < ranks.length(); i++) {
				try {
					JSONObject item = ranks.getJSONObject(i);
					// The earning text is a fixed prefix plus min_score, so "500" gives the prefix
					// followed by 500. A min_score of exactly "0" is replaced by a separate fixed
					// text.
					badgeChannel = "积分达到：" + item.getString("min_score");
					if (item.getString("min_score").equalsIgnoreCase("0")) {
						badgeChannel = "注册后即可获得";
					}

					list.add(new ImageAndText(item.getInt("id"), item
							.getString("icon_url"), item.getString("description"),
							badgeChannel));
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

	/**
	 * 获得所有geo勋章
	 * 
	 * @return
	 */
	public List<ImageAndText> getAllGeoBadges() {
		// The image comes from content_url and the title from badge_name.
		API api = ((Global) context.getApplicationContext()).getAPI(context);
		JSONArray geoBadges = api.getAllGeoBadges();
		List<ImageAndText> list = new ArrayList<ImageAndText>();

		if (null == geoBadges) {
			return list;
		}

		if (geoBadges.length() > 0) {
			// One earning text is shared by every geo badge and is built once, outside the loop.
			String badgeChannel = "在该勋章所述地点附近签到";
			for (int i = 0; i < geoBadges.length(); i++) {
				try {
					JSONObject item = geoBadges.getJSONObject(i);

					list.add(new ImageAndText(item.getInt("id"), item
							.getString("content_url"), item
							.getString("badge_name"), badgeChannel));
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			return list;
		}

		return list;
	}

}
