package com.weibo.platform.commons.reload.confs;

/**
 *
 * <p>Implement this interface for notifications on reconfiguration.</p>
 *
 */
public interface ReconfigurationAware {

    /**
     * Checked exceptions are allowed to propagate to whoever drives the reconfiguration.
     */
    void beforeReconfiguration() throws Exception;

    void afterReconfiguration() throws Exception;
}
