package com.sylelor.sdk.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {

    /**
     * The JSON text as plain Java values: a mutable Map for an object, a List for an array, else the
     * String, Number or Boolean (null for JSON null and for text that is no JSON).
     */
    public static Object JSONDecode(String json) {
        try {
            return toJava(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Maps, lists, arrays and plain values as JSON text.
     */
    public static String JSONEncode(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }

    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        } else if (json == JSONObject.NULL) {
            return null;
        }
        return json;
    }
}
