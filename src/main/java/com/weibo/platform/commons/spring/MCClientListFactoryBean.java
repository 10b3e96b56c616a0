/*
 * Builds a list of memcache clients, one for each ';'-separated server group, each made by
 * MCClientFactoryBean.createClient. The whole list is cached and shared by beans with the same
 * servers string.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.cache.MemcacheClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * memcache client列表的FactoryBean, servers中每组以";"分隔, 组内为逗号分隔的"host:port", 每组一个client.
 */
public class MCClientListFactoryBean extends CacheableObjectFactoryBean<List<MemcacheClient>> {

    private static final String KEY_PREFIX = "MC_CLIENT_LIST_";
    private String servers;

    @Override
    protected String getKeyPrefix() {
        return KEY_PREFIX;
    }

    @Override
    protected List<MemcacheClient> doCreateInstance() throws Exception {
        if (StringUtils.isBlank(servers)) {
            throw new IllegalArgumentException("MCClientListFactoryBean create instance error: servers is null");
        }
        List<MemcacheClient> clients = new ArrayList<MemcacheClient>();
        // Empty pieces are dropped by the split and blank groups are skipped: "a:1,b:1;;c:1; "
        // gives two clients, one for [a:1, b:1] and one for [c:1].
        for (String group : StringUtils.split(servers, ';')) {
            if (StringUtils.isNotBlank(group)) {
                clients.add(MCClientFactoryBean.createClient(group));
            }
        }
        // If every group is blank, as in "; ;", the list is empty and no exception is thrown.
        return clients;
    }

    @Override
    public Class<?> getObjectType() {
        // Reports the raw List type because the element type is erased at runtime.
        return List.class;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        properties.add(new BeanProperty<List<MemcacheClient>>("servers", servers) {
            @Override
            public void apply(List<MemcacheClient> target) {
                //ignore here
            }
        });
        this.servers = servers;
    }
}
