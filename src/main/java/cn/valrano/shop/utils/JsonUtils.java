/*
 * Thin wrappers over fastjson that turn a bean into JSON text and JSON text into an instance of
 * the given class. Callers cast the Object result to that class.
 */
package cn.valrano.shop.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON to beans and back, through the beans' getters and setters; property names are the JSON
 * keys. A String property takes a JSON array or object as its text.
 */
public class JsonUtils {

    public static String beanToJson(Object bean) {
        return JSON.toJSONString(bean);
    }

    /**
     * @return the bean, or null when json is null or empty
     */
    public static Object jsonToBean(String json, Class<?> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
