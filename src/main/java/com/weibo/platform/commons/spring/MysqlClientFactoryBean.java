/*
 * Builds a HikariCP pooled DataSource from url, user and password. Beans with identical settings
 * share one pool through the CacheableObjectFactoryBean cache.
 */
package com.weibo.platform.commons.spring;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * MySQL连接池的FactoryBean: url为MySQL的JDBC URL, 连接在首次使用时建立.
 */
public class MysqlClientFactoryBean extends CacheableObjectFactoryBean<DataSource> {

    private static final String KEY_PREFIX = "MYSQL_CLIENT_";
    private String url;
    private String user;
    private String password;

    @Override
    protected String getKeyPrefix() {
        return KEY_PREFIX;
    }

    @Override
    protected DataSource doCreateInstance() throws Exception {
        // Only url is required; user and password may stay null and are handed to the pool as they
        // are.
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("MysqlClientFactoryBean create instance error: url is null");
        }
        // With the no-arg constructor, HikariCP starts the pool on the first getConnection, so no
        // connection is opened here. Every other pool setting keeps its default.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        return dataSource;
    }

    @Override
    public Class<?> getObjectType() {
        return DataSource.class;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Each setter puts its value into the instance key, so beans that differ only in user or
        // password get separate pools.
        properties.add(new BeanProperty<DataSource>("url", url) {
            @Override
            public void apply(DataSource target) {
                //ignore here
            }
        });
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        properties.add(new BeanProperty<DataSource>("user", user) {
            @Override
            public void apply(DataSource target) {
                //ignore here
            }
        });
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        properties.add(new BeanProperty<DataSource>("password", password) {
            @Override
            public void apply(DataSource target) {
                //ignore here
            }
        });
        this.password = password;
    }
}
