package com.weibo.api.util.statlog;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra name/value pairs of one log record, printed as "name=value" joined by ","; tabs in a
 * value become spaces so the record keeps its columns.
 */
public class ExtAttr implements Serializable {

	private static final long serialVersionUID = 2815207402375413567L;

	private final Map<String, String> attrs = new LinkedHashMap<String, String>();

	/**
	 * String.valueOf turns a null value into "null". Putting an existing name again replaces its
	 * value but keeps its first position.
	 */
	public ExtAttr put(String name, Object value) {
		attrs.put(name, String.valueOf(value).replace('\t', ' '));
		return this;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			// Commas go only between pairs; with no attributes the result is an empty string.
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(attr.getKey()).append('=').append(attr.getValue());
		}
		return buf.toString();
	}
}
