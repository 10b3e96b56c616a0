/*
 * Wraps @SLA-marked fields of each Spring bean in a proxy that limits how long and how many calls
 * to the dependency may run. Before each bean is initialized, its declared fields are scanned. For
 * each annotated non-static field, the current value is read and its settings are merged with any
 * @SLA on the value's own class. The field is then overwritten with a proxy carrying a
 * TimeoutMethodInterceptor. The bean factory handed over through setBeanFactory is used only to
 * look up a named executor.
 */
package com.weibo.api.engine.core.control;

import cn.sina.api.commons.util.ApiLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Component
public class SLAPostBeanProcess implements BeanPostProcessor, BeanFactoryAware {

	private BeanFactory beanFactory;

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// Beans pass through unchanged here, because all proxying is done before initialization,
		// so init methods already see the proxied fields.
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean != null) {
			autowireTimeoutFacade(bean);
		}
		return bean;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * 注入Service时配置超时参数
	 */
	private void autowireTimeoutFacade(Object target) {
		Class<?> targetClass = target.getClass();
		// getDeclaredFields covers private fields but only those declared on the bean's own
		// runtime class, not inherited ones.
		for (Field field : targetClass.getDeclaredFields()) {
			Annotation annotation = findSlaAnnotation(field);
			if (annotation != null) {
				if (Modifier.isStatic(field.getModifiers())) {
					ApiLogger.warn("SLA annotation is not supported on static fields: " + field);
					continue;
				}
				ReflectionUtils.makeAccessible(field);
				// Reads whatever was injected before initialization; that instance becomes the
				// proxy's target.
				Object fieldValue = ReflectionUtils.getField(field, target);
				autowireDependentServiceTimeout(target, fieldValue, field);
			}
		}
	}

	private void autowireDependentServiceTimeout(Object target, Object dependence, Field field) {
		SLA callSla = findSlaAnnotation(field);
		SLA dependenceServiceSla = findSlaAnnotation(dependence.getClass());
		if (callSla == null && dependenceServiceSla == null) {
			return;
		}
		// Either annotation may be missing; when only one exists it stands in for both, so the
		// merge below yields its own values.
		if (callSla == null) {
			callSla = dependenceServiceSla;
		} else if (dependenceServiceSla == null) {
			dependenceServiceSla = callSla;
		}

		// The stricter setting wins: a field timeout of 500 with a class timeout of 800 gives 500,
		// fork is on if either side asks for it, and the smaller threshold is kept.
		long timeout = Math.min(callSla.timeout(), dependenceServiceSla.timeout());
		boolean fork = callSla.fork() | dependenceServiceSla.fork();
		int threshold = Math.min(callSla.threshold(), dependenceServiceSla.threshold());

		ExecutorService executor = null;
		// The executor name comes from the field's annotation, or from the class annotation when
		// the field had none, since callSla was replaced above.
		String executorBeanName = callSla.executor();
		if (StringUtils.hasText(executorBeanName)) {
			Object obj = beanFactory.getBean(executorBeanName);
			// If the named bean is not an ExecutorService, executor stays null and the interceptor
			// falls back to its shared default pool.
			if ((obj != null) && (obj instanceof ExecutorService)) {
				executor = (ExecutorService) obj;
			}
		}

		ProxyFactory factory = new ProxyFactory(dependence);
		factory.addAdvice(new TimeoutMethodInterceptor(dependence.getClass(), timeout, fork, threshold, executor));

		ReflectionUtils.makeAccessible(field);
		// The field now holds the proxy, so every call the bean makes through it goes through the
		// interceptor.
		ReflectionUtils.setField(field, target, factory.getProxy());
	}

	/**
	 * <p/>class上找到对应的注解@SLA
	 */
	private SLA findSlaAnnotation(Class<?> targetClass) {
		return targetClass.getAnnotation(SLA.class);
	}

	private SLA findSlaAnnotation(AccessibleObject ao) {
		AccessibleObject resolved = ao;
		// A bridge method is resolved to the method it bridges so the annotation is read from the
		// declared method; fields are used as given.
		if (ao instanceof Method) {
			resolved = BridgeMethodResolver.findBridgedMethod((Method) ao);
		}
		return resolved.getAnnotation(SLA.class);
	}
}
