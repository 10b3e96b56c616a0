package com.weibo.api.motan.config;

/**
 * Stand-in for the RPC framework's protocol settings: keeps what it is given.
 */
public class ProtocolConfig {

    private String name;
    private boolean isDefault;
    private String haStrategy;
    private String loadbalance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setHaStrategy(String haStrategy) {
        this.haStrategy = haStrategy;
    }

    public void setLoadbalance(String loadbalance) {
        this.loadbalance = loadbalance;
    }
}
