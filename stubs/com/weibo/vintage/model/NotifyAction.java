package com.weibo.vintage.model;

/**
 * Stand-in for the config-service notification kind.
 */
public enum NotifyAction {
    ADD, UPDATE
}
