package cn.sina.api.commons.redis;

/**
 * Stand-in for the platform's redis client type; this project calls none of its operations.
 */
public interface JedisClient {
}
