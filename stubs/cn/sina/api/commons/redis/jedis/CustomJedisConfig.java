package cn.sina.api.commons.redis.jedis;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Stand-in for the platform's redis pool settings: commons-pool's settings plus two of its own.
 */
public class CustomJedisConfig extends GenericObjectPool.Config {

    private int timeBetweenInvalidateConnect;
    private int soTimeout;

    public int getTimeBetweenInvalidateConnect() {
        return timeBetweenInvalidateConnect;
    }

    public void setTimeBetweenInvalidateConnect(int timeBetweenInvalidateConnect) {
        this.timeBetweenInvalidateConnect = timeBetweenInvalidateConnect;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
}
