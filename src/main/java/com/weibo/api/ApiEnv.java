/*
 * Reads the process-wide API flags once, when the class loads: intranet mode, stress-test mode and
 * a version number. They come from the classpath file global.properties or, when that resource is
 * absent, from the ConfigLoader. The flags live in static fields, and the setters overwrite them
 * for every thread. Intranet mode can also be set per thread through a ThreadLocal, which
 * isIntranetMode checks first. The deprecated getProperty methods read from whichever source the
 * loader chose.
 */
package com.weibo.api;

import com.weibo.platform.commons.conf.ConfigLoader;
import com.weibo.platform.commons.conf.ConfigLoaderFactory;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * API系统环境(根据global.properties文件进行定义) <li>1.系统是否采用内网 <li>2.系统是否采用压测环境 <li>3.系统默认使用的版本
 */
public class ApiEnv {
    public static final String GLOBAL_CONFIG_FILE="global.properties";
    public static final String INTRANT_MODE_KEY="global.intrant_mode";
    public static final String STRESS_TEST_MODE_KEY="global.stress_test_mode";
    public static final String VERSION_KEY="global.version";
    public static final String DEFAULT_VERSION_KEY="global.default_version";
    /**
     * Per-thread intranet override, where null means there is no override. A value set on a pooled
     * thread stays for every later task on that thread until removeThreadLocalIntranetMode is
     * called.
     */
    private static ThreadLocal<Boolean> threadLocalIntranetMode=new ThreadLocal<Boolean>();
    private static boolean ISINTRANETMODE=false;
    private static boolean ISSTRESSTESTMODE=false;
    private static int VERSION=0;
    private static Properties properties;
    static
    {
        InputStream in=null;
        try
        {
            in=ApiEnv.class.getClassLoader().getResourceAsStream(GLOBAL_CONFIG_FILE);
            if(in!=null)
            {
                // properties is assigned before load, so if load fails it stays non-null. The
                // deprecated getProperty methods then keep reading this partly filled object
                // instead of falling back to the ConfigLoader.
                properties=new Properties();
                properties.load(in);
                String intrantMode=properties.getProperty(INTRANT_MODE_KEY);
                // A missing value or any value other than "true" leaves intranet mode false here,
                // unlike the ConfigLoader branch.
                if("true".equalsIgnoreCase(intrantMode))
                {
                    ISINTRANETMODE=true;
                }
                String stressTestMode=properties.getProperty(STRESS_TEST_MODE_KEY);
                if("true".equalsIgnoreCase(stressTestMode))
                {
                    ISSTRESSTESTMODE=true;
                }
                else
                {
                    ISSTRESSTESTMODE=false;
                }
                String version=properties.getProperty(VERSION_KEY);
                // A missing or non-numeric value yields 4: null or "abc" gives 4, while "2" gives
                // 2.
                VERSION=NumberUtils.toInt(version,4);
                System.out.println("find global config file:"+GLOBAL_CONFIG_FILE);
            }
            else
            {
                System.out.println("use configloader");
                ConfigLoader configLoader=ConfigLoaderFactory.getConfigLoader(false);
                String intrantMode=configLoader.getProperty(INTRANT_MODE_KEY);
                // With the ConfigLoader, an absent key turns intranet mode on, and any present
                // value other than "true" (case ignored) turns it off.
                if(intrantMode==null)
                {
                    ISINTRANETMODE=true;
                }
                else
                {
                    ISINTRANETMODE="true".equalsIgnoreCase(intrantMode);
                }
                String stressTestMode=configLoader.getProperty(STRESS_TEST_MODE_KEY);
                if("true".equalsIgnoreCase(stressTestMode))
                {
                    ISSTRESSTESTMODE=true;
                }
                else
                {
                    ISSTRESSTESTMODE=false;
                }
                String version=configLoader.getProperty(VERSION_KEY);
                VERSION=NumberUtils.toInt(version,4);
            }
            System.out.println("isIntranetMode:"+ISINTRANETMODE);
            System.out.println("isStressTestMode:"+ISSTRESSTESTMODE);
        }
        catch(Exception e)
        {
            // A failure is only printed. Flags set before it keep their new values and the rest
            // keep their field defaults.
            System.out.println("init global config error:"+e.getMessage());
        }
        finally
        {
            // closeQuietly accepts the null stream left by the ConfigLoader branch and ignores
            // close errors.
            IOUtils.closeQuietly(in);
        }
    }

    public static Boolean getThreadLocalIntranetMode()
    {
        return threadLocalIntranetMode.get();
    }

    public static void setThreadLocalIntranetMode(boolean intranetMode)
    {
        threadLocalIntranetMode.set(intranetMode);
    }

    public static void removeThreadLocalIntranetMode()
    {
        threadLocalIntranetMode.remove();
    }

    /**
     * A per-thread value wins over the global flag: a global true with a thread value of false
     * returns false.
     */
    public static boolean isIntranetMode()
    {
        Boolean mode=threadLocalIntranetMode.get();
        if(mode!=null)
        {
            return mode.booleanValue();
        }
        return ISINTRANETMODE;
    }

    public static void setIntranetMode(boolean isIntranetMode)
    {
        System.out.println("set IntranetMode mode:"+isIntranetMode);
        // Changes the flag seen by every thread that has no per-thread override.
        ISINTRANETMODE=isIntranetMode;
    }


    public static boolean isStressTestMode()
    {
        return ISSTRESSTESTMODE;
    }

    public static void setStressTestMode(boolean isStressTestMode)
    {
        System.out.println("set StressTestMode mode:"+isStressTestMode);
        ApiEnv.ISSTRESSTESTMODE=isStressTestMode;
    }

    /**
     * 已废弃
     * 
     */
    @Deprecated
    public static int getVersion()
    {
        return VERSION;
    }

    /**
     * 已废弃
     * 
     */
    @Deprecated
    public static void setVersion(int version)
    {
        ApiEnv.VERSION=version;
    }

    /**
     * 已废弃
     * 
     */
    @Deprecated
    public static String getProperty(String name)
    {
        // The source depends on whether the file was found at class load; if it was, the
        // ConfigLoader is never consulted here.
        if(properties!=null)
        {
            return properties.getProperty(name);
        }
        else
        {
            return ConfigLoaderFactory.getConfigLoader().getProperty(name);
        }
    }

    /**
     * 已废弃
     * 
     */
    @Deprecated
    public static String getProperty(String name,String defaultValue)
    {
        if(properties!=null)
        {
            return properties.getProperty(name,defaultValue);
        }
        else
        {
            return ConfigLoaderFactory.getConfigLoader().getProperty(name,defaultValue);
        }
    }
}
