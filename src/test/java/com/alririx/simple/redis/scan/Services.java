/*
 * Nested classes for the registration test: Named exposes two methods, one under an explicit name,
 * while hidden and Disabled show what scanning leaves out.
 */
package com.alririx.simple.redis.scan;

import com.alririx.simple.redis.rpc.RPCEnable;
import com.alririx.simple.redis.rpc.RPCMethod;

/**
 * Test-only services for the registration rules.
 */
public class Services {

	@RPCEnable
	public static class Named {

		@RPCMethod(name = "named.echo")
		public String echo(String s) {
			return s;
		}

		@RPCMethod
		public int add(int a, int b) {
			return a + b;
		}

		public String hidden() {
			return "hidden";
		}
	}

	@RPCEnable(false)
	public static class Disabled {

		@RPCMethod
		public String off() {
			return "off";
		}
	}
}
