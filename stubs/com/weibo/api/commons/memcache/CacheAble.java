package com.weibo.api.commons.memcache;

/**
 * Stand-in for the cache service's cache type; this project calls none of its operations.
 */
public interface CacheAble {
}
