/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes as 32 lowercase characters, two per byte.
 */
package com.belrevex.open.fastaccess.channel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @desp MD5工具
 */
public class MD5Util {

	/**
	 * 计算字符串UTF-8字节的MD5
	 * 
	 * @param str
	 *            字符串
	 * @return 32位小写十六进制
	 */
	public static String toMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff
				// rather than sign-extended.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
