/*
 * Builds a Redis client for the container from bean properties. doCreateInstance first checks that
 * namespace, group and a registry or direct URL are set. It then assembles a Motan referer config
 * for the JedisClient interface over the redis protocol, copies the pool and timeout fields into a
 * CustomJedisConfig, and wraps both in a DegradableRedisClient. An optional backup bean supplies a
 * list that becomes the client's jedis cluster, and a switcher name derived from the namespace is
 * handed to the client. Every setter has to run before doCreateInstance, because it reads the
 * fields only once, and init is the last call made on the client.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.redis.JedisClient;
import cn.sina.api.commons.redis.jedis.CustomJedisConfig;
import cn.sina.api.commons.util.ApiLogger;

import com.weibo.api.motan.client.redis.DegradableRedisClient;
import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;
import com.weibo.api.motan.config.RegistryConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 封装用于操作redis的代理类，构造DegradableRedisClient作为最终使用对象
 *
 */
public class CacheServiceRedisClientFactoryBean extends CacheableObjectFactoryBean<Object> {


    /**
     * Prefix of the switcher name: getMotanReidsSwitcherName appends the namespace, so namespace
     * "user" gives "feature.redis.cacheservice.cacheable.user".
     */
    protected static final String motanRedisSwitcherNamePrefix = "feature.redis.cacheservice.cacheable.";
    /**
     * Key prefix reported to the inherited CacheableObjectFactoryBean through getKeyPrefix.
     */
    private final static String KEY_PREFIX = "REDIS_CACHE_SERVCIE_CLIENT_";

    @Override
    protected String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Not checked here; doCreateInstance only forwards it to the client through
     * setUseCacheServiceRedisClient.
     */
    private boolean useMotanRedisClient = true;

    /**
     * namespace and group are required: doCreateInstance rejects a null, empty or whitespace-only
     * value for either one.
     */
    private String namespace;
    /**
     * Holds a bean name, not an object; when it is non-blank, the named bean is fetched as a List
     * and becomes the client's jedis cluster.
     */
    private String backup;
    private String recovery;
    /**
     * Names a RegistryConfig bean. registry and directUrl are each optional, but at least one of
     * them must be non-blank.
     */
    private String registry;
    private String group;


    /**
     * check, throwException, retries and requestTimeout are copied unchanged onto the referer
     * config, with no range checks.
     */
    private boolean check = false;
    private boolean throwException = true;
    private int retries = 0;
    private int requestTimeout = 300;
    private String directUrl;


    /**
     * Pool and socket settings, copied one by one into the CustomJedisConfig that the client is
     * constructed with; no range checks are applied, so the negative defaults pass through as they
     * are.
     */
    private int maxActive = 50;
    private int maxIdle = 10;
    private int minIdle = 2;
    /**
     * Kept as an int but narrowed to a byte when it is copied into the pool config.
     */
    private int whenExhaustedAction = 1;
    private int maxWait = 500;
    private boolean lifo = false;
    private int timeBetweenInvalidateConnect = 30000;
    private boolean testOnBorrow = false;
    private boolean testOnReturn = false;
    private boolean testWhileIdle = true;
    private int numTestsPerEvictionRun = -2;
    private int timeBetweenEvictionRunsMillis = 30000;
    private int softMinEvictableIdleTimeMillis = 60000;
    private int minEvictableIdleTimeMillis = -1;
    private int soTimeout = -1;


    @Override
    protected Object doCreateInstance() throws Exception {
        // isBlank treats null, "" and whitespace-only strings alike, so a namespace of " " fails
        // here too.
        if (StringUtils.isBlank(namespace)) {
            throw new IllegalArgumentException("RedisCacheServiceClientFactoryBean create instance error: namespace is null");
        }

        if (StringUtils.isBlank(group)) {
            throw new IllegalArgumentException("RedisCacheServiceClientFactoryBean create instance error: group is null");
        }

        // Fails only when both are blank; either one alone is enough.
        if (StringUtils.isBlank(registry) && StringUtils.isBlank(directUrl)) {
            throw new IllegalArgumentException("RedisCacheServiceClientFactoryBean create instance error: registry is null");
        }

        //use motan redis client
        RefererConfig<JedisClient> config = new RefererConfig<>();
        // Looks up the registry by bean name and casts it, so a bean of another type fails with a
        // ClassCastException before any client is built.
        if (StringUtils.isNotBlank(registry)) {
            RegistryConfig registryBean = (RegistryConfig) getBeanFactory().getBean(registry);
            if (registryBean == null) {
                throw new IllegalArgumentException("RedisCacheServiceClientFactoryBean create instance error: No bean named " + registry + " is defined");
            }
            config.setRegistry(registryBean);

        }

        // Fixed referer settings: the interface is JedisClient and both application and module are
        // "motan-redis"; group, retries, check, throwException and requestTimeout come from the
        // fields.
        config.setInterface(JedisClient.class);
        config.setGroup(group);
        config.setRetries(retries);
        config.setCheck(check);
        config.setThrowException(throwException);
        config.setRequestTimeout(requestTimeout);
        config.setApplication("motan-redis");
        config.setModule("motan-redis");
        // Applied only when non-blank; with a blank directUrl the validation above guarantees that
        // a registry was set instead.
        if (StringUtils.isNotBlank(directUrl)) {
            config.setDirectUrl(directUrl);
        }
        // A separate protocol entry named "redis" is attached to this referer, and
        // setDefault(false) marks it as not the default protocol.
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setName("redis");
        protocol.setDefault(false);
        config.setProtocol(protocol);

        CustomJedisConfig customConfig = new CustomJedisConfig();
        customConfig.maxActive = maxActive;
        customConfig.minIdle = minIdle;
        customConfig.maxIdle = maxIdle;
        // Masks to the low eight bits and then narrows, so 1 stays 1, 257 becomes 1 and 200
        // becomes -56 as a signed byte.
        customConfig.whenExhaustedAction = (byte) (whenExhaustedAction & 0xff);
        customConfig.maxWait = maxWait;
        customConfig.lifo = lifo;
        customConfig.testOnBorrow = testOnBorrow;
        customConfig.testOnReturn = testOnReturn;
        customConfig.testWhileIdle = testWhileIdle;
        customConfig.numTestsPerEvictionRun = numTestsPerEvictionRun;
        customConfig.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
        customConfig.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
        customConfig.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
        customConfig.setTimeBetweenInvalidateConnect(timeBetweenInvalidateConnect);
        customConfig.setSoTimeout(soTimeout);

        // The pool config goes in through the constructor; every other client setting is applied
        // afterwards and before init.
        DegradableRedisClient client = new DegradableRedisClient(customConfig);
        client.setUseCacheServiceRedisClient(useMotanRedisClient);
        client.setNamespace(namespace);
        client.setGroup(group);
        // consistNum follows the size of the backup list, so a list of three entries gives 3; with
        // no backup, neither value is set.
        if (StringUtils.isNotBlank(backup)) {
            client.setJedisCluster((List) getBeanFactory().getBean(backup));
            client.setConsistNum(client.getJedisCluster().size());
        }
        // 设置motan代理的 cacheServiceClient
        client.setCacheServiceClient((JedisClient) config.getRef());
        // The switcher name is built from the namespace that was already validated as non-blank
        // above.
        client.setCacheServiceRedisSwitcherName(getMotanReidsSwitcherName());
        // init runs only after all the setters above, so it sees the complete configuration,
        // including the referer's ref.
        client.init();

        ApiLogger.info("CacheServiceRedisClientFactoryBean create instance success: group=" + group + " namespace=" + namespace);
        return client;
    }

