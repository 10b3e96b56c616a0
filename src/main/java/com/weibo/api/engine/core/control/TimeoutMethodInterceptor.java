/*
 * Runs each intercepted method call on a thread pool, waits for it at most a set number of
 * milliseconds, and turns calls away once too many are running for the same target class. invoke
 * wraps the call in a task, looks up or installs the per-class counter in speedStat, submits the
 * task, then either returns at once (fork) or blocks on the future. The counter map and the
 * default pool are static, so every interceptor instance shares them, and interceptors for the
 * same class share one counter even when their thresholds differ.
 */
package com.weibo.api.engine.core.control;

import cn.sina.api.commons.thead.TraceableThreadExecutor;
import cn.sina.api.commons.util.ApiLogger;
import cn.sina.api.commons.util.StatLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 方法调用超时拦截控制类
 */
public class TimeoutMethodInterceptor implements MethodInterceptor {

    /**
     * With this pool, 100 core threads run first; threads beyond 100, up to 500, start only once
     * 100 tasks are queued; when 500 are busy and the queue is full, the oldest queued task is
     * dropped to admit the new one.
     */
    private static final ThreadPoolExecutor DEFAULT_POOL = new TraceableThreadExecutor(
            100, // 最小线程数
            500, // 最大线程数
            60, TimeUnit.SECONDS, // 闲置线程60秒后会被回收
            new LinkedBlockingQueue<Runnable>(100), // 等待队列长度100
            new AggregatePoolThreadFactory(), // 自定义线程生成
            new ThreadPoolExecutor.DiscardOldestPolicy() // 被拒绝策略(抛弃等待时间最久的，将当前任务加入等待队列)
    );

    static {
        // Done once when the class is loaded, so the shared pool is registered a single time.
        StatLog.registerExecutor("default_aggregate_pool", DEFAULT_POOL);
    }

    // 全局共享，k -> 被拦截的方法所属的类, v -> 正在执行拦截方法的线程数
    private static final ConcurrentHashMap<Class<?>, AtomicLong> speedStat = new ConcurrentHashMap<>();

    //被拦截方法所属的类
    private Class<?> targetClass;

    // 拦截方法的执行时间(单位：ms)
    private long timeout;

    // 是否为异步执行拦截方法
    private boolean fork;

    // 正在执行拦截方法的线程数限制
    private int threshold;

    // 拦截方法的执行线程池
    private ExecutorService executor;

    /**
     * Passing null makes the interceptor use the shared DEFAULT_POOL.
     */
    public TimeoutMethodInterceptor(Class<?> targetClass, long timeout, boolean fork, int threshold) {
        this(targetClass, timeout, fork, threshold, null);
    }

    public TimeoutMethodInterceptor(Class<?> targetClass, long timeout, boolean fork, int threshold, ExecutorService executor) {
        this.targetClass = targetClass;
        this.timeout = timeout;
        this.fork = fork;
        this.threshold = threshold;
        if (executor == null) {
            this.executor = DEFAULT_POOL;
        } else {
            this.executor = executor;
        }
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // 统计当前累计请求数: counted while the task runs, even after its caller stopped waiting
                AtomicLong running = speedStat.get(targetClass);
                // Incremented on the pool thread, so tasks still waiting in the queue are not
                // counted.
                running.incrementAndGet();
                try {
                    return invocation.proceed();
                } catch (Exception e) {
                    throw e;
                } catch (Throwable e) {
                    // Callable.call may only throw Exception, so Errors and other Throwables are
                    // wrapped.
                    throw new RuntimeException(e);
                } finally {
                    // Decrementing in finally keeps the count right when the call throws.
                    running.decrementAndGet();
                }
            }
        };

        // 获取当前类的共享信息
        AtomicLong concurrent = speedStat.get(targetClass);
        // The first call for a class is not checked against the threshold. The counter starts at 1
        // and is then incremented to 2, so it stays one above the number of calls in flight.
        // Concurrent first calls share the one counter that is installed.
        if (concurrent == null) {
            speedStat.putIfAbsent(targetClass, new AtomicLong(1));
            concurrent = speedStat.get(targetClass);
        } else if (concurrent.get() > threshold) {
            // 拒绝服务，超过阙值
            ApiLogger.warn("reject module service:" + targetClass + ", accumulation=" + concurrent.get());
            // With threshold 300 and 300 calls in flight the counter reads 301, so 301 > 300 and
            // the caller gets null without the method running.
            return null;
        }

        try {
            Future<Object> future = executor.submit(task);
            // With fork the caller gets null right after submitting; the task's result and any
            // exception it throws are not returned to the caller.
            if (!fork) {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the caller gets null.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // On timeout the task is not cancelled and the caller gets null; the task stays
            // counted until it ends.
            ApiLogger.warn("aggregate module service timeout.", e);
        } catch (ExecutionException e) {
            // Rethrows what the target method threw rather than the wrapper; Errors arrive as the
            // RuntimeException built in call.
            throw e.getCause();
        }

        return null;
    }


    private static class AggregatePoolThreadFactory implements ThreadFactory {
        static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        public AggregatePoolThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread creating the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // poolNumber is static, so each factory takes the next number: the first names its
            // threads aggregate-pool-1-thread-1, -2, and so on.
            namePrefix = "aggregate-pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the stack size to the JVM default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Daemon threads do not keep the JVM from exiting.
            t.setDaemon(true);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

}
