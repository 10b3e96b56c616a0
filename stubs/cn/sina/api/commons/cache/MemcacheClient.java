package cn.sina.api.commons.cache;

/**
 * Stand-in for the platform's memcache client type; this project calls none of its operations.
 */
public interface MemcacheClient {
}
