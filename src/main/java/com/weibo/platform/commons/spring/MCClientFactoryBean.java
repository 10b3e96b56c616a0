/*
 * Spring factory bean that builds a memcache client from a servers string. Beans with the same
 * servers value get the same cached client.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.cache.MemcacheClient;
import cn.sina.api.commons.cache.MemcacheClientImpl;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * memcache client的FactoryBean, servers为逗号分隔的"host:port".
 */
public class MCClientFactoryBean extends CacheableObjectFactoryBean<MemcacheClient> {

    private static final String KEY_PREFIX = "MC_CLIENT_";
    private String servers;

    @Override
    protected String getKeyPrefix() {
        return KEY_PREFIX;
    }

    @Override
    protected MemcacheClient doCreateInstance() throws Exception {
        // A blank or unset servers value fails when the instance is created, not when the setter
        // runs.
        if (StringUtils.isBlank(servers)) {
            throw new IllegalArgumentException("MCClientFactoryBean create instance error: servers is null");
        }
        return createClient(servers);
    }

    static MemcacheClient createClient(String servers) {
        // Splits on every comma and space character and drops empty tokens: "h1:11211, h2:11211"
        // gives [h1:11211, h2:11211].
        return new MemcacheClientImpl(Arrays.asList(StringUtils.split(servers, ", ")));
    }

    @Override
    public Class<?> getObjectType() {
        return MemcacheClient.class;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        // Recording the value makes it part of the instance key; nothing is pushed into the client
        // afterwards.
        properties.add(new BeanProperty<MemcacheClient>("servers", servers) {
            @Override
            public void apply(MemcacheClient target) {
                //ignore here
            }
        });
        this.servers = servers;
    }
}
