package com.weibo.api.motan.client.memcache;

import cn.sina.api.commons.cache.MemcacheClient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Stand-in for the cache service's degradable memcache client: keeps what it is given; the remote
 * cache service is not rebuilt.
 */
public class DegradableCacheClient implements MemcacheClient {

    private boolean useMotanMcClient;
    private String namespace;
    private String group;
    private int minConnections;
    private int maxConnections;
    private boolean primitiveAsString;
    private MemcacheClient vikaMcClient;
    private MemcacheClient motanMcClient;
    private CacheServiceRecoveryConfigNotifer cacheServiceRecoveryConfigNotifer;
    private String motanMcSwitcherName;

    public void init() {
    }

    public void setUseMotanMcClient(boolean useMotanMcClient) {
        this.useMotanMcClient = useMotanMcClient;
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

    public void setMinConnections(int minConnections) {
        this.minConnections = minConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setPrimitiveAsString(boolean primitiveAsString) {
        this.primitiveAsString = primitiveAsString;
    }

    public MemcacheClient getVikaMcClient() {
        return vikaMcClient;
    }

    public void setVikaMcClient(MemcacheClient vikaMcClient) {
        this.vikaMcClient = vikaMcClient;
    }

    public MemcacheClient getMotanMcClient() {
        return motanMcClient;
    }

    public void setMotanMcClient(MemcacheClient motanMcClient) {
        this.motanMcClient = motanMcClient;
    }

    public CacheServiceRecoveryConfigNotifer getCacheServiceRecoveryConfigNotifer() {
        return cacheServiceRecoveryConfigNotifer;
    }

    public void setCacheServiceRecoveryConfigNotifer(CacheServiceRecoveryConfigNotifer cacheServiceRecoveryConfigNotifer) {
        this.cacheServiceRecoveryConfigNotifer = cacheServiceRecoveryConfigNotifer;
    }

    public String getMotanMcSwitcherName() {
        return motanMcSwitcherName;
    }

    public void setMotanMcSwitcherName(String motanMcSwitcherName) {
        this.motanMcSwitcherName = motanMcSwitcherName;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
