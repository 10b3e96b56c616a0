/*
 * Turns a custom XML element into a bean definition for a fixed FactoryBean class. Each attribute
 * except id is set on the bean property with the same local name, so <x servers="h:1"/> sets
 * servers to "h:1".
 */
package com.weibo.platform.commons.spring;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * 把元素解析为其FactoryBean的定义: 除id外的每个属性设为同名的bean属性.
 */
@SuppressWarnings("rawtypes")
public class WeiboBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    private final Class<? extends FactoryBean> factoryBeanClass;

    public WeiboBeanDefinitionParser(Class<? extends FactoryBean> factoryBeanClass) {
        this.factoryBeanClass = factoryBeanClass;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return factoryBeanClass;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        NamedNodeMap attributes = element.getAttributes();
        // Values are passed as strings and Spring converts them. An attribute with no matching
        // writable property fails when the bean is created.
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // id is skipped because the base parser uses it as the bean name.
            if (!ID_ATTRIBUTE.equals(attribute.getLocalName())) {
                builder.addPropertyValue(attribute.getLocalName(), attribute.getValue());
            }
        }
    }
}
