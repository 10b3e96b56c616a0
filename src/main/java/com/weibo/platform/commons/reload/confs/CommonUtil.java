/*
 * Static helpers: a reload switch read from the USE_RELOAD system property or environment
 * variable, and factories for Properties and a concurrent Set.
 */
package com.weibo.platform.commons.reload.confs;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;

public class CommonUtil {

    public static final String PROPERTIES_FILE_EXTENSION = ".properties";

    /**
     * 检查系统变量中是否开启了热部署热配置功能
     */
    public static boolean useReload() {
        String use;
        // The system property takes priority over the environment variable. Only "on" in any case,
        // or exactly "1", turns the switch on; any other value, or none, means off.
        if ((use = System.getProperty("USE_RELOAD")) == null) {
            use = System.getenv("USE_RELOAD");
        }
        if (use == null) {
            return false;
        }
        return use.equalsIgnoreCase("on") || use.equals("1");
    }

    public static <K, V> Properties newProperties(Map<K, V> map) {
        Properties properties = new Properties();
        // A null or empty map yields an empty Properties.
        if(MapUtils.isNotEmpty(map)) {
            properties.putAll(map);
        }
        return properties;
    }

    public static <E> Set<E> newConcurrentHashSet() {
        // The set is backed by a ConcurrentHashMap, so it allows concurrent access and rejects
        // null elements.
        return Collections.newSetFromMap(new ConcurrentHashMap<E, Boolean>());
    }
}
