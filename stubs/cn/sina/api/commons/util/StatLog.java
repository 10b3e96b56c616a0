package cn.sina.api.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for the platform's stat log: keeps each registered thread pool under its name.
 */
public class StatLog {

    private static final Map<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<String, ThreadPoolExecutor>();

    public static void registerExecutor(String name, ThreadPoolExecutor executor) {
        executors.put(name, executor);
    }
}
