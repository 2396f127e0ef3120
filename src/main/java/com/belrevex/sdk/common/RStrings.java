/*
 * A static lookup from string keys to SDK display text, filled once when the class loads; unknown
 * keys return null.
 */
package com.belrevex.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * @desp SDK的文字
 */
public class RStrings {

	private static final Map<String, String> strings = new HashMap<String, String>();

	static {
		strings.put("Key_Request_Network", "正在请求网络，请稍候...");
	}

	/**
	 * 按key取文字
	 * 
	 * @param key
	 * @return 文字，没有时返回null
	 */
	public static String get(String key) {
		return strings.get(key);
	}
}
