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

    /**
     * Holds the start time per thread, which relies on the before and after callbacks for a bean
     * running on the same thread with no other bean's callback in between.
     */
    private static final ThreadLocal<Long> threadLocal = new ThreadLocal<Long>();

    @Override
    public Object postProcessBeforeInitialization(Object o, String s) throws BeansException {
        Long l = System.currentTimeMillis();
        threadLocal.set(l);
        return o;
    }

    @Override
    public Object postProcessAfterInitialization(Object o, String s) throws BeansException {
        // Assumes the before callback already ran on this thread; if it did not, get() returns
        // null and unboxing throws a NullPointerException.
        System.out.println(o.getClass().getName() + ", " + s + "@ " + applicationContext + " init time : " + (System.currentTimeMillis() - threadLocal.get()));
        return o;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
