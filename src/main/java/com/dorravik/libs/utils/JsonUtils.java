package com.dorravik.libs.utils;

public class JsonUtils {

    public static <T> String toJson(T bean) {
        String result = "";
        b.b.a.f gson = new b.b.a.g().b();
        // A null bean yields "".
        if (bean != null)
            result = gson.q(bean, bean.getClass());
        return result;
    }

    public static <T> T fromJson(String json, Class<T> classSet) {
        T result = null;
        try {
            b.b.a.f gson = new b.b.a.g().b();
            result = gson.i(json, classSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
