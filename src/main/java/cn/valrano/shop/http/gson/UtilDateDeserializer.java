/*
 * Gson reader for Date that accepts either epoch milliseconds or text in the shared PATTERN.
 */
package cn.valrano.shop.http.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a Date from "yyyy-MM-dd HH:mm:ss" text or from epoch milliseconds.
 */
public class UtilDateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Numbers are read as epoch milliseconds; an object or array value makes
        // getAsJsonPrimitive throw.
        if (json.getAsJsonPrimitive().isNumber()) {
            return new Date(json.getAsLong());
        }
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
            // device's default time zone applies.
            return new SimpleDateFormat(UtilDateSerializer.PATTERN).parse(json.getAsString());
        } catch (ParseException e) {
            // Bad text comes out as Gson's JsonParseException.
            throw new JsonParseException(e);
        }
    }
}
