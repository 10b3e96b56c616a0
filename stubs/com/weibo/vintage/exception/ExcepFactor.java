package com.weibo.vintage.exception;

/**
 * Stand-in for the config-service error kinds.
 */
public enum ExcepFactor {
    E_SERVICE_TYPE_NOT_SUPPORT
}
