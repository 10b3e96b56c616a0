/*
 * Converts between JSON and objects with two Jackson 1 ObjectMappers shared by all callers. One
 * uses default settings; the other writes dates as "yyyy-MM-dd HH:mm:ss". Read failures are logged
 * and rethrown unchecked. Write failures are logged, and the method returns null.
 */
package com.weibo.platform.commons.reload.confs;

import cn.sina.api.commons.util.ApiLogger;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectMapper mapperFormat = new ObjectMapper();

    static {
        // The static block sets this date format once, before any method can use the mapper.
        mapperFormat.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    }

    public static <T> T json2Type(String json, Class<T> t) {
        T object = null;
        try {
            object = MAPPER.readValue(json, t);
        } catch (IOException e) {
            ApiLogger.error("Error when converting json to model: json = " + json
                    + ", class = " + t.getCanonicalName(), e);
            // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
            // need not catch it.
            throw Throwables.propagate(e);
        }
        return object;
    }

    public static String extractKey(String json, String key) {
        // Parses the whole document as a Map and reads one top-level entry; a missing key gives
        // null.
        Map<String, String> map = JsonUtil.json2Type(json, Map.class);
        return null != map ? map.get(key) : null;
    }

    public static String writeValueAsString(Object obj) {
        String json = null;
        try {
            json = MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            ApiLogger.error("Error writing Object to json string: " + obj, e);
        }
        // A null result means the write failed, so callers must check for it before using the
        // string.
        return json;
    }

    public static String toJsonWithDateFormat(Object obj) {
        String json = null;
        try {
            json = mapperFormat.writeValueAsString(obj);
        } catch (IOException e) {
            ApiLogger.error("Error toJsonWithDateFormat: " + obj, e);
        }
        return json;
    }

    public static String toJson(Object obj) {
        // Same result as writeValueAsString, using the default mapper with no date format.
        return JsonUtil.writeValueAsString(obj);
    }

    public static <T> boolean isNullOrEmpty(Collection<T> collection) {
        // A null collection and an empty collection are treated the same.
        return null == collection || collection.isEmpty();
    }

}
