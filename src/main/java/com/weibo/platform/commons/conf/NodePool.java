/*
 * Represents a named node pool and its deploy path, and works out which pool the running
 * application belongs to. Pools come from name.conf lines of the form name=deployPath. A pool name
 * splits on '-' into app name and IDC. loadNodePool compares the working directory with each
 * pool's deploy path and returns the first prefix match. If nothing matches and exactly one pool
 * exists, it returns that pool; otherwise it returns null. loadDefaultNodeConf builds a pool from
 * node.conf properties instead.
 */
package com.weibo.platform.commons.conf;

import cn.sina.api.commons.util.ApiLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class NodePool {

    /**
     * 默认的 weibo node pool 配置文件路径
     */
    public static final String DEFAULT_WEIBO_NODE_POOL_CONF_PATH = "/data1/node_pool/";

    /**
     * name.conf 文件的配置名称
     */
    public static final String NODE_POOL_NAME_CONFIG = "name.conf";

    /**
     * weibo微应用的node配置，默认配置文件名
     */
    public static final String DEFAULT_NODE_CONF = "node.conf";

    /**
     * 节点名称
     */
    private String name;

    /**
     * 节点部署路径
     */
    private String deployPath;

    /**
     * 节点名称，拆分
     */
    private String[] nameParts;

    /**
     * The name must contain a '-'. For example, "feed-tc" gives app "feed" and IDC "tc", while
     * "feed" throws IllegalArgumentException. deployPath may be null.
     */
    NodePool(String name, String deployPath) {
        this.name = name;
        this.deployPath = deployPath;
        this.nameParts = name.split("-");
        if (nameParts.length < 2) {
            throw new IllegalArgumentException("invalid node pool name:" + name);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * nameParts is not recomputed, so getAppName and getIDC keep reflecting the name given to the
     * constructor.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDeployPath() {
        return deployPath;
    }

    public void setDeployPath(String deployPath) {
        this.deployPath = deployPath;
    }

    /**
     * Only the first two parts are used, so "a-b-c" gives app "a" and IDC "b".
     */
    public String getAppName() {
        return nameParts[0];
    }

    public String getIDC() {
        return nameParts[1];
    }

    public static List<NodePool> getNodePools() {
        return loadNodePools(DEFAULT_WEIBO_NODE_POOL_CONF_PATH);
    }

    /**
     * 加载配置
     *
     * @param nodeConfigPath
     * @return
     */
    public static List<NodePool> loadNodePools(String nodeConfigPath) {
        if (StringUtils.isBlank(nodeConfigPath)) {
            nodeConfigPath = DEFAULT_WEIBO_NODE_POOL_CONF_PATH;
        }
        File nodePath = new File(nodeConfigPath);
        // A missing directory is only warned about and gives an empty list. An existing path that
        // is not a directory throws.
        if (!nodePath.exists()) {
            ApiLogger.warn("ConfigLoader node pool conf path (" + nodeConfigPath + ") is not exists.");
            return Collections.emptyList();
        }
        if (!nodePath.isDirectory()) {
            throw new IllegalArgumentException("nodeConfigPath must is a Directory");
        }
        File nodeConfigPathFile = new File(nodePath, NODE_POOL_NAME_CONFIG);
        if (!nodeConfigPathFile.exists()) {
            ApiLogger.warn("ConfigLoader node pool name config (" + nodeConfigPathFile.getAbsolutePath() + ") is not exists.");
            return Collections.emptyList();
        }

        LineIterator lineIterator = null;
        try {
            lineIterator = IOUtils.lineIterator(new FileInputStream(nodeConfigPathFile), "UTF-8");
            String line;
            List<NodePool> poolList = new ArrayList<NodePool>();
            while (lineIterator.hasNext()) {
                line = lineIterator.nextLine();
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                // Splitting on every '=' rejects lines with no '=' or with more than one. For
                // example, "app-tc=/x=y" gives three parts, and "app-tc=" gives one part because
                // split drops the trailing empty string.
                String[] nameValue = line.split("=");
                if (nameValue.length != 2) {
                    ApiLogger.warn("invalid pool config:" + line + ",in file:" + nodeConfigPath);
                    continue;
                }
                ApiLogger.info("ConfigLoader pool name config: " + line);
                // A name without '-' throws here. The catch below then makes the whole method
                // return an empty list, dropping pools already read.
                poolList.add(new NodePool(nameValue[0].trim(), nameValue[1].trim()));
            }
            return poolList;
        } catch (Exception e) {
            ApiLogger.error("read pool name config file error.", e);
        } finally {
            // The iterator and its stream are closed on every exit path; closeQuietly accepts
            // null.
            LineIterator.closeQuietly(lineIterator);
        }
        return Collections.emptyList();
    }

    /**
     * 加載当前应用的node配置
     *
     * @param nodeConfPath
     * @param appDeployPath
     * @return
     */
    public static NodePool loadNodePool(String nodeConfPath, String appDeployPath) {
        if (appDeployPath == null) {
            appDeployPath = getAppDeployPath();
        }
        // A trailing separator makes the prefix test compare whole path segments. For example,
        // "/app/foo/" does not start with "/app/fo/".
        if (!appDeployPath.endsWith(File.separator)) {
            appDeployPath += File.separator;
        }
        ApiLogger.info("AppDeployPath " + appDeployPath);

        List<NodePool> poolList = loadNodePools(nodeConfPath);
        for (NodePool nodePool : poolList) {
            // A relative deploy path resolves against the working directory.
            File file = new File(nodePool.getDeployPath());

            String absolutePath = file.getAbsolutePath();
            String canonicalPath = null;
            try {
                // The canonical path resolves symbolic links, so a pool configured through a link
                // still matches an app running from the link's target.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                ApiLogger.warn("getCanonicalPath error: " + e.getMessage());
                canonicalPath = file.getAbsolutePath();
            }

            if (!absolutePath.equals(canonicalPath)) {
                ApiLogger.info("AppDeployPath is a symbolic link, canonicalPath is " + canonicalPath);
            }

            if (!absolutePath.endsWith(File.separator)) {
                absolutePath += File.separator;
            }
            if (!canonicalPath.endsWith(File.separator)) {
                canonicalPath += File.separator;
            }

            // The first matching pool in file order wins.
            if (appDeployPath.startsWith(absolutePath) || appDeployPath.startsWith(canonicalPath)) {
                return nodePool;
            }
        }

        // A single configured pool is used even when its path does not match, with a warning.
        if (poolList.size() == 1) {
            NodePool nodePool = poolList.get(0);
            ApiLogger.warn("node pool deploy path config mismatch, node config deploy path:" + nodePool.getDeployPath() + ", app deploy path:" + appDeployPath);
            return nodePool;
        } else {
            ApiLogger.warn("ConfigLoader cannot find any app pool by path:" + appDeployPath);
        }
        return null;
    }

    /**
     * The result ends in "." (for example "/app/x/."). After the separator is added it becomes
     * "/app/x/./", which still starts with a pool path of "/app/x/".
     */
    public static final String getAppDeployPath() {
        File file = new File(".");
        String appDeployPath = file.getAbsolutePath();
        ApiLogger.info("App Deploy Path:" + appDeployPath);
        return appDeployPath;
    }

    /**
     * The null conf path makes loadNodePools fall back to the default directory.
     */
    public static NodePool loadNodePool() {
        String appDeployPath = getAppDeployPath();
        ApiLogger.info("current app deploy path:" + appDeployPath);
        return loadNodePool(null, appDeployPath);
    }

    /**
     * weibo通用的node配置，不针对具体的微应用。
     *
     * @param weiboConfPath
     * @return
     */
    public static final NodePool loadDefaultNodeConf(String weiboConfPath) {
        ApiLogger.info("loadDefaultNodeConf from " + weiboConfPath);

        File weiboConfDir = new File(weiboConfPath);
        File defaultNodeConf = new File(weiboConfDir, DEFAULT_NODE_CONF);

        // A missing or unreadable file gives null, while a failure during reading throws
        // RuntimeException.
        if (!defaultNodeConf.exists() || !defaultNodeConf.canRead()) {
            ApiLogger.warn(defaultNodeConf.getAbsolutePath() + " is not exists or can not read.");
            return null;
        }

        Properties nodeProperties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(defaultNodeConf);
            nodeProperties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("load default node properties error:" + defaultNodeConf.getAbsolutePath(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore close error
                }
            }
        }
        String nodeName = nodeProperties.getProperty("default.node.name");
        String deployPath = nodeProperties.getProperty("default.node.deploy.path");

        // Both keys are required, and the name must still contain '-' or the constructor throws.
        if (StringUtils.isBlank(nodeName) || StringUtils.isBlank(deployPath)) {
            ApiLogger.warn(defaultNodeConf.getAbsolutePath() + " conf error,default.node.name or default.node.deploy.path ");
            return null;
        }
        return new NodePool(nodeName, deployPath);
    }
}
