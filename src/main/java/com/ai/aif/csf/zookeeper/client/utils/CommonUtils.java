package com.ai.aif.csf.zookeeper.client.utils;

import java.nio.charset.StandardCharsets;

public class CommonUtils {
	/**
	 * The bytes as UTF-8 text, or null for null.
	 */
	public static String constructStrFromByte(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
