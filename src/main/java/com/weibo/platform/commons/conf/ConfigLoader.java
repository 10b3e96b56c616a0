/*
 * Contract of a configuration source: load it, look values up by name or as a whole, or merge more
 * in.
 */
package com.weibo.platform.commons.conf;

import java.util.Properties;

/**
 * 配置加载器
 */
public interface ConfigLoader {

    void load();

    String getProperty(String name);

    String getProperty(String name, String defaultVal);

    Properties getProperties();

    void mergeProperties(Properties properties);
}
