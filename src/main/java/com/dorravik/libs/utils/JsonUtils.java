package com.dorravik.libs.utils;

public class JsonUtils {

    public static <T> String toJson(T bean) {
        String result = "";
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        // A null bean yields "".
        if (bean != null)
            result = gson.toJson(bean, bean.getClass());
        return result;
    }

    public static <T> T fromJson(String json, Class<T> classSet) {
        T result = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
            result = gson.fromJson(json, classSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
