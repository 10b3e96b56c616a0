/*
 * Lets a configuration source register a change listener.
 */
package com.weibo.platform.commons.reload.confs;

import com.weibo.vintage.listener.ConfigServiceChangeListener;

/**
 * 配置文件订阅
 */
public interface Subscribable{

    void doSubscribe(ConfigServiceChangeListener listener);
}
