package com.weibo.vintage.listener;

import com.weibo.vintage.model.NotifyAction;

import java.util.concurrent.Executor;

/**
 * Stand-in for the config-service listener: receives a group's data when it changes.
 */
public interface ConfigServiceChangeListener {

    void handleDataChange(String groupId, Object data, NotifyAction action) throws Exception;

    /**
     * The executor to deliver on, or null to deliver on the watching thread.
     */
    Executor getExecutor();
}
