package com.weibo.platform.commons.reload.confs;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 占位符默认值用"="分隔, 如${a.b=5}.
 */
public class DefaultPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    public static final String DEFAULT_VALUE_SEPARATOR = "=";

    /**
     * The key looked up for the text between prefix and suffix: "a.b=5" gives "a.b".
     */
    public String getPlaceholder(String placeholder) {
        // Splits at the first "=", so "a=b=c" looks up "a"; text without "=" is used whole as the
        // key.
        int separatorIndex = placeholder.indexOf(DEFAULT_VALUE_SEPARATOR);
        return separatorIndex < 0 ? placeholder : placeholder.substring(0, separatorIndex);
    }
}
