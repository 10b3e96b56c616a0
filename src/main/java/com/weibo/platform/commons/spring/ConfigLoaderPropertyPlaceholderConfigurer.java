/*
 * Resolves placeholders in bean definitions against a ConfigLoader's full property set rather than
 * only the locally configured properties.
 */
package com.weibo.platform.commons.spring;

import cn.sina.api.commons.util.ApiLogger;

import com.weibo.platform.commons.conf.ConfigLoader;
import com.weibo.platform.commons.conf.ConfigLoaderFactory;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ConfigLoaderPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    private ConfigLoader configLoader;

    public ConfigLoader getConfigLoader() {
        return configLoader;
    }

    public void setConfigLoader(ConfigLoader configLoader) {
        this.configLoader = configLoader;
    }

    /**
     * Sets override mode first, so system properties win over every other source. If no loader was
     * injected, the shared one from ConfigLoaderFactory is used, and an IOException while loading
     * becomes a BeanInitializationException.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        ApiLogger.info("ConfigLoaderPropertyPlaceholderConfigurer postProcessBeanFactory");
        super.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
        if (configLoader == null) {
            configLoader = ConfigLoaderFactory.getConfigLoader();
        }
        try {
            Properties props = mergeProperties();
            convertProperties(props);
            // Local values are merged into the loader before its properties are read back, so they
            // are part of the set that placeholders are resolved against.
            configLoader.mergeProperties(props);
        } catch (IOException ex) {
            throw new BeanInitializationException("Could not load properties", ex);
        }
        Properties mergedProps = configLoader.getProperties();
        super.processProperties(beanFactory, mergedProps);
    }

}
