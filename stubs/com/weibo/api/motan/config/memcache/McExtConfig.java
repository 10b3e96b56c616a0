package com.weibo.api.motan.config.memcache;

/**
 * Stand-in for the RPC framework's memcache connection settings: keeps what it is given.
 */
public class McExtConfig {

    private int minSpareConnections;
    private int maxSpareConnections;
    private int maxBusyTime;
    private int socketConnectTimeOut;
    private int socketTimeOut;
    private boolean consistentHashEnable;
    private boolean primitiveAsString;

    public void setMinSpareConnections(int minSpareConnections) {
        this.minSpareConnections = minSpareConnections;
    }

    public void setMaxSpareConnections(int maxSpareConnections) {
        this.maxSpareConnections = maxSpareConnections;
    }

    public void setMaxBusyTime(int maxBusyTime) {
        this.maxBusyTime = maxBusyTime;
    }

    public void setSocketConnectTimeOut(int socketConnectTimeOut) {
        this.socketConnectTimeOut = socketConnectTimeOut;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public void setConsistentHashEnable(boolean consistentHashEnable) {
        this.consistentHashEnable = consistentHashEnable;
    }

    public void setPrimitiveAsString(boolean primitiveAsString) {
        this.primitiveAsString = primitiveAsString;
    }
}
