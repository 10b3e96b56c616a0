package com.weibo.platform.commons.conf;

/**
 * 提供共享的ConfigLoader, 首次使用时创建并加载.
 */
public class ConfigLoaderFactory {

    private static ConfigLoader configLoader;

    public static ConfigLoader getConfigLoader() {
        return getConfigLoader(false);
    }

    /**
     * With reload, a freshly loaded loader replaces the shared one.
     */
    public static synchronized ConfigLoader getConfigLoader(boolean reload) {
        if (reload || configLoader == null) {
            // The loader is fully loaded before it is assigned, and the lock covers both paths, so
            // no caller ever gets an unloaded one.
            ConfigLoader loader = new PropertiesConfigLoader();
            loader.load();
            configLoader = loader;
        }
        return configLoader;
    }
}
