package com.weibo.api.motan.config;

import com.weibo.api.motan.config.memcache.McExtConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the RPC framework's service reference. The RPC framework and the remote services
 * are not rebuilt: getRef() gives a proxy of the interface that describes its settings and
 * refuses any remote call.
 */
public class RefererConfig<T> {

    private Class<T> interfaceClass;
    private RegistryConfig registry;
    private ProtocolConfig protocol;
    private McExtConfig extConfig;
    private String group;
    private String directUrl;
    private String application;
    private String module;
    private int retries;
    private int requestTimeout;
    private boolean check;
    private boolean throwException;

    public void setInterface(Class<T> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    public void setRegistry(RegistryConfig registry) {
        this.registry = registry;
    }

    public void setProtocol(ProtocolConfig protocol) {
        this.protocol = protocol;
    }

    public void setExtConfig(McExtConfig extConfig) {
        this.extConfig = extConfig;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }

    public T getRef() {
        final String description = "referer of " + interfaceClass.getName() + "(protocol=" + protocol.getName()
                + ", group=" + group + ", directUrl=" + directUrl + ", registry=" + registry + ")";
        return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class<?>[] {interfaceClass}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("toString".equals(method.getName())) {
                            return description;
                        }
                        if ("hashCode".equals(method.getName())) {
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(method.getName())) {
                            return proxy == args[0];
                        }
                        throw new UnsupportedOperationException("no remote service behind " + description);
                    }
                }));
    }
}
