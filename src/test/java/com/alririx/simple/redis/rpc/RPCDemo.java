package com.alririx.simple.redis.rpc;

import com.jfinal.plugin.redis.RedisPlugin;

import java.util.Arrays;

/**
 * The host's part, as a JFinal config does it: starts RedisPlugin, RPCServerPlugin and
 * RPCClientPlugin for the server "demo", calls args[0] with the other args and prints the reply.
 * Redis is at -Dredis.host and -Dredis.port, localhost and 6379 by default.
 */
public class RPCDemo {

	public static void main(String[] args) {
		new RedisPlugin("main", System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379)).start();
		new RPCServerPlugin("demo", "com.alririx.simple.redis.rpc").start();
		new RPCClientPlugin("demo").start();
		System.out.println(RPC.use("demo").call(args[0], (Object[]) Arrays.copyOfRange(args, 1, args.length)));
		// the server's listener thread does not end by itself
		System.exit(0);
	}
}
