/*
 * Registry of switchers by name in which the first registration wins.
 */
package com.weibo.platform.commons.switcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 开关注册表: 同名开关只创建一次.
 */
public class SwitcherManager {

    private final ConcurrentMap<String, Switcher> switchers = new ConcurrentHashMap<String, Switcher>();

    /**
     * Later calls with the same name return the existing switcher and ignore their defaultValue;
     * putIfAbsent keeps this atomic across threads.
     */
    public Switcher registerSwitcher(String name, boolean defaultValue) {
        Switcher switcher = new Switcher(name, defaultValue);
        Switcher registered = switchers.putIfAbsent(name, switcher);
        return registered == null ? switcher : registered;
    }
}
