/*
 * Builds a CacheServiceTemplate that wraps the memcache client created by the inherited factory.
 * createInstance first applies the optional settings, but only those that were given a value. It
 * then copies namespace, group, the motan-client flag, switcher name and connection bounds from
 * the parent's getters, obtains the MemcacheClient from super.createInstance, and calls init on
 * the template last. backup and recovery are bean names that are resolved through the bean factory
 * at build time.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.cache.MemcacheClient;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.api.commons.memcache.CacheServiceTemplate;
import com.weibo.api.motan.client.memcache.CacheServiceRecoveryConfigNotifer;

import org.apache.commons.lang.StringUtils;

/**
 * 封装用于操作cacheservice的代理类
 *
 */
public class CacheServiceTemplateFactoryBean extends CacheServiceClientFactoryBean {
    private String backup;
    private String recovery;
    /**
     * Boxed types let null mean unset: createInstance skips the template setter for any of these
     * left null, so the template keeps its own value.
     */
    private Long expire;
    private boolean useMotanMcClient = true;   //use memcache or motan client
    private Boolean readOnly;
    private Boolean updateSlaveL1;
    private Boolean forceWriteAll;
    private Boolean updateMasterL1;

    @Override
    protected Object createInstance() throws Exception {
        CacheServiceTemplate template = new CacheServiceTemplate();
        if (StringUtils.isNotBlank(backup)) {
            // The backup bean is looked up by name and cast to CacheAble; a bean of another type
            // fails with a ClassCastException.
            Object obj = getBeanFactory().getBean(backup);
            template.setBackupCache((CacheAble) obj);
        }
        if (StringUtils.isNotBlank(recovery)) {
            template.setCacheServiceRecoveryConfigNotifer((CacheServiceRecoveryConfigNotifer) getBeanFactory().getBean(recovery));
        }
        if (expire != null) {
            template.setExpire(expire);
        }
        // Inherited setting, forwarded only when non-null, in the same way as the boxed fields
        // here.
        if (getPrimitiveAsString() != null) {
            template.setPrimitiveAsString(getPrimitiveAsString());
        }
        if (readOnly != null) {
            template.setReadOnly(readOnly);
        }
        if (updateSlaveL1 != null) {
            template.setUpdateSlaveL1(updateSlaveL1);
        }
        if (forceWriteAll != null) {
            template.setForceWriteAll(forceWriteAll);
        }
        if (updateMasterL1 != null) {
            template.setUpdateMasterL1(updateMasterL1);
        }

        template.setNamespace(getNamespace());
        template.setGroup(getGroup());
        template.setUseMotanMcClient(useMotanMcClient);
        template.setMotanMcSwitcherName(getMotanMcSwitcherName());
        // Connection bounds come from the parent's spare-connection settings, with the minimum
        // from getMinSpareConnections and the maximum from getMaxSpareConnections.
        template.setMinConnections(getMinSpareConnections());
        template.setMaxConnections(getMaxSpareConnections());

        // 由父类创建 memcache 客户端
        MemcacheClient memcachedClient = (MemcacheClient) super.createInstance();
        // Attached before init, so init runs with the memcache client already in place.
        template.setMemcachedClient(memcachedClient);

        // 初始化
        template.init();

        return template;
    }

    /**
     * Overrides the parent setter without calling it: it records a BeanProperty whose apply leaves
     * the target unchanged, and keeps the value in this class's field, which createInstance reads.
     */
    @Override
    public void setBackup(final String backup) {
        properties.add(new BeanProperty("backup", backup) {
            @Override
            public void apply(Object target) {

            }
        });

        this.backup = backup;
    }

    /**
     * Same pattern as setBackup; the value is stored in this class's field for createInstance to
     * resolve as a notifier bean.
     */
    @Override
    public void setRecovery(final String recovery) {
        properties.add(new BeanProperty("recovery", recovery) {
            @Override
            public void apply(Object target) {

            }
        });

        this.recovery = recovery;
    }

    public Long getExpire() {
        return expire;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    @Override
    public boolean isUseMotanMcClient() {
        return useMotanMcClient;
    }

    /**
     * Calls the parent first, so the parent and this class's copy, which is passed to the
     * template, hold the same flag.
     */
    @Override
    public void setUseMotanMcClient(boolean useMotanMcClient) {
        super.setUseMotanMcClient(useMotanMcClient);
        this.useMotanMcClient = useMotanMcClient;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getUpdateSlaveL1() {
        return updateSlaveL1;
    }

    public void setUpdateSlaveL1(Boolean updateSlaveL1) {
        this.updateSlaveL1 = updateSlaveL1;
    }

    public Boolean getForceWriteAll() {
        return forceWriteAll;
    }

    public void setForceWriteAll(Boolean forceWriteAll) {
        this.forceWriteAll = forceWriteAll;
    }

    public Boolean getUpdateMasterL1() {
        return updateMasterL1;
    }

    public void setUpdateMasterL1(Boolean updateMasterL1) {
        this.updateMasterL1 = updateMasterL1;
    }
}
