/*
 * A named on/off flag. open is volatile, so a change made on one thread is visible to readers on
 * other threads.
 */
package com.weibo.platform.commons.switcher;

/**
 * 开关
 */
public class Switcher {

    private final String name;
    private volatile boolean open;

    public Switcher(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
