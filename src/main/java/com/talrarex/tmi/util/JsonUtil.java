package com.talrarex.tmi.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A row map to JSON text and back. Values go over as they are: a String holding JSON text (a row's "photos")
 * stays that String, so it comes back as the same text.
 */
public class JsonUtil {

    public static String returnJsonForMap(Map map) {
        JSONObject jo = new JSONObject();
        try {
            for (Object key : map.keySet()) {
                jo.put(String.valueOf(key), map.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return jo.toString();
    }

    /** The object's keys and values (nested objects and arrays as org.json values); null when it is no object. */
    public static Map getMapByJsonStr(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, jo.get(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