    @Override
    public Class getObjectType() {
        return Object.class;
    }

    @Override
    protected void destroyInstance(Object instance) throws Exception {
        if (instance == null) {
            return;
        }
    }

    public boolean isUseMotanRedisClient() {
        return useMotanRedisClient;
    }

    public void setUseMotanRedisClient(boolean useMotanRedisClient) {
        this.useMotanRedisClient = useMotanRedisClient;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Besides storing the field, this setter and those for backup, recovery, registry, group,
     * retries and requestTimeout append a BeanProperty with the name and value to the inherited
     * properties list; its apply leaves the target unchanged, so the value takes effect only
     * through the field.
     */
    public void setNamespace(final String namespace) {
        properties.add(new BeanProperty("namespace", namespace) {
            @Override
            public void apply(Object target) {

            }
        });
        this.namespace = namespace;
    }

    public String getBackup() {
        return backup;
    }

    public void setBackup(final String backup) {
        properties.add(new BeanProperty("backup", backup) {
            @Override
            public void apply(Object target) {

            }
        });

        this.backup = backup;
    }

    public String getRecovery() {
        return recovery;
    }

    public void setRecovery(final String recovery) {
        properties.add(new BeanProperty("recovery", recovery) {
            @Override
            public void apply(Object target) {

            }
        });

        this.recovery = recovery;
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(final String registry) {
        properties.add(new BeanProperty("registry", registry) {
            @Override
            public void apply(Object target) {

            }
        });

        this.registry = registry;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(final String group) {
        properties.add(new BeanProperty("group", group) {
            @Override
            public void apply(Object target) {

            }
        });

        this.group = group;
    }

    public boolean isCheck() {
        return check;
    }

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
        properties.add(new BeanProperty("retries", retries) {
            @Override
            public void apply(Object target) {

            }
        });
        this.retries = retries;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(final int requestTimeout) {
        properties.add(new BeanProperty("requestTimeout", requestTimeout) {
            @Override
            public void apply(Object target) {

            }
        });
        this.requestTimeout = requestTimeout;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getWhenExhaustedAction() {
        return whenExhaustedAction;
    }

    public void setWhenExhaustedAction(int whenExhaustedAction) {
        this.whenExhaustedAction = whenExhaustedAction;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    public boolean isLifo() {
        return lifo;
    }

    public void setLifo(boolean lifo) {
        this.lifo = lifo;
    }

    public int getTimeBetweenInvalidateConnect() {
        return timeBetweenInvalidateConnect;
    }

    public void setTimeBetweenInvalidateConnect(int timeBetweenInvalidateConnect) {
        this.timeBetweenInvalidateConnect = timeBetweenInvalidateConnect;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public int getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public int getSoftMinEvictableIdleTimeMillis() {
        return softMinEvictableIdleTimeMillis;
    }

    public void setSoftMinEvictableIdleTimeMillis(int softMinEvictableIdleTimeMillis) {
        this.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
    }

    public int getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }

    /**
     * Static accessor for the bare prefix, independent of any namespace.
     */
    public static String getMotanRedisswitchernameprefix() {
        return motanRedisSwitcherNamePrefix;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Rebuilt from the current namespace on each call; a null namespace would give a name ending
     * in "null", but doCreateInstance rejects a blank namespace before it calls this.
     */
    public String getMotanReidsSwitcherName() {
        return motanRedisSwitcherNamePrefix + getNamespace();
    }

}
