package cn.sina.api.commons.cache;

import java.util.List;

/**
 * Stand-in for the platform's memcache client: holds the servers it was given, opens no
 * connection.
 */
public class MemcacheClientImpl implements MemcacheClient {

    private final List<String> servers;

    public MemcacheClientImpl(List<String> servers) {
        this.servers = servers;
    }

    public List<String> getServers() {
        return servers;
    }

    @Override
    public String toString() {
        return "MemcacheClient" + servers;
    }
}
