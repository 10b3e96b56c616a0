package com.weibo.api.motan.client.memcache;

/**
 * Stand-in for the cache service's recovery notifier; the remote cache service is not rebuilt.
 */
public class CacheServiceRecoveryConfigNotifer {
}
