/*
 * Builds a degradable memcache client from Spring-injected settings. Each setter stores its
 * option, and most also record it in the inherited properties list as a named BeanProperty whose
 * apply step leaves the client untouched. doCreateInstance first checks namespace, group and
 * registry-or-directUrl. It then assembles a Motan RefererConfig with a memcache ProtocolConfig
 * and an McExtConfig. Finally it wires the Motan client, the optional backup and recovery beans
 * and a switcher name into a DegradableCacheClient before calling init. The registry, backup and
 * recovery bean names are resolved only at creation time, and the namespace can be replaced at set
 * time by a system property named after it.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.cache.MemcacheClient;
import cn.sina.api.commons.util.ApiLogger;

import com.weibo.api.motan.client.memcache.CacheServiceRecoveryConfigNotifer;
import com.weibo.api.motan.client.memcache.DegradableCacheClient;
import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;
import com.weibo.api.motan.config.RegistryConfig;
import com.weibo.api.motan.config.memcache.McExtConfig;

import org.apache.commons.lang.StringUtils;

/**
 * CacheServiceClientFactoryBean是cache-service client的default bean，注入属性后会生成cache-service client对象（DegradableCacheClient）。
 *
 */
public class CacheServiceClientFactoryBean extends CacheableObjectFactoryBean<Object> {

    /**
     * Joined with the effective namespace in getMotanMcSwitcherName: namespace "abc" gives
     * "feature.cacheservice.cacheable.abc".
     */
    protected static final String motanMcSwitcherNamePrefix = "feature.cacheservice.cacheable.";

    /**
     * Supplied to the inherited factory logic through getKeyPrefix.
     */
    private static final String KEY_PREFIX = "CACHE_SERVCIE_CLIENT_";
    /**
     * Passed straight to DegradableCacheClient.setUseMotanMcClient and never recorded as a
     * BeanProperty.
     */
    private boolean useMotanMcClient = true;
    private String namespace;
    /**
     * backup, recovery and registry hold bean names, not objects. doCreateInstance looks each one
     * up in the bean factory only when it is non-blank.
     */
    private String backup;
    private String recovery;
    private String registry;
    private String haStrategy;
    /**
     * Default load-balance name. A blank value set later is skipped when the protocol is built, so
     * the ProtocolConfig keeps its own setting.
     */
    private String loadbalance = "localFirst";
    private String group;
    private boolean check = false;
    private boolean throwException = true;
    /**
     * The numeric defaults below are copied unchanged into RefererConfig or McExtConfig; nothing
     * here checks their ranges.
     */
    private int retries = 0;
    private int requestTimeout = 300;
    private String directUrl;
    /**
     * These spare-connection bounds feed both McExtConfig and the DegradableCacheClient min/max
     * connection counts; the defaults are 1 and 10.
     */
    private int minSpareConnections = 1;
    private int maxSpareConnections = 10;
    private boolean consistentHashEnable = false;
    private int maxBusyTime = 500;
    private int socketTimeOut = 300;
    private int socketConnectTimeOut = 300;
    /**
     * Boxed so that null can mean "not configured". Only a non-null value is pushed to McExtConfig
     * and the DegradableCacheClient.
     */
    private Boolean primitiveAsString;
    
    @Override
    protected String getKeyPrefix(){
    	return KEY_PREFIX;
    }

