package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packs lists of records into a JSON array string and back.
 */
public class JSONUtil {
    private static final String TAG = "JSONUtil";

    public interface JSONClassBase {
        JSONObject packJson();
        void unpackJson(JSONObject json_object);
    }

    /**
     * A record whose packJson() gives null is left out of the array.
     */
    public static String compileArray(List<? extends JSONClassBase> list) {
        JSONArray json_array = new JSONArray();
        for (JSONClassBase item : list) {
            JSONObject json_obj = item.packJson();
            if (json_obj != null) {
                json_array.put(json_obj);
            }
        }
        return json_array.toString();
    }

    /**
     * Builds one T per object of the array; text that is no JSON array gives an empty list.
     */
    public static <T extends JSONClassBase> List<T> parseArray(String json, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        try {
            JSONArray json_array = new JSONArray(json);
            for (int i = 0; i < json_array.length(); i++) {
                JSONObject json_obj = json_array.optJSONObject(i);
                if (json_obj == null) {
                    continue;
                }
                T item = cls.newInstance();
                item.unpackJson(json_obj);
                list.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseArray(): bad JSON array, " + e);
        }
        return list;
    }
}
