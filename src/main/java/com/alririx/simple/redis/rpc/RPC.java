/*
 * Client side of a request/reply scheme over Redis lists. call pushes a JSON message onto the
 * server's channel list, holding a fresh message id, the procedure name, the send time and the
 * arguments. It then blocks for up to 20 seconds on a reply list keyed by that id. The typed
 * overloads post-process the returned string. add creates one client per server name when the
 * plugin starts, and use fetches it, returning null for a name never added.
 */
package com.alririx.simple.redis.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.kit.Kv;
import com.jfinal.kit.Ret;
import com.jfinal.log.Log;
import com.jfinal.plugin.redis.Cache;
import com.jfinal.plugin.redis.Redis;
import com.alririx.common.kit.SnowFlakeKit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;

public class RPC {
	private static Log log = Log.getLog(RPC.class);

	/**
	 * 所有提供者的客户端
	 */
	private static Map<String, RPC> CLIENT_MAP = new ConcurrentHashMap<>();

	private String serverName;

	private String channelKey;

	private String resultKey;

	private Cache cache;

	private RPC() {
	}

	private RPC(String serverName) {
		this.serverName = serverName;
		this.channelKey = Key.getChanelKey(serverName);
		this.resultKey = Key.getResultKey(serverName);
	}

	private RPC(String serverName, Cache cache) {
		this(serverName);
		this.cache = cache;
	}

	public String call(String name, Object... args) {
		Jedis jedis = null;
		String res = null;
		try {
			jedis = cache.getJedis();
			String msgId = SnowFlakeKit.nextId();

			// 放入list
			jedis.lpush(channelKey, Kv.by("msgId", msgId) //
					.set("rpcName", name) //
					.set("timestamp", System.currentTimeMillis()) //
					.set("args", args) //
					.toJson());

			// 获取结果
			List<String> result = jedis.brpop(20, Key.getKey(resultKey, msgId));
			// The blocking pop yields a key and a value, so index 1 is the reply body: a Ret JSON
			// object carrying data on success or msg on failure.
			res = result.get(1);

			Ret ret = Ret.create().set(JSONObject.parseObject(res));
			if (ret.isOk()) {
				return ret.getStr("data");
			} else {
				log.error("RPC调用出错:" + ret.getStr("msg"));
			}
		} catch (Exception e) {
			log.error("RPC调用出错:" + name + JSONArray.toJSONString(args), e);
		} finally {
			Redis.use().close(jedis);
		}
		// Reached after a fail reply or an exception; res then holds the raw reply string, or null
		// if none was read.
		return res;
	}

	public <R> R call(String name, Function<String, R> response, Object... args) {
		String res = call(name, args);
		return response.apply(res);
	}

	public <T> T call(String name, Class clazz, Object... args) {
		String res = call(name, args);
		return (T) JSONObject.parseObject(res, clazz);
	}

	public static RPC use(String serverName) {
		return CLIENT_MAP.get(serverName);
	}

	/**
	 * Keeps the first client made for a name, so a later add with another cache returns the
	 * existing one.
	 */
	protected static RPC add(String serverName, Cache cache) {
		RPC client = CLIENT_MAP.get(serverName);
		if (null == client) {
			client = new RPC(serverName, cache);
			CLIENT_MAP.put(serverName, client);
		}
		return client;
	}

	protected static void setLog(Log log) {
		RPC.log = log;
	}
}
