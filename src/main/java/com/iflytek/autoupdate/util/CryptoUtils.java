/*
 * Null gives null; other input gives a new array of the same length, with the key index wrapping
 * by i % KEY.length once the data outruns the key.
 */
package com.iflytek.autoupdate.util;

/**
 * 更新检查请求及返回内容的加解密: 与固定密钥逐字节异或, decrypt 还原 encrypt 的结果
 */
public class CryptoUtils {
	private static final byte[] KEY = "iflytek.autoupdate".getBytes();

	public static byte[] encrypt(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}

	public static byte[] decrypt(byte[] data) {
		return encrypt(data);
	}
}
