/*
 * Fetches venue data from the server API and turns the JSON into a VenueInfo object or into
 * string-keyed maps that the list adapters read by fixed keys such as list_id and list_title. For
 * nearby venues, menus and venue types it reads the LocalStorageDBHelper cache first, falls back
 * to the API, writes the API result back and then closes the helper. Every method that talks to
 * the server gets the API from the Global application object, so the Context must belong to an
 * application whose Application class is Global. On a JSONException most methods print the trace
 * and return null; getNearVenues instead returns the rows built so far, and getVenueType skips
 * only the bad entry.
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

public class Venue {
	/**
	 * Used for the API lookup, for resource and string lookups and for opening the database
	 * helper.
	 */
	private Context context;
	
	public Venue(Context context)
	{
		this.context = context;
	}

	//获得venueInfo
	public VenueInfo getVenueInfo(int uid, int venue_id)
	{
		// Stays null unless the response carries an "id" key and every field below parses.
		VenueInfo vi = null;
		
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		Map<String,Object> map_param = new HashMap<String, Object>();
		
		map_param.put("uid", uid);
		map_param.put("vid", venue_id);
		
		JSONObject json = api.getVenueInfo(map_param);
		
		if ( json != null && json.has("id"))
		{
			vi = new VenueInfo();
			UserInfo ui = new UserInfo();
			
			// The id comes from the requested venue_id, not from the response.
			vi.setId(venue_id);
			try
			{
				vi.setName(json.getString("name"));
				vi.setAddress(json.getString("address"));
				vi.setPhone(json.getString("phone_number"));
				vi.setNumCheckin(json.getInt("num_checkin"));
				vi.setNumMenu(json.getInt("num_menu"));
				vi.setLat(json.getDouble("latitude"));
				vi.setLon(json.getDouble("longitude"));
				
				vi.setNumNearGame(10);
				vi.setNumPassing(json.getInt("num_pass"));
				
				// A host_user_id of "0" means no landlord. Android's getString turns a JSON number
				// into its text, so a numeric 0 also matches.
				if ( json.getString("host_user_id").equals("0") )
				{
					vi.setLandlord(null);
				}
				else
				{
					ui.setId(json.getInt("host_user_id"));

					// getJSONObject throws when host_info is missing rather than returning null,
					// so a missing host_info ends in the catch and the whole result becomes null.
					if ( json.getJSONObject("host_info") != null)
					{
						ui.setName(json.getJSONObject("host_info").getString("name"));
						ui.setUserIconUrl(json.getJSONObject("host_info").getString("icon"));
						ui.setSex(json.getJSONObject("host_info").getInt("sex"));
						
						// Sex 0 selects icon_male and any other value selects icon_female.
						String icon_name = "icon_female";
						if ( json.getJSONObject("host_info").getInt("sex") == 0 )
							icon_name = "icon_male";
						
						// A fully qualified "package:drawable/name" string is resolved with null
						// type and package, and getIdentifier gives 0 when no such drawable
						// exists.
						int icon = context.getResources().getIdentifier(
								context.getPackageName()+":drawable/" + icon_name,
								null, null
								);
						
						ui.setIcon(icon);
						vi.setLandlord(ui);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				vi = null;
			}
		}
		else
		{
			vi = null;
		}
		
		return vi;
		
	}
	
	public List<Map<String, Object>> getNearVenues(Map<String, Object> map_param)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		LocalStorageDBHelper dbhelper = new LocalStorageDBHelper(context);
		
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONArray json_venues = null;
		
		// map_param must hold "start". The cache is only read for the first page (start 0), so
		// later pages always come from the API.
		if ( Integer.valueOf(map_param.get("start").toString()) == 0)
			json_venues = dbhelper.GetNearVenue(map_param);
		
		// A missing or empty cache result falls back to the API, and that result is saved to the
		// cache for the next first-page request.
		if (json_venues == null || json_venues.length() == 0)
		{
			json_venues = api.getVenues(map_param);
			
			dbhelper.SaveVenue(json_venues);
		}
		
		dbhelper.close();
		
		// Unlike the other list methods, no data gives an empty list here, not null.
		if (json_venues == null || json_venues.length() <= 0)
			return list;
		
		String distance_meta = context.getString(R.string.app_distance_meta);
		String level_meta = context.getString(R.string.app_level);
		
		try
		{
			for (int i = 0; i < json_venues.length(); i++)
			{
				JSONObject row = json_venues.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				// The row image is chosen from the venue type: type 3, for example, resolves
				// drawable v_3.
				int list_img = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+"v_"+row.getInt("type"), null, null);
				
				int has_card = row.getInt("has_card");
				int has_menu = row.getInt("has_menu");
				
				map.put("list_img", list_img);
				
				// The key is stored with a null value when the venue has no card, so callers can
				// test get("list_card") != null to decide whether to show the card button.
				if ( has_card == 1 )
				{
					int list_card = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+"icon_yagao", null, null);
					map.put("list_card", list_card);
				}
				else
					map.put("list_card", null);
				
				if ( has_menu == 1 )
				{
					int list_menu = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+"btn_venue_menu", null, null);
					map.put("list_menu", list_menu);
				}
				else
					map.put("list_menu", null);
				
				map.put("list_id", row.getInt("id"));
				
				map.put("list_title", row.getString("name"));
				
				map.put("list_info", row.getString("address"));
				
				// The distance text gets the localized suffix appended, e.g. "120" plus
				// app_distance_meta.
				map.put("list_other", row.getString("distance") + distance_meta);
				
				map.put("list_phone", row.getString("phone_number"));
				map.put("list_latitude",row.getString("latitude"));
				map.put("list_longitude",row.getString("longitude"));
				// The level is prefixed with app_level. VenueListAdapter hides the level when this
				// text equals app_level followed by "0".
				map.put("list_level", level_meta + row.getString("level"));
				
				list.add(map);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Returns null, not an empty list, when the API gives nothing.
	 */
	public List<Map<String, Object>> getVenueCheckin(Map<String, Object> map_param)
	{
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONArray json_checkins = api.getVenueCheckins(map_param);
		
		if (json_checkins == null || json_checkins.length() <= 0)
			return null;
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		try
		{
			for (int i = 0; i < json_checkins.length(); i++)
			{
				JSONObject row = json_checkins.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("list_id", row.get("user_id").toString());
				
				// list_img is only put when the icon text is non-empty; otherwise the key is
				// absent from the row.
				if ( row.get("user_icon").toString().length() > 0 )
					map.put("list_img", row.get("user_icon").toString());
				
				map.put("list_sex", row.get("sex").toString());
				map.put("list_user", row.get("user_name").toString());
				map.put("list_comment", row.get("comment").toString());
				map.put("list_rating", row.get("rating").toString());
				map.put("list_overtime", row.get("create_time").toString());
				
				list.add(map);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}


	public List<Map<String, Object>> getVenuePassing(Map<String, Object> map_param)
	{
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONArray json_passes = api.getVenuePasses(map_param);
		
		if (json_passes == null || json_passes.length() <= 0)
			return null;
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		try
		{
			for (int i = 0; i < json_passes.length(); i++)
			{
				JSONObject row = json_passes.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				// Every pass row gets the same icon_star drawable.
				int icon = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+"icon_star", null, null);
				
				map.put("list_id", row.get("user_id").toString());
				
				
				map.put("list_img", icon);
				map.put("list_user", row.get("user_name").toString());
				
				
				map.put("list_overtime", row.get("create_time").toString());
				
				list.add(map);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}	

	
	public List<Map<String, Object>> getVenueNearGame(int vid, int page, int num)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for (int i = 1; i < 20; i++)
		{
			
			Map<String, Object> map = new HashMap<String, Object>();
			
			int list_img = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+"icon_game_default", null, null);
			
			int list_id = i;
			map.put("list_id", list_id);
			map.put("list_img", list_img);
			map.put("list_title", "游戏名称--" + i);
			map.put("list_distance", i*10 + "米");
			
			
			list.add(map);
		}
		
		return list;
	}
	
	/**
	 * Reads the menu from the cache keyed by map_param. Only a null cache result, not an empty
	 * one, triggers the API call and cache save.
	 */
	public Map<String, Object> getVenueMenu(Map<String, Object> map_param)
	{
		LocalStorageDBHelper dbhelper = new LocalStorageDBHelper(context);
		
		Map<String, Object> map =  new HashMap<String, Object>();
		
		API api = ((Global)context.getApplicationContext()).getAPI(context);

		JSONObject json = dbhelper.GetMenu(map_param);

		if (json == null)
		{
			json = api.getVenueMenues(map_param);
			
			dbhelper.SaveMenu(json);
		}
		
		dbhelper.close();
		
		// The result has "venue" (name, phone, latitude, longitude) and "menues", a list of
		// {list_type, list_value}, where list_value is a list of {list_id, list_name, list_price,
		// list_url}.
		if (json != null && json.has("id"))
		{

			Map<String, Object> map_venueinfo = new HashMap<String, Object>();
			
			try
			{
				map_venueinfo.put("name", json.getString("name"));
				map_venueinfo.put("phone", json.getString("phone_number"));
				map_venueinfo.put("latitude", json.getString("latitude"));
				map_venueinfo.put("longitude", json.getString("longitude"));
				
				ArrayList<HashMap<String, Object>> list =new ArrayList<HashMap<String,Object>>();
				
				// getJSONArray throws when "menues" or a row's "sub_menues" is missing, which
				// makes the whole result null.
				JSONArray json_menues = json.getJSONArray("menues");
				
				if (json_menues != null && json_menues.length() > 0)
				{
					for (int i = 0; i < json_menues.length(); i++)
					{
						JSONObject row = json_menues.getJSONObject(i);
						
						HashMap<String, Object> map_menu_type = new HashMap<String,Object>();
						map_menu_type.put("list_type", row.getString("menu_type"));
				
						ArrayList<HashMap<String, Object>> list_menu_value = new ArrayList<HashMap<String,Object>>();

						JSONArray json_menu_list = row.getJSONArray("sub_menues");
						
						if ( json_menu_list != null && json_menu_list.length() > 0)
						{
							for (int j = 0; j < json_menu_list.length(); j++)
							{
								JSONObject row_menu = json_menu_list.getJSONObject(j);
								
								HashMap<String, Object> map_menu_value = new HashMap<String,Object>();
								map_menu_value.put("list_id",row_menu.getString("menu_id"));
								map_menu_value.put("list_name",row_menu.getString("menu_name"));
								map_menu_value.put("list_price",row_menu.getString("menu_price"));
								map_menu_value.put("list_url",row_menu.getString("menu_url"));
								list_menu_value.add(map_menu_value);
							}
							
						}
						
						map_menu_type.put("list_value",list_menu_value);
						list.add(map_menu_type);
					}
				}
				
				map.put("venue", map_venueinfo);
				
				map.put("menues", list);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				map = null;
			}
		}
		else
		{
			map = null;
		}
		
		return map;
	}
	

	/**
	 * Always asks the API; there is no cache step. The result holds both "yagao" and "yacol" keys,
	 * each null when that discount is absent.
	 */
	public Map<String, Object> getVenueCards(Map<String, Object> map_param)
	{
		
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONObject json = api.getVenueDiscount(map_param);
		
		Map<String, Object> map =  new HashMap<String, Object>();
		
		if (json != null )
		{
			try
			{
				// "discounts" and both of its keys must exist, or the exception path returns null.
				JSONObject discount = json.getJSONObject("discounts");
				
				String yagao_discount = null;
				
				Map<String, Object> map_yacol = null;
						
				// A JSON null read through getString comes back as the text "null", so this
				// compare detects an absent discount.
				if (!discount.getString("yagao").toString().equals("null"))
				{
					yagao_discount = discount.getString("yagao").toString();
				}
				
				if (!discount.getString("yacol").toString().equals("null"))
				{
					JSONObject yacol_discount = discount.getJSONObject("yacol");
					
					map_yacol = new HashMap<String, Object>();
					
					map_yacol.put("consumption_item", yacol_discount.getString("consumption_item"));
					map_yacol.put("public_price", yacol_discount.getString("public_price"));
					map_yacol.put("cq_card_price", yacol_discount.getString("cq_card_price"));
					map_yacol.put("silver_card_price", yacol_discount.getString("silver_card_price"));
					map_yacol.put("gold_card_price", yacol_discount.getString("gold_card_price"));
					map_yacol.put("vip_card_price", yacol_discount.getString("vip_card_price"));
					map_yacol.put("consumption_type", yacol_discount.getString("consumption_type"));
				}
				
				map.put("yagao", yagao_discount);
				map.put("yacol", map_yacol);
				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				map = null;
			}
		}
		else
		{
			map = null;
		}
		
		return map;
	}	
	
	
	/**
	 * pid, start and count go straight to the API as the paging window. Returns null when nothing
	 * comes back.
	 */
	public List<Map<String, Object>> getVenuePassInfoReply(int pid, int start, int count)
	{
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONArray json_comments = api.getVenuePassInfoReply(pid, start, count);
		
		if (json_comments == null || json_comments.length() <= 0)
			return null;
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		try
		{
			for (int i = 0; i < json_comments.length(); i++)
			{
				JSONObject row = json_comments.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				// Values are read with get().toString(), so a JSON null becomes the text "null".
				// VenueCommentListAdapter checks for this text on the icon, comment and photo
				// fields.
				map.put("list_id", row.get("id").toString());
				
				map.put("list_sex", row.get("sex").toString());
				
				map.put("list_user_icon_url", row.get("user_icon_url").toString());
				map.put("list_user_name", row.get("user_name").toString());
				
				map.put("list_overtime", row.get("reply_time").toString());
				
				map.put("list_comment", row.get("comment").toString());
				
				map.put("list_photo_url", row.get("url").toString());
				
				list.add(map);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}	
	
	//获取场馆类型
	public List<String> getVenueType()
	{
		LocalStorageDBHelper dbhelper = new LocalStorageDBHelper(context);
		
		List<String> list = new ArrayList<String>();
		// Index 0 is always the localized prompt, and the type descriptions from the cache or the
		// server follow it from index 1.
		list.add(context.getResources().getString(R.string.app_venue_type));
		
		API api = ((Global)context.getApplicationContext()).getAPI(context);
		
		JSONArray venueTypes = dbhelper.GetVenueType();
		
		// An empty cache falls back to the API, and the result is saved for later calls.
		if (venueTypes.length() == 0)
		{
			venueTypes = api.getVenuTypes();
			dbhelper.SaveVenueType(venueTypes);
		}
		
		dbhelper.close();
		
		// If the API returns null, the whole method returns null even though the prompt was
		// already added.
		if (venueTypes != null)
		{
			int i = 0;

			for ( ;i < venueTypes.length(); i++)
			{
				// Each entry is parsed on its own, so one bad entry is skipped and the rest are
				// still added.
				try
				{
					JSONObject obj = venueTypes.getJSONObject(i);
					
					String name = obj.getString("description");
					
					list.add(name);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
			return null;
		
		return list;
	}

	/**
	 * The localized prompt comes first, followed by two fixed card names.
	 */
	public List<String> getVenueCardType()
	{
		List<String> list = new ArrayList<String>();
		list.add(context.getResources().getString(R.string.app_card_type));
		list.add("雅高卡");
		list.add("雅酷卡");
		
		return list;
	}

	/**
	 * A fixed list of four city names, with no prompt entry.
	 */
	public List<String> getVenueCity()
	{
		List<String> list = new ArrayList<String>();
		list.add("北京");
		list.add("上海");
		list.add("广州");
		list.add("深圳");
		
		return list;
	}
}
