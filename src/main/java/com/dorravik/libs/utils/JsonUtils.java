/*
 * Converts objects to and from JSON with a new default Gson on each call. A null bean gives an
 * empty string, and a failed parse prints the stack trace and returns null.
 */
package com.dorravik.libs.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {

    public static <T> String toJson(T bean) {
        String result = "";
        Gson gson = new GsonBuilder().create();
        if (bean != null)
            result = gson.toJson(bean, bean.getClass());
        return result;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            Gson gson = new GsonBuilder().create();
            result = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
