/*
 * Static pass-throughs to Commons Lang escaping for XML and JavaScript output; for example, "<"
 * becomes "&lt;" in XML.
 */
package com.weibo.api.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 输出转义
 */
public class EscapeUtils {

    public static String escapeXml(String str) {
        return StringEscapeUtils.escapeXml(str);
    }

    public static String escapeJavaScript(String str) {
        return StringEscapeUtils.escapeJavaScript(str);
    }
}
