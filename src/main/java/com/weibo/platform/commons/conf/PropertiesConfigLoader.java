/*
 * Collects configuration into one Properties map by reading .properties and .xml files from three
 * places in order. These are the system directory under the conf root (plus its IDC subdirectory),
 * the node pool's directory under pools, and a confs directory on the classpath. A later file
 * overwrites an earlier key with a warning. A JVM system property with the same key replaces any
 * file value. The constructor resolves the conf root and node, and load() must run before file
 * values are available.
 */
package com.weibo.platform.commons.conf;

import cn.sina.api.commons.util.ApiLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PropertiesConfigLoader implements ConfigLoader {

    /**
     * 存贮properties的集合
     */
    private Properties properties = new Properties();

    /**
     * 系统定义变量,如果WEIBO_CONF_PATH没有配置，默认为/data1/confs
     */
    public static final String WEIBO_CONF_PATH_VAR = "WEIBO_CONF_PATH";

    /**
     * 系统定义变量，是否指定配置部署路径，如果没有的，则通过当前部署路径模糊匹配
     */
    public static final String NODE_CONF_PATH_VAR = "NODE_CONF_PATH";

    /**
     * 系统定义变量，是否指定当前执行所属的node
     */
    public static final String NODE_POOL_NAME = "NODE_POOL_NAME";

    /**
     * 默认指定/data1/confs
     */
    public static final String DEFAULT_WEIBO_CONF_PATH = "/data1/confs";

    /**
     * 读取xml格式的配置文件
     */
    public static final String XML_FILE_EXTENSION = ".xml";

    /**
     * 设置节点
     */
    private NodePool node;

    /**
     * 配置路径
     */
    private String weiboConfPath;

    /**
     * ClassPath路径
     */
    private String classPathConfPath;

    PropertiesConfigLoader() {
        this(null, null);
    }

    /**
     * The conf root comes from the argument, else the WEIBO_CONF_PATH environment variable, else
     * the default. The node comes from the argument, else the NODE_POOL_NAME system property, else
     * path matching via NodePool, else node.conf under the conf root. It may still end up null.
     */
    public PropertiesConfigLoader(String weiboConfPath, NodePool node) {
        if (StringUtils.isBlank(weiboConfPath)) {
            weiboConfPath = System.getenv(WEIBO_CONF_PATH_VAR);
            if (StringUtils.isBlank(weiboConfPath)) {
                weiboConfPath = DEFAULT_WEIBO_CONF_PATH;
                ApiLogger.info("use default conf path:" + DEFAULT_WEIBO_CONF_PATH);
            } else {
                ApiLogger.info("use system env conf path:" + weiboConfPath);
            }
        }
        this.weiboConfPath = weiboConfPath;

        if (node == null) {

            String appNodePollName = System.getProperty(NODE_POOL_NAME);
            if (StringUtils.isNotBlank(appNodePollName)) {
                info("Load config from NODE_POOL_NAME specified pool, poolName: " + appNodePollName.trim());
                // The pool name must contain '-', or the IllegalArgumentException from NodePool
                // escapes this constructor. No deploy path is needed because the node is named
                // directly.
                node = new NodePool(appNodePollName.trim(), null);
            }
            if (node == null) {
                String appNodeConfPath = System.getProperty(NODE_CONF_PATH_VAR);
                // An unset NODE_CONF_PATH is blank, so loadNodePools uses its default directory.
                node = NodePool.loadNodePool(appNodeConfPath, null);
                if (node == null) {
                    ApiLogger.warn("ConfigLoader can not get node config, use default node pool.");
                    node = NodePool.loadDefaultNodeConf(weiboConfPath);
                    if (node == null) {
                        ApiLogger.warn("ConfigLoader load default app node config fail.");
                    }
                }
            }
        }

        this.node = node;

        URL resourceUrl = PropertiesConfigLoader.class.getClassLoader().getResource("confs");
        if (resourceUrl != null) {
            // The URL's percent-encoding is decoded, so a classpath containing spaces is found.
            // Confs inside a jar are no file, and that stage is skipped.
            File resourceFile = FileUtils.toFile(resourceUrl);
            // A null classPathConfPath makes the classpath stage skip itself.
            this.classPathConfPath = resourceFile == null ? null : resourceFile.getPath();
        }
    }

    public String getWeiboConfPath() {
        return weiboConfPath;
    }

    @Override
    public void load() {
        // 1、加载系统配置
        // 2、加载应用自定义配置
        // 3、加載classpath下面的配置
        loadSystemConfigProperties();
        // The order sets precedence: pool values override system values, and classpath values
        // override both. A second load() re-reads everything and overwrites keys again, leaving
        // keys it does not touch in place.
        loadAppNodePoolConfigProperties();
        loadClassPathConfigProperties();
        StringWriter writer = new StringWriter();
        writer.append("\n");
        printProperties(writer);
        ApiLogger.info("===============properties begin===============");
        ApiLogger.info(writer.toString());
        ApiLogger.info("===============properties end===============");
    }

    /**
     * This is null when no node was resolved, which disables IDC loading.
     */
    public String getIDC() {
        if (node == null) {
            return null;
        }
        return node.getIDC();
    }

    public NodePool getNodePool() {
        return node;
    }

    /**
     * 加载system的配置，与微应用无关
     */
    private void loadSystemConfigProperties() {
        info("load system config.");
        File sysConfigPath = new File(weiboConfPath, "system");
        // Only the system stage also loads the IDC subdirectory.
        loadPropertiesFromPath(sysConfigPath, true);
    }

    /**
     * 加载应用所在节点池的properties配置
     */
    private void loadAppNodePoolConfigProperties() {
        if (node == null) {
            info("ConfigLoader app node is null, skip load pool config.");
            return;
        }

        info("ConfigLoader load app node pool config,poolName:" + node.getName());
        // For example, conf root "/c" and pool "feed-tc" give "/c/pools/feed-tc".
        File appConfPath = new File(weiboConfPath, "pools" + File.separator + node.getName());
        loadPropertiesFromPath(appConfPath, false);
    }

    /**
     * 加載classpath下面的confs文件夾中的配置文件配置
     */
    private void loadClassPathConfigProperties() {
        if (classPathConfPath != null) {
            info("load class path config.");
            File classPathFile = new File(classPathConfPath);
            loadPropertiesFromPath(classPathFile, false);
        }
    }

    /**
     * 加载配置文件
     * @param dir
     * @param loadIdc
     */
    private void loadPropertiesFromPath(final File dir, final boolean loadIdc) {
        if (dir == null) {
            return;
        }
        String dirPath = dir.getAbsolutePath();
        info("load config from path:" + dirPath);
        if (!dir.exists()) {
            warn(dirPath + " is not exist");
            return;
        }
        if (!dir.isDirectory()) {
            warn(dirPath + " is not a directory.");
            return;
        }
        // Hidden or unreadable directories are skipped with a warning rather than failing the
        // load.
        if (dir.isHidden() || !dir.canRead()) {
            warn(dirPath + " can not be read.");
            return;
        }

        //加载 “*.properties” 与 “*.xml” 结尾的配置文件
        loadPropertiesFromDir(dir);
        // The IDC directory is read after its parent, so IDC-specific values override shared ones.
        // For example, IDC "tc" reads system/tc after system.
        String idc = getIDC();
        if (loadIdc && !StringUtils.isBlank(idc)) {
            info("load idc properties:" + idc);
            File idcDir = new File(dir, idc);
            if (idcDir.exists() && idcDir.canRead()) {
                loadPropertiesFromDir(idcDir);
            } else {
                warn(idcDir.getAbsolutePath() + " is not exist or can not be read.");
            }
        }
    }

    /**
     * 加载文件中的配置
     * @param dir
     */
    private void loadPropertiesFromDir(final File dir) {
        // The filter excludes directories, so the IDC subdirectory is loaded only by the explicit
        // step above. listFiles order is unspecified, so the winner for a key duplicated across
        // files in one directory is unspecified too.
        File[] propertiesFiles = dir.listFiles(new PropertiesFileFilter(false));
        for (File propertiesFile : propertiesFiles) {
            loadPropertiesFromFile(propertiesFile);
        }
    }

    /**
     * Blank keys are skipped. propertyNames also includes keys from fileProperties defaults.
     * getProperty returns null for a non-String value, so get() is tried next and the value is
     * stored as its toString.
     */
    private static void mergeProperties(File propertiesFile, Properties fileProperties, Properties properties) {
        Enumeration<?> enumeration = fileProperties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (StringUtils.isBlank(key)) {
                continue;
            }
            // 优先使用System Property
            Object value = System.getProperty(key);
            if (value == null) {
                value = fileProperties.getProperty(key);
                if (value == null) {
                    value = fileProperties.get(key);
                }
            } else {
                info("load property key " + key + " from system property,value is " + value);
            }
            // put returns the previous value, which is how an override is detected and reported.
            Object oldValue = properties.put(key, value == null ? null : value.toString());
            if (oldValue != null) {
                StringBuilder buf = new StringBuilder();
                if (propertiesFile != null) {
                    buf.append(propertiesFile.getAbsolutePath() + "'s ");
                }
                buf.append("property key:").append(key).append(" new value(").append(value)
                        .append(") override old value:(").append(oldValue).append(")");
                warn(buf.toString());
            }
        }
    }

    /**
     * Accepts readable, non-hidden files ending in .properties or .xml. Directories are accepted
     * only when the flag is set, and other readable files are warned about and rejected.
     */
    private static class PropertiesFileFilter implements FileFilter {

        private boolean inclodeDir;

        public PropertiesFileFilter(boolean inclodeDir) {
            this.inclodeDir = inclodeDir;
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isHidden()) {
                return false;
            }
            if (!pathname.canRead()) {
                warn(pathname.getAbsolutePath() + " can not be read.");
                return false;
            }
            if (pathname.isDirectory()) {
                if (inclodeDir) {
                    return true;
                }
                return false;
            }
            if (!pathname.getName().endsWith(".properties") && !pathname.getName().endsWith(".xml")) {
                warn(pathname.getAbsolutePath() + " is not a properties file.");
                return false;
            }
            return true;
        }
    }

    /**
     * 加载properties文件
     */
    private void loadPropertiesFromFile(final File propertiesFile) {
        info("load property from:" + propertiesFile.getAbsolutePath());
        Properties p = new Properties();
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            if (propertiesFile.getName().endsWith(XML_FILE_EXTENSION)) {
                in = new FileInputStream(propertiesFile);
                p.loadFromXML(in);
            } else {
                reader = new BufferedReader(new FileReader(propertiesFile));
                p.load(reader);
            }
        } catch (FileNotFoundException e) {
            warn(propertiesFile.getAbsolutePath() + " is not exist");
        } catch (IOException e) {
            warn(propertiesFile.getAbsolutePath() + ":" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        mergeProperties(propertiesFile, p, properties);
    }

    /**
     * 警告
     * @param msg
     */
    private static void warn(String msg) {
        ApiLogger.warn(msg);
    }

    /**
     * 信息
     * @param msg
     */
    private static void info(String msg) {
        ApiLogger.info(msg);
    }

    @Override
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String getProperty(String name, String defaultVal) {
        String value = properties.getProperty(name, defaultVal);
        // The null check covers a null defaultVal, which getProperty can pass through unchanged.
        return value == null ? defaultVal : value;
    }

    /**
     * Returns the live map, so a caller's changes alter what this loader serves.
     */
    @Override
    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Keys are sorted. stringPropertyNames leaves out entries whose key or value is not a String.
     * Each line is flushed, and write errors become RuntimeException.
     */
    public void printProperties(Writer writer) {
        List<String> keyList = new ArrayList<String>(this.properties.stringPropertyNames());
        Collections.sort(keyList);
        for (String key : keyList) {
            Object value = this.properties.getProperty(key);
            try {
                writer.write(key + "=" + value + "\n");
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 合并property
     * @param properties
     */
    @Override
    public void mergeProperties(Properties properties) {
        mergeProperties(null, properties, this.properties);
    }

}
