/*
 * Builds the Redis key names that the client and server share by joining a fixed prefix to a
 * server name; reply keys also add a message id.
 */
package com.alririx.simple.redis.rpc;

public class Key {

	public static final String channel_key = "RPC:Channel";
	public static final String info_key = "RPC:Info";
	public static final String result_key = "RPC:Result";

	public static String getChanelKey(String serverName) {
		return getKey(channel_key, serverName);
	}

	public static String getInfoKey(String serverName) {
		return getKey(info_key, serverName);
	}

	public static String getResultKey(String serverName) {
		return getKey(result_key, serverName);
	}

	/**
	 * Joins the parts with single colons and no colon at either end, e.g. ("RPC:Result", "orders",
	 * "42") gives "RPC:Result:orders:42".
	 */
	public static String getKey(String... stringArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stringArray.length; i++) {
			sb.append(stringArray[i]);
			if (i != stringArray.length - 1) {
				sb.append(":");
			}
		}
		return sb.toString();
	}
}
