/*
 * Keeps one shared static map of common request headers, and getHeaders returns that same map, so
 * any edit made through it persists.
 */
package com.belrevex.open.fastaccess.channel;

import java.util.HashMap;
import java.util.Map;

/**
 * @desp 渠道请求的公共设置
 */
public class AccessHttpService {

	private static final Map<String, String> headers = new HashMap<String, String>();

	/**
	 * 每个请求都带的公共请求头，HttpTask创建时复制一份
	 * 
	 * @return 公共请求头
	 */
	public static Map<String, String> getHeaders() {
		return headers;
	}
}
