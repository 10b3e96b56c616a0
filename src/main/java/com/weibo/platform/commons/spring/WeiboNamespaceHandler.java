package com.weibo.platform.commons.spring;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class WeiboNamespaceHandler extends NamespaceHandlerSupport {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void init() {
        // Each element name maps to the factory bean that builds its object, for example an
        // element named csredis yields a CacheServiceRedisClientFactoryBean.
        registerBeanDefinitionParser("mc",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) MCClientFactoryBean.class));
        registerBeanDefinitionParser("mclist",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) MCClientListFactoryBean.class));
        registerBeanDefinitionParser("mysql",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) MysqlClientFactoryBean.class));


        registerBeanDefinitionParser("cs",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) CacheServiceClientFactoryBean.class));

        registerBeanDefinitionParser("cstemplate",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) CacheServiceTemplateFactoryBean.class));
        registerBeanDefinitionParser("csredis",
                new WeiboBeanDefinitionParser((Class<? extends FactoryBean>) (Class) CacheServiceRedisClientFactoryBean.class));


    }

}
