package com.belrevex.open.fastaccess.channel.util;

import android.util.Log;

/**
 * @desp 日志工具
 */
public class LogUtil {

	private static final String TAG = "fastaccess";

	/**
	 * 输出警告日志
	 * 
	 * @param msg
	 *            日志内容
	 */
	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
