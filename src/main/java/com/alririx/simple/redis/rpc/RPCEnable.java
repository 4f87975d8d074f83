/*
 * Marks a class whose RPCMethod methods the server plugin registers; setting value to false leaves
 * the class out.
 */
package com.alririx.simple.redis.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC服务
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RPCEnable {
	boolean value() default true;
}
