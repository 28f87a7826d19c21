/*
 * Independent helpers that keep no state. Callers pass query parameters as alternating key and
 * value entries.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Query strings, JSON numbers and response bodies for the REST file systems.
 */
public class HttpUtils {
	/**
	 * url, "?" and the key/value pairs of params URL-encoded and joined with '&'; a pair whose
	 * value is null is left out.
	 */
	public static String buildGetUrl(String url, Object[] params) {
		StringBuilder sb = new StringBuilder(url).append('?');
		// Entries are read two at a time, and a trailing key with no value is skipped. {"a", 1,
		// "b", null, "c", "x y"} gives url?a=1&c=x+y.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) {
				continue;
			}
			// '&' goes in only after a pair is already present, so skipped pairs leave no empty
			// "&&". With no pairs at all, the URL ends in a bare '?'.
			if (sb.charAt(sb.length() - 1) != '?') {
				sb.append('&');
			}
			sb.append(URLEncoder.encode("" + params[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode("" + params[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * The value as an int, whether the JSON holds a number or a decimal string.
	 */
	public static int getInt(Map<?, ?> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// A missing key reaches parseInt as null and throws NumberFormatException. A value that is
		// neither a Number nor a String throws ClassCastException.
		return Integer.parseInt((String) value);
	}

	/**
	 * The body as UTF-8 text, null when there is no entity.
	 */
	public static String readResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		return EntityUtils.toString(entity, "UTF-8");
	}
}
