/*
 * Gives static access to a single SwitcherManagerFactory, created when this class initializes.
 */
package com.weibo.platform.commons.switcher;

public class SwitcherManagerFactoryLoader {

    private static final SwitcherManagerFactory switcherManagerFactory = new SwitcherManagerFactory();

    public static SwitcherManagerFactory getSwitcherManagerFactory() {
        return switcherManagerFactory;
    }
}
