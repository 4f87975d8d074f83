/*
 * A plain holder set once in its constructor and read through getters; the test shows it stored as
 * JSON, with parameter types written as names such as "int".
 */
package com.alririx.simple.redis.rpc;

/**
 * What the hash RPC:Info:&lt;server&gt; holds, as JSON, for one rpc name.
 */
public class RPCInfo {

	private String className;

	private String methodName;

	private Class<?>[] parameterTypes;

	public RPCInfo(String className, String methodName, Class<?>[] parameterTypes) {
		this.className = className;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}
}
