/*
 * Records one bean property whose configured value contains placeholders. It keeps the raw value
 * and the placeholder keys found in it, and is identified by bean name plus property name.
 */
package com.weibo.platform.commons.reload.confs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bean property whose value holds placeholders; one per bean property.
 */
public class DynamicProperty {

    private final String beanName;
    private final String propertyName;
    private final String unparsedValue;
    /**
     * Copy-on-write list, so readers can iterate while placeholders are added from another thread;
     * duplicate placeholders are kept.
     */
    final List<String> placeholders = new CopyOnWriteArrayList<String>();

    public DynamicProperty(String beanName, String propertyName, String unparsedValue) {
        this.beanName = beanName;
        this.propertyName = propertyName;
        this.unparsedValue = unparsedValue;
    }

    public String getBeanName() {
        return beanName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getUnparsedValue() {
        return unparsedValue;
    }

    public void addPlaceholder(String placeholder) {
        placeholders.add(placeholder);
    }

    /**
     * Equality looks only at the bean and property names, so two records for the same property are
     * equal even if their raw values or placeholders differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DynamicProperty)) {
            return false;
        }
        DynamicProperty other = (DynamicProperty) o;
        return beanName.equals(other.beanName) && propertyName.equals(other.propertyName);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same bean and property names always give the same hash.
        return beanName.hashCode() * 31 + propertyName.hashCode();
    }
}
