package com.weibo.vintage.client;

import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.VintageConfig;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Stand-in for the config-service client, serving each group from the local file of that name (a
 * relative name is taken from the working directory), read as a properties file. A daemon thread
 * checks the subscribed files about once a second and delivers a group's data again when its
 * content changed.
 */
public class StaticsConfigServiceClient {

    private static final Logger log = Logger.getLogger(StaticsConfigServiceClient.class);
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private final VintageConfig config;
    private final Map<String, CopyOnWriteArraySet<ConfigServiceChangeListener>> listeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<ConfigServiceChangeListener>>();
    private final Map<String, String> contents = new ConcurrentHashMap<String, String>();
    private volatile Thread watcher;

    public StaticsConfigServiceClient(VintageConfig config) {
        this.config = config;
    }

    public synchronized void start() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread("config-service-watcher " + config.getPullServerAddress()) {
            @Override
            public void run() {
                while (watcher == this) {
                    try {
                        Thread.sleep(CHECK_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    checkChanges();
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public Map<String, String> lookup(String group) {
        return parse(read(group));
    }

    public void subscribeGroupDataChanges(String group, ConfigServiceChangeListener listener) {
        String content = read(group);
        contents.put(group, content);
        CopyOnWriteArraySet<ConfigServiceChangeListener> groupListeners = listeners.get(group);
        if (groupListeners == null) {
            listeners.put(group, groupListeners = new CopyOnWriteArraySet<ConfigServiceChangeListener>());
        }
        groupListeners.add(listener);
        notify(group, content, listener, NotifyAction.ADD);
    }

    public void unsubscribeAllNodeChanges() {
        listeners.clear();
        contents.clear();
    }

    public synchronized void close() {
        Thread running = watcher;
        watcher = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private void checkChanges() {
        for (Map.Entry<String, CopyOnWriteArraySet<ConfigServiceChangeListener>> entry : listeners.entrySet()) {
            String group = entry.getKey();
            String content = read(group);
            if (content.equals(contents.put(group, content))) {
                continue;
            }
            for (ConfigServiceChangeListener listener : entry.getValue()) {
                notify(group, content, listener, NotifyAction.UPDATE);
            }
        }
    }

    private void notify(final String group, String content, final ConfigServiceChangeListener listener, final NotifyAction action) {
        final Map<String, String> data = parse(content);
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                try {
                    listener.handleDataChange(group, data, action);
                } catch (Exception e) {
                    log.error("config service listener error, group=" + group, e);
                }
            }
        };
        Executor executor = listener.getExecutor();
        if (executor == null) {
            delivery.run();
        } else {
            executor.execute(delivery);
        }
    }

    private static String read(String group) {
        File file = new File(group);
        if (!file.isFile()) {
            return "";
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("config service read error, group=" + group, e);
            return "";
        }
    }

    private static Map<String, String> parse(String content) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> data = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            data.put(key, properties.getProperty(key));
        }
        return data;
    }
}
