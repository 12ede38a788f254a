/*
 * Gson writer that turns a Date into text in PATTERN.
 */
package cn.valrano.shop.http.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a Date as the takeaway platform's "yyyy-MM-dd HH:mm:ss" text.
 */
public class UtilDateSerializer implements JsonSerializer<Date> {

    /**
     * UtilDateDeserializer reads this same pattern, so the dates written here parse back.
     */
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Milliseconds are dropped, and the device's default time zone is used.
        return new JsonPrimitive(new SimpleDateFormat(PATTERN).format(src));
    }
}
