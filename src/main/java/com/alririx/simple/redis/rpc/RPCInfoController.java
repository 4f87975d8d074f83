/*
 * An empty JFinal controller with no actions of its own.
 */
package com.alririx.simple.redis.rpc;

import com.jfinal.core.Controller;

public class RPCInfoController extends Controller {

}
