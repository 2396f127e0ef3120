package com.belrevex.open.fastaccess.channel.util;

/**
 * @desp 异步请求的回调，在主线程执行
 */
public interface AsyncHttpResponse {

	/**
	 * 请求结束
	 * 
	 * @param status
	 *            0 9次尝试都失败（msg为null），1 有应答，2 连接失败，3 读取超时，4 其他错误
	 * @param msg
	 *            应答内容或错误信息
	 */
	void getMsg(int status, String msg);
}
