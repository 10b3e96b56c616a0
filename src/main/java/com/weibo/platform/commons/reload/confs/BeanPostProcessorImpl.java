/*
 * Measures how long each bean takes to initialize. The before-initialization hook stores the
 * current millisecond clock in a per-thread slot. The after hook prints the class name, bean name,
 * application context and elapsed milliseconds to standard output. Both hooks return the bean
 * unchanged.
 */
package com.weibo.platform.commons.reload.confs;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 测试用，统计所有bean的初始化时间
 *
 */
public class BeanPostProcessorImpl implements BeanPostProcessor, ApplicationContextAware {

    private ApplicationContext applicationContext;

    private static final ThreadLocal<Long> threadLocal = new ThreadLocal<Long>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Held per thread so that beans initialized on different threads keep separate start
        // times.
        threadLocal.set(System.currentTimeMillis());
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Elapsed time is now minus the stored start: a start of 1000 and a now of 1042 prints 42.
        // The get() result is unboxed, so it throws NullPointerException if this thread stored no
        // start.
        System.out.println(bean.getClass().getName() + ", " + beanName + "@ " + applicationContext + " init time : " + (System.currentTimeMillis() - threadLocal.get()));
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
