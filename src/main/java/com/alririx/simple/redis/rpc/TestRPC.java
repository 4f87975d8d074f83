/*
 * A sample service with two methods, exported under the default names TestRPC.test1 and
 * TestRPC.test2.
 */
package com.alririx.simple.redis.rpc;

import com.jfinal.kit.Kv;

@RPCEnable
public class TestRPC {

	@RPCMethod
	public String test1(String s, int i) {
		System.out.println(s + i);
		return "test1haha" + s;
	}

	@RPCMethod
	public Kv test2(String s) {
		System.out.println(s);
		return Kv.by("test2", s);
	}
}
