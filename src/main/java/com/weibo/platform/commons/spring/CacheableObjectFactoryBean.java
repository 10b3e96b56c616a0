/*
 * Lets factory beans with identical settings share one created object. Each subclass setter
 * records a BeanProperty. createInstance builds a key from the subclass prefix and the recorded
 * name=value pairs sorted by name, then either returns the object already cached under that key or
 * calls doCreateInstance and caches the result. The cache is static, so all instances of all
 * subclasses share it, and entries are never removed.
 */
package com.weibo.platform.commons.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * 按配置缓存实例的FactoryBean: 前缀与记录的属性(按名称排序)组成key, 相同配置的bean共用一个实例.
 */
public abstract class CacheableObjectFactoryBean<T> extends AbstractFactoryBean<T> {

    /**
     * Maps the instance key to the shared object; every access happens while synchronized on this
     * map.
     */
    private static final Map<String, Object> instances = new HashMap<String, Object>();

    protected List<BeanProperty<T>> properties = new ArrayList<BeanProperty<T>>();

    protected abstract String getKeyPrefix();

    protected abstract T doCreateInstance() throws Exception;

    @SuppressWarnings("unchecked")
    @Override
    protected T createInstance() throws Exception {
        String key = getInstanceKey();
        // Lookup and creation share one lock, so two beans with the same key cannot both create an
        // object. doCreateInstance runs while the lock is held, so a slow creation blocks
        // createInstance in every subclass.
        synchronized (instances) {
            T instance = (T) instances.get(key);
            if (instance == null) {
                instance = doCreateInstance();
                instances.put(key, instance);
            } else {
                logger.info("reuse instance of " + getKeyPrefix());
            }
            return instance;
        }
    }

    private String getInstanceKey() {
        // Sorting a copy makes the key independent of setter order, e.g.
        // "MYSQL_CLIENT_password=p;url=x;user=u;". A setter called twice leaves both entries, so
        // that name appears twice in the key.
        List<BeanProperty<T>> sorted = new ArrayList<BeanProperty<T>>(properties);
        Collections.sort(sorted, new Comparator<BeanProperty<T>>() {
            @Override
            public int compare(BeanProperty<T> a, BeanProperty<T> b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder key = new StringBuilder(getKeyPrefix());
        for (BeanProperty<T> property : sorted) {
            key.append(property.getName()).append('=').append(property.getValue()).append(';');
        }
        return key.toString();
    }

    /**
     * A recorded setting: its name and value make the instance key, apply pushes it into a target.
     */
    public abstract static class BeanProperty<T> {
        private final String name;
        private final Object value;

        public BeanProperty(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public abstract void apply(T target);
    }
}
