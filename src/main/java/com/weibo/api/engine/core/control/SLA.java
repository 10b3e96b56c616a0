package com.weibo.api.engine.core.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注API依赖的三方服务的SLA指标，可以对依赖三方服务的超时、并发数等做控制。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface SLA {

    // timeout 用于标识依赖的三方服务允许的超时时间，默认800ms。
    long timeout() default 800;

    // fork 是否异步调用
    boolean fork() default false;

    // threshold 用于标识至多有多少个实例在同时运行，默认300。
    int threshold() default 300;

    // executor对应的ExecutorService
    String executor() default "";
}
