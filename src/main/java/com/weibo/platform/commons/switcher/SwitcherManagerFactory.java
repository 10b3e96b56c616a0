/*
 * Holds one SwitcherManager and always hands out that same instance.
 */
package com.weibo.platform.commons.switcher;

public class SwitcherManagerFactory {

    private final SwitcherManager switcherManager = new SwitcherManager();

    public SwitcherManager getSwitcherManager() {
        return switcherManager;
    }
}
