/*
 * Builds Gson instances with custom Date handling and HTML escaping turned off, and wraps
 * JSON-to-object parsing so that a failure comes back as null instead of an exception.
 */
package cn.valrano.shop.http.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.Date;

public class GsonUtils {

    /**
     * 获取gson实例，注册时间解析
     */
    public static Gson create() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new UtilDateSerializer()).setDateFormat(DateFormat.LONG);
        gsonBuilder.registerTypeAdapter(Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG);
        // 不把HTML字符转义成实体
        gsonBuilder.disableHtmlEscaping();
        return gsonBuilder.create();
    }

    /**
     * 将json字符串映射成java类
     *
     * @param jsonStr json格式字符串
     * @param tClass  要转换成的java类
     * @return 返回指定的java类
     */
    public static <T> T fromJson(String jsonStr, Class<T> tClass) {
        try {
            // A new Gson is built on every call; malformed JSON or a type mismatch is logged and
            // turned into null, the same result Gson gives for a null input, so callers cannot
            // tell the two apart.
            return create().fromJson(jsonStr, tClass);
        } catch (Exception e) {
            Log.e("GsonUtils:", "gson 转换异常");
            return null;
        }
    }

}
