/*
 * Marks a public method for export; with a blank name, the server uses SimpleClassName.methodName
 * instead.
 */
package com.alririx.simple.redis.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC方法
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RPCMethod {
	String name() default "";
}