    @Override
    protected Object doCreateInstance() throws Exception {
        // Checks run in order: namespace, then group, then registry or directUrl, at least one of
        // which must be non-blank. Only the first failing check is reported.
        if (StringUtils.isBlank(namespace)) {
            throw new IllegalArgumentException("CacheServiceClientFactoryBean create instance error: namespace is null");
        }
        if (StringUtils.isBlank(group)) {
            throw new IllegalArgumentException("CacheServiceClientFactoryBean create instance error: group is null");
        }
        if (StringUtils.isBlank(registry) && StringUtils.isBlank(directUrl)) {
            throw new IllegalArgumentException("CacheServiceClientFactoryBean create instance error: registry is null");
        }
        //build motanMcClient by refererConfig;
        RefererConfig<MemcacheClient> refererConfig = new RefererConfig<MemcacheClient>();

        // With only directUrl set, the referer gets no registry and relies on the direct URL
        // applied below.
        if (StringUtils.isNotBlank(registry)) {
            RegistryConfig registryConfig = (RegistryConfig) getBeanFactory().getBean(registry);
            // A null lookup result becomes an IllegalArgumentException that names the missing
            // registry bean.
            if (registryConfig == null) {
                throw new IllegalArgumentException("CacheServiceClientFactoryBean create instance error: No bean named " + registry
                        + " is defined");
            }
            refererConfig.setRegistry(registryConfig);
        }
        // The remote interface is MemcacheClient. Application and module are fixed to
        // "motan-memcached" whatever the other settings are.
        refererConfig.setInterface(MemcacheClient.class);
        refererConfig.setGroup(group);
        refererConfig.setRetries(retries);
        refererConfig.setCheck(check);
        refererConfig.setThrowException(throwException);
        refererConfig.setRequestTimeout(requestTimeout);
        refererConfig.setGroup(group);
        refererConfig.setApplication("motan-memcached");
        refererConfig.setModule("motan-memcached");
        // Set in addition to any registry, so the referer carries both when both properties are
        // configured.
        if (StringUtils.isNotBlank(directUrl)) {
            refererConfig.setDirectUrl(directUrl);
        }

        // A dedicated memcache protocol that is marked non-default. haStrategy and loadbalance are
        // applied to it only when non-blank.
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setName("memcache");
        protocol.setDefault(false);

        if (StringUtils.isNotBlank(haStrategy)) {
            protocol.setHaStrategy(haStrategy);
        }

        if (StringUtils.isNotBlank(loadbalance)) {
            protocol.setLoadbalance(loadbalance);
        }

        refererConfig.setProtocol(protocol);

        McExtConfig mcExtConfig = new McExtConfig();
        mcExtConfig.setMinSpareConnections(minSpareConnections);
        mcExtConfig.setMaxSpareConnections(maxSpareConnections);
        mcExtConfig.setMaxBusyTime(maxBusyTime);
        mcExtConfig.setSocketConnectTimeOut(socketConnectTimeOut);
        mcExtConfig.setSocketTimeOut(socketTimeOut);
        mcExtConfig.setConsistentHashEnable(consistentHashEnable);
        // When primitiveAsString is null, McExtConfig keeps its own default.
        if(primitiveAsString != null) {
            mcExtConfig.setPrimitiveAsString(primitiveAsString);
        }
        refererConfig.setExtConfig(mcExtConfig);
        // The client's connection bounds reuse the spare-connection values given to McExtConfig.
        DegradableCacheClient degradableCacheClient = new DegradableCacheClient();
        degradableCacheClient.setUseMotanMcClient(useMotanMcClient);
        degradableCacheClient.setNamespace(namespace);
        degradableCacheClient.setMinConnections(minSpareConnections);
        degradableCacheClient.setMaxConnections(maxSpareConnections);
        degradableCacheClient.setGroup(group);
        if(primitiveAsString != null) {
            degradableCacheClient.setPrimitiveAsString(primitiveAsString);
        }

        // Optional fallback client. The named bean must be a MemcacheClient, or the cast throws
        // ClassCastException.
        if (StringUtils.isNotBlank(backup)) {
            MemcacheClient memcacheClient = (MemcacheClient) getBeanFactory().getBean(backup);
            degradableCacheClient.setVikaMcClient(memcacheClient);
        }
        // Same lookup and cast for the recovery notifier; a blank name means no notifier is set.
        if (StringUtils.isNotBlank(recovery)) {
            CacheServiceRecoveryConfigNotifer cacheServiceRecoveryConfigNotifer = (CacheServiceRecoveryConfigNotifer) getBeanFactory().getBean(recovery);
            degradableCacheClient.setCacheServiceRecoveryConfigNotifer(cacheServiceRecoveryConfigNotifer);
        }
        // The Motan client is taken from refererConfig only here, after registry, protocol and
        // extension settings have all been applied.
        degradableCacheClient.setMotanMcClient((MemcacheClient) refererConfig.getRef());
        // Uses the effective namespace, so a system-property override also changes the switcher
        // name.
        degradableCacheClient.setMotanMcSwitcherName(getMotanMcSwitcherName());
        // init runs last, after every collaborator and setting is on the client.
        degradableCacheClient.init();
        ApiLogger.info("CacheServiceClientFactoryBean create instance success: group=" + group + " namespace=" + namespace);
        return degradableCacheClient;
    }

    @Override
    public Class getObjectType() {
        return Object.class;
    }

	@Override
	protected void destroyInstance(Object value) throws Exception {
		if(value == null){
			return;
		}
	}

    public boolean isUseMotanMcClient() {
        return useMotanMcClient;
    }

