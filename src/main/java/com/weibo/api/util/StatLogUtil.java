/*
 * Writes one line per API request to statistics loggers, choosing the loggers by the API version
 * resolved from the request URI. Each overload first replaces missing values with placeholders,
 * trims text fields and tags the client IP as intranet or outside. It then formats a
 * comma-separated line and, for versions other than V1, a second space-separated line for the
 * local logger. Any Exception while building or writing is caught and logged to the error logger,
 * so callers never receive it.
 */
package com.weibo.api.util;

import cn.sina.api.commons.util.ApiLogger;

import com.weibo.api.ApiEnv;
import com.weibo.api.ApiVersion;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 数据统计日志
 */
public class StatLogUtil {
    /**
     * Receives the comma-separated line for requests whose version is not V1.
     */
    private static final Logger statLog = Logger.getLogger("apistat");
    /**
     * Receives the longer local line; written only when the version is not V1.
     */
    private static final Logger localstatLog = Logger.getLogger("localapistat");
    /**
     * Receives the comma-separated line only for V1 requests.
     */
    private static final Logger oldStatLog = Logger.getLogger("mblogstat");
    private static final Logger errorLog = Logger.getLogger("error");

    @Deprecated
    public static final void log(String uri, String source, long uid, String ip) {
        // Cost is recorded as 0.
        log(uri, source, uid, ip, 0);
    }

    @Deprecated
    public static final void log(String uri, String source, long uid, String ip, long cost) {
        try {
            // Only null is replaced; an empty or blank uri, source or ip stays as it is after
            // trimming.
            if (uri == null) {
                uri = "NONE";
            }
            if (source == null) {
                source = "NONE";
            }
            if (ip == null) {
                ip = "NONE";
            }
            uri = uri.trim();
            source = source.trim();
            ip = ip.trim();

            boolean isInner = ApiEnv.isIntranetMode();

            ip += "|" + (isInner ? 'i' : 'o');
            ApiVersion version = ApiVersion.getVersion(uri, ApiVersion.V1);
            // Fields in order: uri, source, uid, tagged ip, cost as a decimal, request id.
            String logMsg = String.format("%s,%s,%s,%s,%d,%s", uri, source, uid, ip, cost, ApiLogger.getRequestId());
            // In this overload the local line holds only uri, uid and request id.
            String locallogMsg = String.format("%s,%s,%s", uri, uid, ApiLogger.getRequestId());
            // version=1
            if (version == ApiVersion.V1) {
                oldStatLog.info(logMsg);
            } else {
                statLog.info(logMsg);
                localstatLog.info(locallogMsg);
            }
            // The comma-separated line is also sent to ApiLogger's debug output under the
            // apistatLog type.
            ApiLogger.debug(logMsg, ApiLogger.DebugType.apistatLog.name());
        } catch (Exception e) {
            // Catching Exception keeps a stat-logging failure from reaching the request; the
            // message goes to both the error logger and debug output.
            String msg = "statlog error:";
            errorLog.error(msg, e);
            ApiLogger.debug(msg, ApiLogger.DebugType.apistatLog.name(), e);
        }
    }

    @Deprecated
    public static final void log(String uri, String source, long uid, String ip, long cost, String authType) {
        try {
            if (uri == null) {
                uri = "NONE";
            }
            if (source == null) {
                source = "NONE";
            }
            if (ip == null) {
                ip = "NONE";
            }
            uri = uri.trim();
            source = source.trim();
            ip = ip.trim();

            boolean isInner = ApiEnv.isIntranetMode();

            ip += "|" + (isInner ? 'i' : 'o');
            ApiVersion version = ApiVersion.getVersion(uri, ApiVersion.V1);
            String logMsg = String.format("%s,%s,%s,%s,%d,%s", uri, source, uid, ip, cost, ApiLogger.getRequestId());
            if (authType == null) {
                // authType appears only in the local line; null becomes "Null", unlike the other
                // fields which become "NONE".
                authType = "Null";
            }
            // Space-separated here: uri, source, uid, authType, tagged ip, request id.
            String locallogMsg = String.format("%s %s %s %s %s %s", uri, source, uid, authType, ip, ApiLogger.getRequestId());
            // version=1
            if (version == ApiVersion.V1) {
                oldStatLog.info(logMsg);
            } else {
                statLog.info(logMsg);
                localstatLog.info(locallogMsg);
            }
            ApiLogger.debug(logMsg, ApiLogger.DebugType.apistatLog.name());
        } catch (Exception e) {
            String msg = "statlog error:";
            errorLog.error(msg, e);
            ApiLogger.debug(msg, ApiLogger.DebugType.apistatLog.name(), e);
        }
    }

    /**
     * Adds parameter source, host, caller server IP and extra info, which appear only in the local
     * line; the comma line keeps the layout of the older overloads.
     */
    public static final void log(String uri, String authSource, String paramterSource, long uid, String ip, long cost, String authType, String host, String callerServerIp, String extraInfo) {
        try {
            if (uri == null) {
                uri = "NONE";
            }
            if (authSource == null) {
                authSource = "NONE";
            }
            if (paramterSource == null){
                paramterSource = "NONE";
            }
            if (ip == null) {
                ip = "NONE";
            }
            // host, callerServerIp and extraInfo use isBlank, so null, empty or whitespace-only
            // values all become "NONE", while uri, authSource, paramterSource and ip are replaced
            // only when null.
            if (StringUtils.isBlank(host)){
                host = "NONE";
            }
            if (StringUtils.isBlank(callerServerIp)){
                callerServerIp = "NONE";
            }

            if (StringUtils.isBlank(extraInfo)){
                extraInfo = "NONE";
            }

            // paramterSource, host, callerServerIp and extraInfo are not trimmed.
            uri = uri.trim();
            authSource = authSource.trim();
            ip = ip.trim();

            boolean isInner = ApiEnv.isIntranetMode();

            ip += "|" + (isInner ? 'i' : 'o');
            ApiVersion version = ApiVersion.getVersion(uri, ApiVersion.V1);
            // authSource fills the source column, so the apistat and mblogstat lines have the same
            // columns as in the older overloads.
            String logMsg = String.format("%s,%s,%s,%s,%d,%s", uri, authSource, uid, ip, cost, ApiLogger.getRequestId());
            if (authType == null) {
                authType = "Null";
            }
            String locallogMsg = String.format("%s as %s ps %s %s %s %s %s %s %s %s", uri, authSource,paramterSource, uid, authType, ip, host, callerServerIp, extraInfo, ApiLogger.getRequestId());
            // version=1
            if (version == ApiVersion.V1) {
                oldStatLog.info(logMsg);
            } else {
                statLog.info(logMsg);
                localstatLog.info(locallogMsg);
            }
            ApiLogger.debug(logMsg, ApiLogger.DebugType.apistatLog.name());
        } catch (Exception e) {
            // Failures are handled the same way as in the other overloads.
            String msg = "statlog error:";
            errorLog.error(msg, e);
            ApiLogger.debug(msg, ApiLogger.DebugType.apistatLog.name(), e);
        }
    }

}
