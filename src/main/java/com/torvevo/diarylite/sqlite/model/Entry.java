/*
 * Holds one diary entry with its photo paths, optional location and mood ids, orders entries by
 * date and turns them into JSON. The constructor makes both lists non-null, so toJSON can call
 * size on them without a check. id and weather are not written to the JSON.
 */
package com.torvevo.diarylite.sqlite.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry implements Comparable<Entry> {

	public long id;
	public String title;
	public boolean isPrivate;
	public String entry;
	public long date;
	public long weather;
	public ArrayList<String> listPhotos;
	public Location location;
	public ArrayList<Long> moods;

	public Entry () {
		listPhotos = new ArrayList<String>();
		location = null;
		moods = new ArrayList<Long>();
	}
	
	@Override
	public int compareTo(Entry obj) {
		// Ascending by date, so a date of 100 sorts before 200.
		return Long.compare(date, obj.date);
	}
	
	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		JSONArray jsonArray = null;
		
		try {
			
			object.put("title", title);
			object.put("entry", entry);
			object.put("isPrivate", isPrivate);
			object.put("date", date);
			
			// With org.json, putting null removes the key, so an empty list or missing location
			// leaves those keys out of the object.
			if(listPhotos.size() != 0) {
				jsonArray = new JSONArray();
				for (String p : listPhotos)
					jsonArray.put(p);
				object.put("listPhotos", jsonArray);
			} else
				object.put("listPhotos", null);
			
			if(location == null) {
				object.put("latitude", null);
				object.put("longitude", null);
				object.put("address", null);
			} else {
				object.put("latitude", location.latitude);
				object.put("longitude", location.longitude);
				object.put("address", location.address);
			}
			
			if(moods.size() != 0) {
				jsonArray = new JSONArray();
				for (Long m : moods)
					jsonArray.put(m);
				
				object.put("moods", jsonArray);
			} else 
				object.put("moods", null);
			

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	
}