    public void setUseMotanMcClient(boolean useMotanMcClient) {
        this.useMotanMcClient = useMotanMcClient;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(final String namespace) {
        // Records the value passed in, not any override chosen below. The apply body does nothing
        // to the client it receives.
        this.properties.add(new BeanProperty<Object>("namespace", namespace) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        //检索系统属性中是否包含了其对应名称的属性
        String snapshot = StringUtils.trim(System.getProperty(namespace));
        // The system property's key is the namespace itself, so namespace must be non-null,
        // because System.getProperty rejects a null key. Example: setNamespace("abc") with -Dabc="
        // test " stores "test". With no such property, or one that is blank after trimming, it
        // stores "abc".
        if(!StringUtils.isEmpty(snapshot)){
        	logger.info("snapshot:" + snapshot + " namespace:" + namespace);
        	this.namespace = snapshot;
        }else{        	
        	this.namespace = namespace;
        }
    }

    public String getMotanMcSwitcherName() {
        // Concatenates the prefix and the current namespace; a null namespace yields the prefix
        // followed by "null".
        return motanMcSwitcherNamePrefix + getNamespace();
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(final String registry) {
        // Same pattern as the other recorded setters: the name and raw value go into the inherited
        // properties list with a no-op apply, and then the field is set.
        this.properties.add(new BeanProperty<Object>("registry", registry) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.registry = registry;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(final String group) {
        this.properties.add(new BeanProperty<Object>("group", group) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.group = group;
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * check, throwException, the spare-connection bounds and useMotanMcClient are stored without a
     * BeanProperty record.
     */
    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isThrowException() {
        return throwException;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(final int retries) {
        this.properties.add(new BeanProperty<Object>("retries", retries) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.retries = retries;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(final int requestTimeout) {
        this.properties.add(new BeanProperty<Object>("requestTimeout", requestTimeout) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.requestTimeout = requestTimeout;
    }

    public int getMinSpareConnections() {
        return minSpareConnections;
    }

    public void setMinSpareConnections(int minSpareConnections) {
        this.minSpareConnections = minSpareConnections;
    }

    public int getMaxSpareConnections() {
        return maxSpareConnections;
    }

    public void setMaxSpareConnections(int maxSpareConnections) {
        this.maxSpareConnections = maxSpareConnections;
    }

    public boolean isConsistentHashEnable() {
        return consistentHashEnable;
    }

    public void setConsistentHashEnable(final boolean consistentHashEnable) {
        this.properties.add(new BeanProperty<Object>("consistentHashEnable", consistentHashEnable) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.consistentHashEnable = consistentHashEnable;
    }

    public int getMaxBusyTime() {
        return maxBusyTime;
    }

    public void setMaxBusyTime(final int maxBusyTime) {
        this.properties.add(new BeanProperty<Object>("maxBusyTime", maxBusyTime) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.maxBusyTime = maxBusyTime;
    }

    public int getSocketTimeOut() {
        return socketTimeOut;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.properties.add(new BeanProperty<Object>("socketTimeOut", socketTimeOut) {
        	@Override
    		public void apply(Object memcachedClient) {
    			//ignore here
    		}
        });
        this.socketTimeOut = socketTimeOut;
    }

    public int getSocketConnectTimeOut() {
        return socketConnectTimeOut;
    }

    public void setSocketConnectTimeOut(int socketConnectTimeOut) {
        this.properties.add(new BeanProperty<Object>("socketConnectTimeOut", socketConnectTimeOut) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.socketConnectTimeOut = socketConnectTimeOut;
    }

    public String getBackup() {
        return backup;
    }

    public void setBackup(String backup) {
        properties.add(new BeanProperty<Object>("backup", backup) {
        	@Override
        	public void apply(Object memcachedClient) {
        		//do nothing
        	}
        });
        this.backup = backup;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public void setDirectUrl(final String directUrl) {
        this.properties.add(new BeanProperty<Object>("directUrl", directUrl) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.directUrl = directUrl;
    }

    public String getHaStrategy() {
        return haStrategy;
    }

    public void setHaStrategy(final String haStrategy) {
        this.properties.add(new BeanProperty<Object>("haStrategy", haStrategy) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.haStrategy = haStrategy;
    }

    public String getLoadbalance() {
        return loadbalance;
    }

    public void setLoadbalance(final String loadbalance) {
        this.properties.add(new BeanProperty<Object>("loadbalance", loadbalance) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.loadbalance = loadbalance;
    }

    public Boolean getPrimitiveAsString() {
        return primitiveAsString;
    }

    public void setPrimitiveAsString(Boolean primitiveAsString) {
        // Null is stored as well, and it later means that neither config object is touched.
        this.properties.add(new BeanProperty<Object>("primitiveAsString", primitiveAsString) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.primitiveAsString = primitiveAsString;
    }

    public String getRecovery() {
        return recovery;
    }

    public void setRecovery(final String recovery) {
        this.properties.add(new BeanProperty<Object>("recovery", recovery) {
        	@Override
        	public void apply(Object memcachedClient) {
        			//ignore here
        	}
        });
        this.recovery = recovery;
    }

    public static void main(String... args){
    	// Exercises the namespace override with and without a matching system property.
    	CacheServiceClientFactoryBean bean = new CacheServiceClientFactoryBean();
    	String oldNs = "abc";
    	bean.setNamespace("abc");
    	String newNs = bean.getNamespace();
    	// Prints true when no system property named "abc" exists, because the namespace is kept as
    	// given.
    	System.out.println(oldNs.equals(newNs));
    	
    	String replace = "test";
    	// Defines a property keyed by the old namespace, so the next setNamespace stores "test"
    	// and the check prints true.
    	System.setProperty(oldNs, replace);
    	bean.setNamespace(oldNs);
    	System.out.println(bean.getNamespace().equals(replace));
    }
}
