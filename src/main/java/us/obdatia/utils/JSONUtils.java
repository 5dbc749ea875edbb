/*
 * Converts JSON text to HashMaps and lists and back. The decoders never throw on malformed text;
 * they log the error and return what they built, so an empty result can mean either empty input or
 * a parse failure.
 */
package us.obdatia.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON to and from the maps and lists the app keeps its data in. Nested objects and arrays stay
 * as org.json values, so their toString() is their JSON text.
 */
public class JSONUtils {
	private final static String LOG_TAG = "Log_JSONUtils";

	/**
	 * Bad text throws in the constructor before any put, so the map comes back empty.
	 */
	public static Map<String, Object> decodeJSONObject(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = obj.get(key);
				// JSONObject.NULL becomes Java null, so callers never see the sentinel.
				map.put(key, value == JSONObject.NULL ? null : value);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "decodeJSONObject错误: " + e.getMessage());
		}
		return map;
	}

	public static Map<String, String> decodeJSONString(String json) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : decodeJSONObject(json).entrySet()) {
			// Values flatten through toString(): 10 becomes "10", true becomes "true", and a
			// nested array becomes its JSON text.
			map.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		return map;
	}

	public static Object decodeOneJSONProperty(String json, String key) {
		// Null comes back alike for a missing key, a JSON null or unparsable text.
		return decodeJSONObject(json).get(key);
	}

	/** A null list gives an empty array. */
	public static String encodeJSONArray(List<Map<String, Object>> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Map<String, Object> map : list) {
				array.put(new JSONObject(map));
			}
		}
		return array.toString();
	}

	public static List<Map<String, Object>> decodeJSONArrayAsMapList(String json) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				// A non-object element throws here, keeping the maps added before it.
				list.add(decodeJSONObject(array.getJSONObject(i).toString()));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "decodeJSONArrayAsMapList错误: " + e.getMessage());
		}
		return list;
	}
}
