/*
 * Server side of the Redis RPC scheme. start picks the cache and scans the package for RPCEnable
 * classes. It records each RPCMethod under its rpc name in two maps and a Redis info hash, then
 * starts one thread that blocks on the channel list and hands each message to a pool thread.
 * invoke decodes the message, converts the arguments to the method's parameter types and calls the
 * method on an Aop.get instance. It then pushes a Ret JSON reply onto the per-message list the
 * client waits on.
 */
package com.alririx.simple.redis.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.aop.Aop;
import com.jfinal.kit.Ret;
import com.jfinal.kit.StrKit;
import com.jfinal.log.Log;
import com.jfinal.plugin.IPlugin;
import com.jfinal.plugin.redis.Cache;
import com.jfinal.plugin.redis.Redis;
import com.alririx.common.kit.ClassScanner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

public class RPCServerPlugin implements IPlugin {

	/**
	 * The listener thread reads this flag between pops, so a stop is seen once the current
	 * blocking pop returns.
	 */
	private volatile boolean isStarting = false;

	public static Log log = Log.getLog(RPCServerPlugin.class);

	private String serverName;

	private String scanPackage;

	private String cacheName;

	private Cache cache;

	/**
	 * Shares its keys with classMap: an rpc name maps to the method here and to the scanned class
	 * there.
	 */
	private final Map<String, Method> methodMap = new ConcurrentHashMap<>();

	private final Map<String, Class<?>> classMap = new ConcurrentHashMap<>();

	/**
	 * There are no core threads and a SynchronousQueue, so each message goes to an idle thread or
	 * to a new one; threads idle for 60 seconds are discarded.
	 */
	private ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());

	public RPCServerPlugin(String serverName, String scanPackage) {
		this.serverName = serverName;
		this.scanPackage = scanPackage;
	}

	public RPCServerPlugin(String serverName, String scanPackage, String cacheName) {
		this(serverName, scanPackage);
		this.cacheName = cacheName;
	}

	@Override
	public boolean start() {
		if (StrKit.notBlank(cacheName)) {
			cache = Redis.use(cacheName);
		} else {
			cache = Redis.use();
		}
		// Fills the maps before the listener starts, so incoming names can be looked up.
		init();
		isStarting = true;
		final String key = Key.getChanelKey(serverName);
		new Thread(() -> {
			while (isStarting) {
				try {
					List<String> result = cache.call(j -> {
						// A timeout of 0 blocks until a message arrives; index 1 of the result is
						// the message body.
						return j.brpop(0, key);
					});
					String message = result.get(1);
					executor.execute(() -> invoke(message));
				} catch (Exception e) {
					log.info("RPC error:", e);
				}
			}
		}).start();

		log.info("RPC server [" + this.serverName + "] start success, provider:" + cache.call(j -> j.hkeys(Key.getInfoKey(serverName))));
		return true;
	}

	private void invoke(String message) {
		JSONObject jso = JSONObject.parseObject(message);
		String rpcName = jso.getString("rpcName");
		String msgId = jso.getString("msgId");
		long timestamp = jso.getLong("timestamp");
		// Drops messages older than 20 seconds without a reply, because the client stops waiting
		// after 20 seconds.
		if ((System.currentTimeMillis() - timestamp) > 20 * 1000) {
			return;
		}
		JSONArray params = jso.getJSONArray("args");
		log.info("RPC invoke:" + rpcName + ":" + msgId + ":" + " args:" + params);

		Jedis jedis = null;
		Ret ret = Ret.ok();
		try {
			jedis = cache.getJedis();
			Method method = rpcName == null ? null : methodMap.get(rpcName);
			Class<?> clazz = rpcName == null ? null : classMap.get(rpcName);
			if (method == null || clazz == null) {
				log.error("RPC invoke error:" + rpcName);
				// An unknown name gets no reply, so the client waits out its timeout.
				return;
			}
			Class<?>[] types = method.getParameterTypes();
			// Arguments match by position, e.g. for test1(String, int), args ["a", 3] become "a"
			// and 3; a count mismatch sends a fail reply instead.
			if (params.size() == types.length) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = params.getObject(i, types[i]);
				}
				// The result is serialized to JSON, so a String return such as "test1hahaa"
				// arrives quoted inside data.
				ret.set("data", JSONObject.toJSONString(method.invoke(Aop.get(clazz), args)));
			} else {
				ret.setFail().set("msg", "参数不符");
			}

			// The same list that the client's brpop waits on: the result key, a colon, then msgId.
			jedis.lpush(Key.getResultKey(serverName) + ":" + msgId, ret.toJson());
			log.info("RPC response:" + msgId + ":" + ret.toJson());
		} catch (Exception e) {
			// A method that throws, or an argument that does not convert, gets a fail reply too, so
			// the client does not wait out its 20 seconds.
			log.error("RPC invoke error:" + rpcName, e);
			jedis.lpush(Key.getResultKey(serverName) + ":" + msgId, ret.setFail().set("msg", "RPC invoke error:" + rpcName).toJson());
		} finally {
			cache.close(jedis);
		}
	}

	public void init() {
		Set<Class<?>> classSet = ClassScanner.scanByAnnotation(scanPackage, RPCEnable.class);
		if (classSet == null || classSet.isEmpty()) {
			return;
		}
		String info_key = Key.getInfoKey(serverName);
		// Clears the hash so it lists only the methods found in this scan.
		cache.del(info_key);
		classSet.forEach(clazz -> {
			RPCEnable enableAnno = clazz.getAnnotation(RPCEnable.class);
			if (enableAnno.value()) {
				Method[] methods = clazz.getMethods();
				for (Method method : methods) {
					RPCMethod methodAnno = method.getAnnotation(RPCMethod.class);
					if (methodAnno != null) {
						String clazzName = clazz.getName();
						String rpcName = methodAnno.name();
						if (StrKit.isBlank(rpcName)) {
							// Example: TestRPC.test1. If two methods share a name, the later put
							// overwrites the earlier.
							rpcName = clazz.getSimpleName() + "." + method.getName();
						}
						String finalRpcName = rpcName;
						methodMap.put(finalRpcName, method);
						classMap.put(finalRpcName, clazz);

						// Stores the class name, method name and parameter types as JSON under the
						// rpc name.
						cache.call(j -> {
							RPCInfo rpcInfo = new RPCInfo(clazzName, method.getName(), method.getParameterTypes());
							return j.hset(Key.getInfoKey(serverName), finalRpcName, JSONObject.toJSONString(rpcInfo));
						});
					}
				}
			}
		});
	}

	@Override
	public boolean stop() {
		// Only clears the flag; the listener exits after its next pop returns.
		isStarting = false;
		return true;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getScanPackage() {
		return scanPackage;
	}

	public void setScanPackage(String scanPackage) {
		this.scanPackage = scanPackage;
	}

	public static void setLog(Log log) {
		RPCServerPlugin.log = log;
	}
}
