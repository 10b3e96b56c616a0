package com.weibo.vintage.model;

/**
 * Stand-in for the config-service client settings. The local stand-in client reads files, so the
 * pull server address is only kept.
 */
public class VintageConfig {

    private String pullServerAddress;

    public String getPullServerAddress() {
        return pullServerAddress;
    }

    public void setPullServerAddress(String pullServerAddress) {
        this.pullServerAddress = pullServerAddress;
    }
}
