/*
 * A JFinal plugin whose start registers one RPC client per comma-separated server name, all
 * sharing the named Redis cache or the default cache when the name is blank; stop does nothing.
 */
package com.alririx.simple.redis.rpc;

import com.jfinal.kit.StrKit;
import com.jfinal.log.Log;
import com.jfinal.plugin.IPlugin;
import com.jfinal.plugin.redis.Cache;
import com.jfinal.plugin.redis.Redis;

public class RPCClientPlugin implements IPlugin {

	private String serverNames;

	private String cacheName;

	public RPCClientPlugin(String serverNames) {
		this.serverNames = serverNames;
	}

	public RPCClientPlugin(String serverNames, String cacheName) {
		this(serverNames);
		this.cacheName = cacheName;
	}

	@Override
	public boolean start() {
		Cache cache;
		if (StrKit.isBlank(cacheName)) {
			cache = Redis.use();
		} else {
			cache = Redis.use(cacheName);
		}
		// Names are split as given, so any spaces around a comma become part of the key.
		for (String serverName : serverNames.split(",")) {
			RPC.add(serverName, cache);
		}
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	public static void setLog(Log log) {
		RPC.setLog(log);
	}
}
