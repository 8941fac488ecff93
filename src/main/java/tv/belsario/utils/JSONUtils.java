package tv.belsario.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	private final static String LOG_TAG = JSONUtils.class.getCanonicalName();
	
	/**
	 * Builds a new JSONObject whose keys are the keys of the given object prefixed
	 * with a name and a delimiter, converted to upper case.
	 * @param prefix The prefix to put before each key
	 * @param delimiter The delimiter between prefix and key
	 * @param jsonObject The source object, may be null
	 * @return A new JSONObject with the prefixed keys
	 */
	public static JSONObject prefixAttributeKeysWith(String prefix, String delimiter, JSONObject jsonObject) {

		JSONObject newJsonObject = new JSONObject();

		if (jsonObject != null) {

			Iterator<String> keys = jsonObject.keys();
			// A key whose put fails is logged and skipped, and the rest are still copied. For
			// example, prefix "a", delimiter "_" and key "b" give "A_B".
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					newJsonObject.put(String.format("%s%s%s", prefix, delimiter, key).toUpperCase(Locale.US), jsonObject.opt(key));
				} catch (Exception e) {
					Logger.e(LOG_TAG, "Error prefixing attribute keys : " + e.getLocalizedMessage());
				}
			}
		}

		return newJsonObject;
	}

	public static JSONObject serialize(HashMap<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		Iterator<String> keys = map.keySet().iterator();
		String key;
		try {
			while (keys.hasNext()) {
				key = keys.next();
				jsonObject.put(key, map.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static HashMap<String, String> deserialize(String jsonString) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> keys = jsonObject.keys();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				// getString throws on a null value, and that ends the loop. The keys read so far
				// are kept and the rest are dropped.
				map.put(key, jsonObject.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static JSONObject merge(JSONObject orig, JSONObject toMergeIn) {
		JSONObject newJSONObject;
		try {
			// Copying through toString means orig is not modified. On a JSON error the original
			// orig object itself is returned, unmerged.
			newJSONObject = new JSONObject(orig.toString());
			Iterator<String> keys = toMergeIn.keys();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				// Keys from toMergeIn overwrite keys of the same name in orig.
				newJSONObject.put(key, toMergeIn.get(key));
			}
		} catch (JSONException e) {
			newJSONObject = orig;
			e.printStackTrace();
		}
		return newJSONObject;
	}
	
	/**
	 * To convert a list to a Json Array object
	 * @param objects The values to put into the array
	 * @return A JSONArray holding the values in list order
	 */
	public static JSONArray toJSONArray(ArrayList<Long> objects) {
		JSONArray jsonArray = new JSONArray();
		for (Long object : objects) {
			jsonArray.put(object);
		}
		return jsonArray;
	}

	/**
	 * Flattens the source JSONObject into the target JSONObject.
	 * For example, given a source JSONObject of...
	 * <pre>
	 * {
	 *   "KEY1": "STRING1",
	 *   "KEY2": {
	 *     "KEY3": "STRING3"
	 *   }
	 * }
	 * </pre>
	 * Will add the following keys into the target JSONObject:
	 * <ul>
	 *   <li>KEY1</li>
	 *   <li>KEY2.KEY3</li>
	 * </ul>
	 *
	 * @param key The key prefix for the source's keys, or null/empty for none
	 * @param source The source JSONObject that will be flattened into the target JSONObject
	 * @param target The target JSONObject that keys will be added to after being flattened
	 * @throws JSONException if a value cannot be put into the target
	 */
	public static void flatten(String key, JSONObject source, JSONObject target) throws JSONException {
		Iterator<String> jsonObjectIterator = source.keys();
		while (jsonObjectIterator.hasNext()) {
			String jsonObjectKey = jsonObjectIterator.next();
			// A null or empty key means there is no prefix. Nested keys are joined with ".", so
			// the key "b" inside "a" becomes "a.b".
			String flattenedKey = key != null && !key.isEmpty() ? key + "." + jsonObjectKey : jsonObjectKey;
			// Only JSONObject values recurse. Arrays and other values are put into target as they
			// are.
			if (source.opt(jsonObjectKey) instanceof JSONObject) {
				flatten(flattenedKey, (JSONObject) source.opt(jsonObjectKey), target);
			} else {
				target.put(flattenedKey, source.opt(jsonObjectKey));
			}
		}
	}

	/**
	 * Returns the value for a given poly key path. Poly key paths are String keys delimited by a
	 * period. For example, if we have a JSONObject as follows,
	 * <pre>
	 * {
	 *   "rootKey": {
	 *     "childKey": {
	 *        "INNER_MOST_KEY": "value"
	 *     }
	 *   }
	 * }
	 * </pre>
	 * valueForKeyPath() will return "value" if you pass in
	 * the JSONObject and a key path of "rootKey.childKey.INNER_MOST_KEY".
	 * If an intermediate value is a JSONArray, its first element is used.
	 *
	 * @param jsonObject The JSONObject to return a value from
	 * @param keyPath A poly key path
	 * @return A value for the given key path. If no value exists, null is returned.
	 */
	public static Object valueForKeyPath(JSONObject jsonObject, String keyPath) {
		List<String> keys = Arrays.asList(keyPath.split("\\."));
		return JSONUtils.valueForKeyPath(jsonObject, keys, 0);
	}

	private static Object valueForKeyPath(JSONObject jsonObject, List<String> keys, int index) {
		Object value = null;
		// An index outside the key list is logged and gives null.
		if (index >= 0 && index <= keys.size() - 1) {
			if (index == keys.size() - 1) {
				value = jsonObject.opt(keys.get(index));
			} else if (jsonObject.has(keys.get(index))) {
				value = jsonObject.opt(keys.get(index));
				if (value != null) {
					if (value instanceof JSONArray) {
						// For an array, only its first element is followed. An empty array gives
						// null here.
						value = ((JSONArray) value).opt(0);
					}
					// An intermediate value that is not a JSONObject gives null.
					value = value instanceof JSONObject ? JSONUtils.valueForKeyPath((JSONObject) value, keys, index + 1) : null;
				}
			}
		} else {
			Logger.e(LOG_TAG, "No value found at the index = " + index + " in the keys = "
					+ Arrays.toString(keys.toArray()));
		}
		return value;
	}
}
