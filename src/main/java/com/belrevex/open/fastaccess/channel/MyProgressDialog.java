package com.belrevex.open.fastaccess.channel;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * @desp 请求时的等待圈
 */
public class MyProgressDialog extends ProgressDialog {

	/**
	 * 构造函数
	 * 
	 * @param activity
	 * @param message
	 *            提示文字
	 */
	public MyProgressDialog(Activity activity, String message) {
		super(activity);
		setMessage(message);
	}
}
