package cn.sina.api.commons.util;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Stand-in for the platform's shared API logger: the members this project calls, written through
 * log4j. The request id is the current thread's MDC value "requestId".
 */
public class ApiLogger {

    public enum DebugType {
        apistatLog
    }

    public static final String REQUEST_ID = "requestId";

    private static final Logger log = Logger.getLogger("api");
    private static final Logger debugLog = Logger.getLogger("debug");

    public static void info(String msg) {
        log.info(msg);
    }

    public static void warn(String msg) {
        log.warn(msg);
    }

    public static void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }

    public static void error(String msg) {
        log.error(msg);
    }

    public static void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public static void error(Throwable t) {
        log.error(t.getMessage(), t);
    }

    public static void debug(String msg, String type) {
        debugLog.debug(type + " " + msg);
    }

    public static void debug(String msg, String type, Throwable t) {
        debugLog.debug(type + " " + msg, t);
    }

    public static String getRequestId() {
        Object requestId = MDC.get(REQUEST_ID);
        return requestId == null ? null : requestId.toString();
    }
}
