package com.miui.whitenoise.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson helper for JSON serialization
 */
public class GsonHelper {

    private static final String TAG = "WhiteNoise:GsonHelper";
    /**
     * A single Gson instance is shared; Gson is thread-safe.
     */
    private static Gson sGson = new Gson();

    public static String toJson(Object src) {
        return sGson.toJson(src);
    }

    /**
     * Sample: fromJson(json, new TypeToken<Product<Apple>>(){}.getType());
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        // Any parse failure is logged and returns null, so callers must null-check the result.
        T result = null;
        try {
            result = sGson.fromJson(json, typeOfT);
        } catch (Exception e) {
            android.util.Log.e(TAG, "fail to decode json", e);
        }
        return result;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = sGson.fromJson(json, classOfT);
        } catch (Exception e) {
            android.util.Log.e(TAG, "fail to decode json", e);
        }
        return result;
    }
}
