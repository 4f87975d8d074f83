/*
 * Integration tests against a live Redis: plugins started once in startPlugins share the static
 * cache, and each test calls services through RPC.use, checking raw JSON replies or the Redis keys
 * the server writes.
 */
package com.alririx.simple.redis.rpc;

import com.alibaba.fastjson.JSONObject;
import com.alririx.common.kit.ClassScanner;
import com.alririx.common.kit.SnowFlakeKit;
import com.jfinal.kit.Kv;
import com.jfinal.plugin.redis.Cache;
import com.jfinal.plugin.redis.Redis;
import com.jfinal.plugin.redis.RedisPlugin;

import java.lang.annotation.Retention;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs against the Redis at -Dredis.host and -Dredis.port, localhost and 6379 by default.
 */
public class RPCTest {

	private static final String HOST = System.getProperty("redis.host", "localhost");

	private static final int PORT = Integer.getInteger("redis.port", 6379);

	private static Cache cache;

	@BeforeClass
	public static void startPlugins() {
		new RedisPlugin("main", HOST, PORT).start();
		cache = Redis.use();
		// Clearing both channels first keeps requests queued by an earlier run from reaching the
		// new listeners.
		cache.call(j -> j.del(Key.getChanelKey("rpc"), Key.getChanelKey("reg")));
		new RPCServerPlugin("rpc", "com.alririx.simple.redis.rpc").start();
		// The client for "reg" is set up here, while its server starts only inside
		// registrationRules.
		new RPCClientPlugin("rpc,reg").start();
	}

	@Test
	public void serveAndCall() {
		RPC rpc = RPC.use("rpc");
		// The untyped call returns the reply as raw JSON, so a string result keeps its quotes.
		assertEquals("\"test1hahaabc\"", rpc.call("TestRPC.test1", "abc", 5));
		// Passing a class parses the reply into it; passing a function, as below, hands that
		// function the raw text.
		Kv kv = rpc.call("TestRPC.test2", Kv.class, "xyz");
		assertEquals("xyz", kv.get("test2"));
		assertEquals("test1hahaabc", rpc.call("TestRPC.test1", res -> JSONObject.parseObject(res, String.class), "abc", 5));
	}

	@Test
	public void registrationRules() {
		String infoKey = Key.getInfoKey("reg");
		// The field planted before the server starts must be gone afterwards, which shows
		// registration replaces the hash instead of adding to it.
		cache.call(j -> j.hset(infoKey, "stale", "{}"));
		new RPCServerPlugin("reg", "com.alririx.simple.redis.scan").start();

		Map<String, String> info = cache.call(j -> j.hgetAll(infoKey));
		// echo is listed under its explicit name, add under SimpleName.method; hidden has no
		// @RPCMethod and Disabled is switched off, so neither appears.
		assertEquals(new HashSet<>(Arrays.asList("named.echo", "Named.add")), info.keySet());
		// The class is stored by its binary name, with $ for the nested class.
		assertEquals("{\"className\":\"com.alririx.simple.redis.scan.Services$Named\",\"methodName\":\"add\",\"parameterTypes\":[\"int\",\"int\"]}", info.get("Named.add"));
		assertEquals("\"hi\"", RPC.use("reg").call("named.echo", "hi"));
		assertEquals("3", RPC.use("reg").call("Named.add", 1, 2));

		// classes in jar files count too
		assertTrue(ClassScanner.scanByAnnotation("org.junit", Retention.class).contains(Test.class));
	}

	@Test
	public void errorPaths() throws InterruptedException {
		String failed = RPC.use("rpc").call("TestRPC.test1", "abc");
		assertEquals("fail", JSONObject.parseObject(failed).getString("state"));
		assertTrue(failed.contains("参数不符"));
		// an argument that does not convert gets a fail reply at once, not null after 20 s
		String unconverted = RPC.use("rpc").call("TestRPC.test1", "abc", "x");
		assertEquals("{\"msg\":\"RPC invoke error:TestRPC.test1\",\"state\":\"fail\"}", unconverted);

		String old = SnowFlakeKit.nextId();
		String unknown = SnowFlakeKit.nextId();
		// One request is 21 s old and one names no registered rpc; both carry args that otherwise
		// succeed.
		cache.call(j -> j.lpush(Key.getChanelKey("rpc"), request(old, "TestRPC.test1", System.currentTimeMillis() - 21000), request(unknown, "no.such", System.currentTimeMillis())));
		// the listener pops in order, so both are handed out once this call has its reply
		assertEquals("\"test1hahaabc\"", RPC.use("rpc").call("TestRPC.test1", "abc", 5));
		// The pause gives the listener time to write any result before the keys are checked.
		Thread.sleep(500);
		assertFalse(cache.call(j -> j.exists(Key.getKey(Key.getResultKey("rpc"), old))));
		assertFalse(cache.call(j -> j.exists(Key.getKey(Key.getResultKey("rpc"), unknown))));
	}

	private static String request(String msgId, String rpcName, long timestamp) {
		return Kv.by("msgId", msgId).set("rpcName", rpcName).set("timestamp", timestamp).set("args", new Object[] { "abc", 5 }).toJson();
	}

	@Test
	public void clients() {
		new RPCClientPlugin("a,b").start();
		assertNotNull(RPC.use("a"));
		assertNotNull(RPC.use("b"));
		assertNull(RPC.use("c"));

		// a second cache on another database: server and client meet only through it
		new RedisPlugin("second", HOST, PORT, 2000, null, 1).start();
		Redis.use("second").call(j -> j.del(Key.getChanelKey("other")));
		new RPCServerPlugin("other", "com.alririx.simple.redis.rpc", "second").start();
		new RPCClientPlugin("other", "second").start();
		assertEquals("\"test1hahaabc\"", RPC.use("other").call("TestRPC.test1", "abc", 5));
		assertTrue(Redis.use("second").call(j -> j.exists(Key.getInfoKey("other"))));
		// The registration lands only in the second cache.
		assertFalse(cache.call(j -> j.exists(Key.getInfoKey("other"))));
	}

	@Test
	public void keys() {
		assertEquals("RPC:Channel:orders", Key.getKey("RPC:Channel", "orders"));
		assertEquals("", Key.getKey());
	}

	@Test
	public void messageIdsAreUnique() throws InterruptedException {
		Set<String> ids = ConcurrentHashMap.newKeySet();
		// Four threads take 10000 ids each; 40000 distinct ids show no id repeats across threads.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int i = 0; i < 4; i++) {
			pool.execute(() -> {
				for (int n = 0; n < 10000; n++) {
					ids.add(SnowFlakeKit.nextId());
				}
			});
		}
		pool.shutdown();
		// Ten seconds at most, else the test fails.
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		assertEquals(40000, ids.size());
	}
}
