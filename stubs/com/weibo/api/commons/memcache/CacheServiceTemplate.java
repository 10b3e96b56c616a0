package com.weibo.api.commons.memcache;

import cn.sina.api.commons.cache.MemcacheClient;

import com.weibo.api.motan.client.memcache.CacheServiceRecoveryConfigNotifer;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Stand-in for the cache service's template over a memcache client: keeps what it is given; the
 * remote cache service is not rebuilt.
 */
public class CacheServiceTemplate implements CacheAble {

    private CacheAble backupCache;
    private CacheServiceRecoveryConfigNotifer cacheServiceRecoveryConfigNotifer;
    private long expire;
    private boolean primitiveAsString;
    private boolean readOnly;
    private boolean updateSlaveL1;
    private boolean forceWriteAll;
    private boolean updateMasterL1;
    private String namespace;
    private String group;
    private boolean useMotanMcClient;
    private String motanMcSwitcherName;
    private int minConnections;
    private int maxConnections;
    private MemcacheClient memcachedClient;

    public void init() {
    }

    public CacheAble getBackupCache() {
        return backupCache;
    }

    public void setBackupCache(CacheAble backupCache) {
        this.backupCache = backupCache;
    }

    public void setCacheServiceRecoveryConfigNotifer(CacheServiceRecoveryConfigNotifer cacheServiceRecoveryConfigNotifer) {
        this.cacheServiceRecoveryConfigNotifer = cacheServiceRecoveryConfigNotifer;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setPrimitiveAsString(boolean primitiveAsString) {
        this.primitiveAsString = primitiveAsString;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setUpdateSlaveL1(boolean updateSlaveL1) {
        this.updateSlaveL1 = updateSlaveL1;
    }

    public void setForceWriteAll(boolean forceWriteAll) {
        this.forceWriteAll = forceWriteAll;
    }

    public void setUpdateMasterL1(boolean updateMasterL1) {
        this.updateMasterL1 = updateMasterL1;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setUseMotanMcClient(boolean useMotanMcClient) {
        this.useMotanMcClient = useMotanMcClient;
    }

    public void setMotanMcSwitcherName(String motanMcSwitcherName) {
        this.motanMcSwitcherName = motanMcSwitcherName;
    }

    public void setMinConnections(int minConnections) {
        this.minConnections = minConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public MemcacheClient getMemcachedClient() {
        return memcachedClient;
    }

    public void setMemcachedClient(MemcacheClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
