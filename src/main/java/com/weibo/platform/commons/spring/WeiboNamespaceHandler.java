/*
 * Maps the custom XML elements mc, mclist, mysql, cs, cstemplate and csredis to their factory bean
 * classes, each through a parser built for that class.
 */
package com.weibo.platform.commons.spring;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class WeiboNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        // Spring calls init before it parses any element of this namespace, so these bindings are
        // in place when the first element is read.
        registerBeanDefinitionParser("mc",
                new WeiboBeanDefinitionParser(MCClientFactoryBean.class));
        registerBeanDefinitionParser("mclist",
                new WeiboBeanDefinitionParser(MCClientListFactoryBean.class));
        registerBeanDefinitionParser("mysql",
                new WeiboBeanDefinitionParser(MysqlClientFactoryBean.class));


        registerBeanDefinitionParser("cs",
                new WeiboBeanDefinitionParser(CacheServiceClientFactoryBean.class));

        registerBeanDefinitionParser("cstemplate",
                new WeiboBeanDefinitionParser(CacheServiceTemplateFactoryBean.class));
        registerBeanDefinitionParser("csredis",
                new WeiboBeanDefinitionParser(CacheServiceRedisClientFactoryBean.class));


    }

}
