package com.weibo.api.motan.client.redis;

import cn.sina.api.commons.redis.JedisClient;
import cn.sina.api.commons.redis.jedis.CustomJedisConfig;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Stand-in for the cache service's degradable redis client: keeps what it is given; the remote
 * cache service is not rebuilt.
 */
public class DegradableRedisClient {

    private final CustomJedisConfig config;
    private boolean useCacheServiceRedisClient;
    private String namespace;
    private String group;
    private List jedisCluster;
    private int consistNum;
    private JedisClient cacheServiceClient;
    private String cacheServiceRedisSwitcherName;

    public DegradableRedisClient(CustomJedisConfig config) {
        this.config = config;
    }

    public void init() {
    }

    public CustomJedisConfig getConfig() {
        return config;
    }

    public void setUseCacheServiceRedisClient(boolean useCacheServiceRedisClient) {
        this.useCacheServiceRedisClient = useCacheServiceRedisClient;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List getJedisCluster() {
        return jedisCluster;
    }

    public void setJedisCluster(List jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    public int getConsistNum() {
        return consistNum;
    }

    public void setConsistNum(int consistNum) {
        this.consistNum = consistNum;
    }

    public void setCacheServiceClient(JedisClient cacheServiceClient) {
        this.cacheServiceClient = cacheServiceClient;
    }

    public String getCacheServiceRedisSwitcherName() {
        return cacheServiceRedisSwitcherName;
    }

    public void setCacheServiceRedisSwitcherName(String cacheServiceRedisSwitcherName) {
        this.cacheServiceRedisSwitcherName = cacheServiceRedisSwitcherName;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
